// Stand-in for Firebase Auth's com.google.firebase.auth.GoogleAuthProvider (the Firebase sign-in service is not served here).
package com.google.firebase.auth;

/**
 * Credentials from Google Sign-In.
 */
public class GoogleAuthProvider {
    static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    /** The user is known by the ID token; the access token is not used. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken);
    }
}
