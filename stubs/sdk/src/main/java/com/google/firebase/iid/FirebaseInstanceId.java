/* Stand-in for Firebase Instance ID (the Play services host and Google's servers), which no registry serves: only the members the app calls. */
package com.google.firebase.iid;

/** Holds the push token Google's servers issued to this install; a run or test issues it with setToken. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The token issued so far, null before one is issued. */
    public synchronized String getToken() {
        return token;
    }

    /** Issues a new token, as the servers do on first registration or rotation. */
    public synchronized void setToken(String token) {
        this.token = token;
    }
}
