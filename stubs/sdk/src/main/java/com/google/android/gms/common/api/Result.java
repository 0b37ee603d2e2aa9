/* Stand-in for Google Play services (the Play services host), which no registry serves: only the members the app calls. */
package com.google.android.gms.common.api;

/** What a call to the Play services host answers. */
public interface Result {
    Status getStatus();
}
