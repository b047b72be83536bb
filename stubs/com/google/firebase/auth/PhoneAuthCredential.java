// Stand-in for Firebase Auth's com.google.firebase.auth.PhoneAuthCredential (the Firebase sign-in service is not served here).
package com.google.firebase.auth;

/**
 * A verification id with the SMS code the user typed; made by PhoneAuthProvider.getCredential.
 */
public class PhoneAuthCredential extends AuthCredential {
    final String mVerificationId;
    final String mSmsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        super(PhoneAuthProvider.PROVIDER_ID, null);
        mVerificationId = verificationId;
        mSmsCode = smsCode;
    }

    @Override
    public String toString() {
        return "PhoneAuthCredential{verificationId=" + mVerificationId + "}";
    }
}
