// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuthInvalidCredentialsException (the Firebase sign-in service is not served here).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * A wrong or unknown SMS code or verification id, an empty provider token, or a malformed phone number.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    /**
     * No error code, unlike Firebase's.
     */
    public FirebaseAuthInvalidCredentialsException(String detailMessage) {
        super(detailMessage);
    }
}
