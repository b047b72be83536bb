/*
 * Logs the user out of every signed-in channel and returns the app to its guide page; it also
 * holds one cached Google sign-in client. logout reads the stored login type before it clears user
 * info, because the choice between Google and Facebook sign-out depends on it. It then disconnects
 * the chat and Firebase sessions, stops the services, finishes every tracked activity through
 * ActManager and starts the guide page. An exception at any step is printed and the remaining
 * steps are skipped.
 */
package com.group.organizer.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.group.organizer.R;
import com.group.organizer.activity.GuidePageActivity;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.service.CountDownService;
import com.im.e2ee.E2EEChatManager;

public class AppManager {
    private static final String TAG = AppConstant.TAG_PREFIX + AppManager.class.getSimpleName();

    /**
     * 用户注销
     */
    public static void logout(Context context) {
        if (context == null) {
            return;
        }
        try {
            // 清除通知信息
            NotificationManagerCompat.from(context).cancelAll();

            // 注销社交账号
            String loginType = SpManager.getLoginType(context);
            // Any other value, including the empty default, matches neither branch, and no social
            // sign-out runs.
            if (TextUtils.equals(loginType, AppConstant.GOOGLE)) {
                signOutGoogle(context);
            } else if (TextUtils.equals(loginType, AppConstant.FACEBOOK)) {
                signOutFacebook();
            }

            // From here on, SpManager user getters return their defaults.
            SpManager.clearUserInfo(context);
            E2EEChatManager.disconnect();//断开IM
            FirebaseAuth.getInstance().signOut(); // 断开Firebase
            context.sendBroadcast(new Intent(AppConstant.ACTION_FORCE_STOP_SERVICE));
            CountDownService.stopService();//关闭服务
            // All tracked activities are finished before the guide page starts on the next line,
            // so the new page is not itself closed.
            ActManager.getInstance().exitApp(context);//关闭掉所有页面
            context.startActivity(new Intent(context, GuidePageActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built on first use and reused for the life of the process.
     */
    private static GoogleSignInClient mGoogleSignInClient;

    /**
     * The options are built on every call but are only used when nothing is cached, so later
     * contexts and options do not change the client.
     */
    public static GoogleSignInClient getGoogleSignInClient(Context context) {
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        if (mGoogleSignInClient == null) {
            mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        }

        return mGoogleSignInClient;
    }

    private static void signOutGoogle(Context context) {
        // Sign-out runs asynchronously; logout goes on without waiting, and the result is only
        // logged when the task completes.
        getGoogleSignInClient(context).signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.e(TAG, "google signOut: " + task.isSuccessful());
                    }
                });
    }

    private static void signOutFacebook() {
        LoginManager.getInstance().logOut();
    }
}
