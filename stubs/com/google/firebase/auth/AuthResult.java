// Stand-in for Firebase Auth's com.google.firebase.auth.AuthResult (the Firebase sign-in service is not served here).
package com.google.firebase.auth;

/**
 * The outcome of a successful sign-in.
 */
public class AuthResult {
    private final FirebaseUser mUser;

    AuthResult(FirebaseUser user) {
        mUser = user;
    }

    public FirebaseUser getUser() {
        return mUser;
    }
}
