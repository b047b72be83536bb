// Stand-in for Firebase Auth's com.google.firebase.auth.FacebookAuthProvider (the Firebase sign-in service is not served here).
package com.google.firebase.auth;

/**
 * Credentials from Facebook Login.
 */
public class FacebookAuthProvider {
    static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken);
    }
}
