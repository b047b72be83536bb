// Stand-in for Firebase Auth's com.google.firebase.auth.AuthCredential (the Firebase sign-in service is not served here).
package com.google.firebase.auth;

/**
 * What FirebaseAuth.signInWithCredential checks: a provider's token, or (PhoneAuthCredential) an SMS code.
 */
public class AuthCredential {
    final String mProvider;
    final String mToken;

    AuthCredential(String provider, String token) {
        mProvider = provider;
        mToken = token;
    }
}
