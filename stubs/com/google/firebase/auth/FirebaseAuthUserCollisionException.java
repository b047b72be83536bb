// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuthUserCollisionException (the Firebase sign-in service is not served here).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * The phone number already belongs to another user.
 */
public class FirebaseAuthUserCollisionException extends FirebaseException {

    /**
     * No error code, unlike Firebase's.
     */
    public FirebaseAuthUserCollisionException(String detailMessage) {
        super(detailMessage);
    }
}
