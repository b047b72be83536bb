// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser (the Firebase sign-in service is not served here).
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;

/**
 * A signed-up user. The stand-in learns nothing from Google or Facebook tokens, so email, photo and
 * display name are unknown (null); the phone number is set by phone sign-in or updatePhoneNumber.
 */
public class FirebaseUser {
    private final String mUid;
    String mPhoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        mUid = uid;
        mPhoneNumber = phoneNumber;
    }

    public String getUid() {
        return mUid;
    }

    public String getPhoneNumber() {
        synchronized (FirebaseAuth.getInstance()) {
            return mPhoneNumber;
        }
    }

    public String getEmail() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public String getDisplayName() {
        return null;
    }

    /**
     * A new token each call (see FirebaseAuth.verifyIdToken); fails with FirebaseException once this
     * user is no longer the signed-in one, and a forced refresh, which asks the token service, fails
     * with FirebaseNetworkException while the device has no network.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (FirebaseAuth.getInstance().getCurrentUser() != this) {
            return Tasks.forException(new FirebaseException("This user is not signed in."));
        }
        NetworkInfo network = ActivityThread.currentApplication().getSystemService(ConnectivityManager.class)
                .getActiveNetworkInfo();
        if (forceRefresh && (network == null || !network.isConnected())) {
            return Tasks.forException(new FirebaseNetworkException("The token service can't be reached."));
        }
        // Always a new token. Firebase's user returns its cached token while it is still valid,
        // and fetches a new one only when forced or near expiry.
        return Tasks.forResult(new GetTokenResult(FirebaseAuth.issueIdToken(mUid)));
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        try {
            FirebaseAuth.getInstance().updatePhoneNumber(this, credential);
            return Tasks.forResult(null);
        } catch (FirebaseException e) {
            return Tasks.forException(e);
        }
    }
}
