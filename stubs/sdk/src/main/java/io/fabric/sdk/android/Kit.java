/* Stand-in for the Twitter Kit on Fabric (sign-in and share service), which no registry serves: only the members the app calls. */
package io.fabric.sdk.android;

public abstract class Kit {
}
