/*
 * Refreshes the signed-in Firebase user's ID token, saves it through SpManager and then tells the
 * caller.
 */
package com.group.organizer.net;

import android.content.Context;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.manager.SpManager;

public class NetWorkManager {
    private static final String TAG = AppConstant.TAG_PREFIX + NetWorkManager.class.getSimpleName();

    public interface OnUpdateFirebaseTokenCallback {
        void onSuccess();
    }

    /**
     * With no signed-in user, or when the refresh fails, nothing is saved and the callback is
     * never called; getIdToken(true) forces a fresh token rather than a cached one.
     */
    public static void updateFirebaseToken(Context context, OnUpdateFirebaseTokenCallback callback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (null != user) {
            user.getIdToken(true).addOnCompleteListener(task -> {
                Log.d(TAG, "updateFirebaseToken().. isSuccessful = " + task.isSuccessful());
                if (task.isSuccessful()) {
                    String idToken = task.getResult().getToken();
                    // The token is stored before onSuccess runs, so the callback can read the new
                    // value from SpManager.
                    SpManager.setToken(context, idToken);
                    callback.onSuccess();
                }
            });
        }
    }
}
