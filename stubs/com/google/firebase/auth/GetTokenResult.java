// Stand-in for Firebase Auth's com.google.firebase.auth.GetTokenResult (the Firebase sign-in service is not served here).
package com.google.firebase.auth;

/**
 * An ID token from FirebaseUser.getIdToken; FirebaseAuth.verifyIdToken checks it.
 */
public class GetTokenResult {
    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
