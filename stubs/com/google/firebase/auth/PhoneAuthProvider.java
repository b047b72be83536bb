// Stand-in for Firebase Auth's com.google.firebase.auth.PhoneAuthProvider (the Firebase sign-in service is not served here).
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Phone number verification. Each request makes a random 6-digit code under a new verification id
 * and "sends" it by logging it (tag PhoneAuthProvider, level INFO) and keeping it for lastCodeFor;
 * then onCodeSent runs on the main thread, and onCodeAutoRetrievalTimeOut once the timeout has
 * passed (no code is ever read automatically). A number not in +countrycode form fails with
 * FirebaseAuthInvalidCredentialsException. A code is good for one successful use.
 */
public class PhoneAuthProvider {
    static final String PROVIDER_ID = "phone";
    private static final String TAG = "PhoneAuthProvider";
    private static final PhoneAuthProvider sInstance = new PhoneAuthProvider();
    private static final SecureRandom sRandom = new SecureRandom();
    /** Verification id to {phone number, code}. */
    private static final Map<String, String[]> sPending = new HashMap<>();
    /** Phone number to the last code sent to it. */
    private static final Map<String, String> sLastCodes = new HashMap<>();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return sInstance;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /** The resending token is accepted but not needed: every request sends a new code. */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks,
                                  ForceResendingToken forceResendingToken) {
        // The activity is ignored, so the callbacks still run after it is gone; Firebase scopes
        // them to the activity.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            mainHandler.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "The format of the phone number provided is incorrect.")));
            return;
        }
        String code = String.format(Locale.US, "%06d", sRandom.nextInt(1000000));
        final String verificationId = UUID.randomUUID().toString();
        synchronized (sPending) {
            sPending.put(verificationId, new String[]{phoneNumber, code});
            sLastCodes.put(phoneNumber, code);
        }
        Log.i(TAG, "SMS to " + phoneNumber + ": your verification code is " + code);
        mainHandler.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
        // Any timeout is used as given, and zero fires at once; Firebase allows at most two
        // minutes.
        mainHandler.postDelayed(() -> callbacks.onCodeAutoRetrievalTimeOut(verificationId), unit.toMillis(timeout));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The SMS inbox of the stand-in: the last code sent to this number, or null. */
    public static String lastCodeFor(String phoneNumber) {
        synchronized (sPending) {
            return sLastCodes.get(phoneNumber);
        }
    }

    /** Returns the verified phone number, and uses the code up. */
    static String checkCode(PhoneAuthCredential credential) throws FirebaseAuthInvalidCredentialsException {
        synchronized (sPending) {
            String[] pending = sPending.get(credential.mVerificationId);
            if (pending == null) {
                throw new FirebaseAuthInvalidCredentialsException(
                        "The verification ID used to create the phone auth credential is invalid.");
            }
            if (!pending[1].equals(credential.mSmsCode)) {
                throw new FirebaseAuthInvalidCredentialsException(
                        "The sms verification code used to create the phone auth credential is invalid.");
            }
            sPending.remove(credential.mVerificationId);
            return pending[0];
        }
    }

    /** What a verification request reports, on the main thread. */
    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    /** Handed out with onCodeSent for asking again; carries nothing. */
    public static class ForceResendingToken implements Parcelable {
        public static final Creator<ForceResendingToken> CREATOR = new Creator<ForceResendingToken>() {
            @Override
            public ForceResendingToken createFromParcel(Parcel source) {
                return new ForceResendingToken();
            }

            @Override
            public ForceResendingToken[] newArray(int size) {
                return new ForceResendingToken[size];
            }
        };

        ForceResendingToken() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
