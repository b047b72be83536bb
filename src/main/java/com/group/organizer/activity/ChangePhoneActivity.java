package com.group.organizer.activity;

import android.content.Intent;

import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

/**
 * Moves the signed-in account to a new phone number: the number screen of sign-in, whose code goes to
 * ChangePhoneSmsCodeActivity, and a verified credential changes the number instead of signing in.
 */
public class ChangePhoneActivity extends AuthPhoneActivity {

    /**
     * The number goes along so that the code screen can store it locally once the change succeeds.
     */
    @Override
    protected void next(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
        Intent intent = new Intent(this, ChangePhoneSmsCodeActivity.class);
        intent.putExtra(PHONE_NUMBER_WITH_CODE, mPhoneNumberWithCode);
        intent.putExtra(VERIFICATION_ID, verificationId);
        intent.putExtra(RESEND_TOKEN, token);
        startActivity(intent);
    }

    /**
     * Instant verification, with no code typed, changes the number here without opening the code
     * screen.
     */
    @Override
    protected void onVerificationCompleted(PhoneAuthCredential credential) {
        changePhoneNumber(credential);
    }
}
