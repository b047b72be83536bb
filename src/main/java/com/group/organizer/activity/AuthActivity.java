/*
 * Base activity for signing in or changing the account's phone number through Firebase phone
 * authentication. The verification callbacks store the verification id and resend token and pass
 * control to overridable hooks. signInWithPhoneAuthCredential signs in with Firebase, then login
 * fetches a fresh ID token and posts it to the login server; on a success code, the IM token and
 * user are saved and btnContinue picks the next screen and finishes. changePhoneNumber updates the
 * Firebase number first, then the IM number. A shared loading dialog is closed on the outcome
 * paths, and analytics events record each result.
 */
package com.group.organizer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.wildfirechat.remote.GeneralCallback;

import com.renrafen.lib.net.Method;
import com.renrafen.lib.net.NetManager;
import com.renrafen.lib.net.Params;
import com.renrafen.lib.net.SecurityController;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.Gson;
import com.group.organizer.R;
import com.group.organizer.bean.BeanConvert;
import com.group.organizer.bean.RespLogin;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.User;
import com.group.organizer.manager.LoadingDialogManager;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.net.NetConstant;
import com.group.organizer.sp.AppSp;
import com.group.organizer.utils.PermissionUtil;
import com.group.organizer.utils.ToastUtil;
import com.im.e2ee.E2EEChatManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 鉴权的基类
 */
public class AuthActivity extends BaseActivity {
    static final String TAG = TAG_PREFIX + AuthActivity.class.getSimpleName();
    /**
     * 验证码超时的时间
     */
    public static final int TIMEOUT_DURATION = 20;


    /**
     * Both fields are set only in mCallbacks.onCodeSent, so they stay null until Firebase reports
     * that a code was sent.
     */
    protected PhoneAuthProvider.ForceResendingToken mResendToken;
    protected String mVerificationId;

    /**
     * Holds the "className" extra from the launching intent. btnContinue forwards it to
     * PersonalInfoActivity, compares it with InviteCodeActivity's simple name, and clears it
     * before finishing.
     */
    private String mWhereFrom;
    /**
     * Assigned in onCreate; the async callbacks use it for toasts, preferences, the database and
     * stats, so it must be set before any of them run.
     */
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // The value is null when the extra is absent; TextUtils.equals then treats it as different
        // from every class name.
        mWhereFrom = getIntent().getStringExtra("className");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog manager is a singleton, so the dialog is closed here too in case an async
        // path is still pending when the activity goes away.
        LoadingDialogManager.getInstance().dismiss();
    }

    /**
     * 开始验证是否是有效的手机号
     */
    protected void startPhoneNumberVerification() {
    }

    /**
     * Each callback reports a "verify_code_send" event. The result is the callback's name, or on
     * failure the simple class name of the exception, e.g. "FirebaseNetworkException".
     */
    protected PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {


                @Override
                public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                    Log.d(TAG, "onVerificationCompleted()");
                    // Firebase calls this when it verifies the number without the user typing the
                    // code; the credential is handed to the subclass hook.
                    AuthActivity.this.onVerificationCompleted(phoneAuthCredential);

                    Map<String, String> map = new HashMap<>();
                    map.put("result", "onVerificationCompleted");
                    StatsManager.sendEvent(mContext, "verify_code_send", map);
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    Log.e(TAG, "onVerificationFailed() " + e.getMessage());

                    if (e instanceof FirebaseAuthInvalidCredentialsException) {
                        // verify code is wrong
                     } else if (e instanceof FirebaseTooManyRequestsException) {
                        // The SMS quota for the project has been exceeded
                     }


                    // Show a message and update the UI
                     if(e instanceof FirebaseNetworkException) {
                        // Only network errors get the connectivity message. Every other failure,
                        // including FirebaseTooManyRequestsException, shows verify_invalid.
                        ToastUtil.showBottomOnUIThread(mContext, R.string.check_net_connection);
                    }else {
                         ToastUtil.showBottomOnUIThread(mContext, R.string.verify_invalid);
                     }

                    LoadingDialogManager.getInstance().dismiss();

                    Map<String, String> map = new HashMap<>();
                    map.put("result", e.getClass().getSimpleName());
                    StatsManager.sendEvent(mContext, "verify_code_send", map);
                }

                @Override
                public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken resendingToken) {
                    Log.d(TAG, "onCodeSent()");
                    // The SMS verification code is sent to the provided phone number
                    mVerificationId = verificationId;
                    // The id and token are stored before the hook runs, so a subclass overriding
                    // onCodeSent can already read them from the fields.
                    mResendToken = resendingToken;

                    // Update UI
                    LoadingDialogManager.getInstance().dismiss();
                    // Runs after the dialog is closed, so the subclass can show its code-entry UI.
                    AuthActivity.this.onCodeSent(verificationId, resendingToken);


                    Map<String, String> map = new HashMap<>();
                    map.put("result", "onCodeSent");
                    StatsManager.sendEvent(mContext, "verify_code_send", map);
                }

                @Override
                public void onCodeAutoRetrievalTimeOut(String s) {
                    // A timeout is only recorded; the UI and the loading dialog are left
                    // untouched.
                    Map<String, String> map = new HashMap<>();
                    map.put("result", "onCodeAutoRetrievalTimeOut");
                    StatsManager.sendEvent(mContext, "verify_code_send", map);
                }

            };

    /**
     * Empty hook for subclasses; it receives the instantly verified credential from mCallbacks.
     */
    protected void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {

    }

    /**
     * Empty hook for subclasses, called after mVerificationId and mResendToken are set.
     */
    protected void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken resendingToken) {

    }

    /**
     * 重新发送验证码
     */
    protected void setResent() {
    }

    /**
     * The completion listener is bound to this activity. Only a success that yields a user
     * continues into login(), which keeps the dialog open. A success without a result or user is
     * closed and recorded as "signInOther".
     */
    protected void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {

        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "signInWithCredential successful");

                        AuthResult authResult = task.getResult();
                        if (authResult != null) {

                            FirebaseUser user = authResult.getUser();
                            if (user != null) {
                                Log.d(TAG, "phoneNumber = ****" +  ", uid = " + user.getUid());
                                // The dialog stays open here; login's own callbacks close it when
                                // the server answers or the token fetch fails.
                                login();
                            } else {
                                LoadingDialogManager.getInstance().dismiss();
                                onAuthFail();
                                statsLogin("signInOther");
                            }
                        } else {
                            LoadingDialogManager.getInstance().dismiss();
                            onAuthFail();
                            statsLogin("signInOther");
                        }


                    } else {
                        Log.e(TAG, "signInWithCredential failure" + task.getException());
                        // An invalid code triggers onAuthFail and a network error shows a toast.
                        // Other exceptions get no message, but all failures fall through to
                        // setResent and the stats below.
                        if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                            // The verification code entered was invalid
                            onAuthFail();
                        }else  if (task.getException() instanceof FirebaseNetworkException) {
                           ToastUtil.showBottomOnUIThread(mContext, R.string.no_network);
                        }

                        setResent();
                        LoadingDialogManager.getInstance().dismiss();

                        Exception exception = task.getException();
                        if (exception != null) {
                            // Records the exception's simple name, e.g.
                            // "FirebaseAuthInvalidCredentialsException", or "unKnowException" when
                            // the task carries none.
                            statsLogin(exception.getClass().getSimpleName());
                        } else {
                            statsLogin("unKnowException");
                        }
                    }
                });
    }

    /**
     * Takes the uid and phone number from the currently signed-in Firebase user, which
     * signInWithPhoneAuthCredential has just established.
     */
    private void login() {
        FirebaseUser fbUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fbUser != null) {
            String uid = fbUser.getUid();
            String realPhone = fbUser.getPhoneNumber();

            // Forcing a refresh (true) fetches a fresh ID token rather than a cached one. Only the
            // success branch continues; the token is saved locally and then sent to the login
            // server together with the Firebase uid. A failure closes the dialog with a message
            // and is recorded as "tokenFail".
            fbUser.getIdToken(true).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String idToken = task.getResult().getToken();
                    // The token is saved before the server call, so it is kept even when the login
                    // request then fails.
                    SpManager.setToken(mContext, idToken);

                     String clientId = E2EEChatManager.getClientId();
                    String publicKey = E2EEChatManager.getPublicKey(mContext);

                    // Params.create takes alternating key and value arguments: six pairs here,
                    // with "platform" sent as the constant "2".
                    Params params = Params.create("user_id", uid, "id_token", idToken, "client_id",
                            clientId, "public_key", publicKey, "phone", realPhone, "platform", "2");

                    // The three SecurityController flags are OR-ed together so the request is sent
                    // with all of them; the response body arrives as a raw JSON string.
                    NetManager.getInstance().fastRequestStringAsync(mContext, NetConstant.LOGIN_URL,
                            Method.POST, null, params, SecurityController.SIGN_V2 | SecurityController.REQUEST_V2 |
                                    SecurityController.RESPONSE_V2, new NetManager.FastCallback<String>() {
                                @Override
                                public void onSuccess(Context context, String s) {
                                    Log.d(TAG, "login().. onSuccess() json = ***");

                                    // There are three failure labels: an empty body gives
                                    // "loginRespNull", a code other than SUCCESS gives
                                    // "loginOther", and a transport failure in onFailed gives
                                    // "loginFailed".
                                    if (!TextUtils.isEmpty(s)) {
                                        RespLogin respLogin = new Gson().fromJson(s, RespLogin.class);
                                        if (respLogin.getCode() == NetConstant.StatusCode.SUCCESS.getValue()) {
                                            String imToken = respLogin.getData().getToken();
                                            // The user id is saved and the user row inserted
                                            // before btnContinue. isEmptyUserNameInDB reads that
                                            // id from SpManager and looks the row up in
                                            // DaoManager, so changing this order changes the
                                            // routing.
                                            SpManager.setUserId(mContext, uid);
                                            SpManager.setImToken(mContext, imToken);
                                            SpManager.setLoginType(mContext, "mobile");

                                            E2EEChatManager.connect(uid, imToken);
                                            User user = BeanConvert.convertUser(respLogin);
                                            DaoManager.getInstance(mContext).insertUser(user);


                                            boolean isNewUser = respLogin.getData().isIsNewUser();
                                            // For example, groupCount 0 gives hasGroup false, and
                                            // a returning user is sent to CreateJoinGroupActivity.
                                            boolean hasGroup = respLogin.getData().getGroupCount() > 0;

                                            btnContinue(isNewUser, hasGroup);
                                        } else {
                                            LoadingDialogManager.getInstance().dismiss();
                                            statsLogin("loginOther");
                                        }

                                    } else {
                                        LoadingDialogManager.getInstance().dismiss();
                                        statsLogin("loginRespNull");
                                    }

                                }

                                @Override
                                public void onFailed(Context context, int errCode, String errMsg) {
                                    Log.e(TAG, "errorCode = " + errCode + "， errorMessage = " + errMsg);

                                    LoadingDialogManager.getInstance().dismiss();
                                    statsLogin("loginFailed");

                                }

                                @Override
                                public void onComplete(Context context) {
                                    Log.d(TAG, "onComplete().. ");

                                    // Also closes the dialog here, after the success and failure
                                    // handlers.
                                    LoadingDialogManager.getInstance().dismiss();

                                }
                            });
                } else {
                    LoadingDialogManager.getInstance().dismiss();
                    ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
                    statsLogin("tokenFail");
                }
            });

        }


    }


    /**
     * Clears the first-run flag, then routes the user. A new user, or one whose stored first name
     * is empty, goes to PersonalInfoActivity. Otherwise the user goes back to InviteCodeActivity
     * if that is where they came from, else to Home or GrantPermission when they have a group,
     * else to CreateJoinGroupActivity. The activity always finishes.
     */
    final void btnContinue(boolean isNewUser, boolean hasGroup) {
        SpManager.setFirst(AuthActivity.this, false);
        LoadingDialogManager.getInstance().dismiss();

        StatsManager.updatePropertiesLoginType(this);

        // A returning user whose saved row has no first name is also counted as "signup_count" and
        // sent to fill in personal info.
        if (isNewUser || isEmptyUserNameInDB(mContext)) {
            StatsManager.sendEvent(AuthActivity.this, "signup_count");

            if (isNewUser) {
                Intent intent = getIntent();
                // Reads the same intent extra that onCreate stored in mWhereFrom.
                String clazzName = intent.getStringExtra("className");

                String userId = SpManager.getUserId(mContext);
                if (TextUtils.equals(clazzName, InviteCodeActivity.class.getSimpleName())) {
                    // Stores a per-user flag under key "invite_<userId>" in "app.sp", as the
                    // string "true" or "false", before updatePropertiesInvite runs.
                    AppSp.put(mContext, "app.sp", "invite_" + userId, "true");
                } else {
                    AppSp.put(mContext, "app.sp", "invite_" + userId, "false");
                }

                StatsManager.updatePropertiesInvite(this);
            }

            Intent personalIntent = new Intent(AuthActivity.this, PersonalInfoActivity.class);
            personalIntent.putExtra("className", mWhereFrom);
            startActivity(personalIntent);
        } else {
            StatsManager.sendEvent(AuthActivity.this, "login_count");

            StatsManager.updatePropertiesInvite(this);

            if (TextUtils.equals(mWhereFrom, InviteCodeActivity.class.getSimpleName())) {
                Intent intent = new Intent(AuthActivity.this, InviteCodeActivity.class);
                intent.putExtra("className", AuthSmsCodeActivity.class.getSimpleName());
                startActivity(intent);

            } else if (hasGroup) {
                // Below Android M there are no runtime permissions, so Home opens directly. From Q
                // on, the Q location permission set is checked; in between, the older set is
                // checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (PermissionUtil.checkPermission(AuthActivity.this, PermissionUtil.PERMISSION_LOCATION_ANDROID_Q)) {
                            startActivity(new Intent(AuthActivity.this, HomeActivity.class));
                        } else {
                            startActivity(new Intent(AuthActivity.this, GrantPermissionActivity.class));
                        }
                    }else {
                        if (PermissionUtil.checkPermission(AuthActivity.this, PermissionUtil.PERMISSION_LOCATION)) {
                            startActivity(new Intent(AuthActivity.this, HomeActivity.class));
                        } else {
                            startActivity(new Intent(AuthActivity.this, GrantPermissionActivity.class));
                        }
                    }
                } else {
                    startActivity(new Intent(AuthActivity.this, HomeActivity.class));
                }

            } else {
                Intent intent = new Intent(AuthActivity.this, CreateJoinGroupActivity.class);
                intent.putExtra("className", AuthSmsCodeActivity.class.getSimpleName());
                intent.putExtra("stats", "guide");
                startActivity(intent);
            }
        }

        // Cleared before finish(), so a later btnContinue call on this instance no longer sees the
        // original caller.
        mWhereFrom = null;
        finish();
    }

    /**
     * Returns true only when a user id is stored and its database row is missing or has an empty
     * first name. With no stored id, it returns false.
     */
    public static boolean isEmptyUserNameInDB(Context context) {
        String userId = SpManager.getUserId(context);
        if (!TextUtils.isEmpty(userId)) {
            User userInDb = DaoManager.getInstance(context).queryUser(userId);
            if (userInDb == null || TextUtils.isEmpty(userInDb.getFirstName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every login or verification error is sent as a "verify_error" event, with the label under
     * the "error" key.
     */
    final void statsLogin(String error) {
        Map<String, String> map = new HashMap<>();
        map.put("error", error);
        StatsManager.sendEvent(AuthActivity.this, "verify_error", map);
    }

    /**
     * Empty hook for subclasses, called when the entered code is rejected.
     */
    protected void onAuthFail() {

    }

    /**
     * Does nothing if no user is signed in. Otherwise it replaces the Firebase phone number with
     * the verified one, and on success pushes the new number to the IM server.
     */
    protected void changePhoneNumber(PhoneAuthCredential credential) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            user.updatePhoneNumber(credential).addOnSuccessListener(this, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "update phone number success!");

                    // The current user is read again so that getPhoneNumber returns the number
                    // just set.
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user != null) {
                        updateImPhoneNumber(user.getPhoneNumber());
                    } else {
                        dismissLoadingDialog();
                    }

                    Map<String, String> map = new HashMap<>();
                    map.put("result", "true");
                    StatsManager.sendEvent(mContext, "account_change_continue", map);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "update phone number failure! because: " + e.getMessage());

                    // setResent runs for every failure. Only a wrong code keeps the activity open
                    // (via onAuthFail); a number that is already registered, or any other error,
                    // shows a toast and finishes.
                    setResent();
                    LoadingDialogManager.getInstance().dismiss();

                    Map<String, String> map = new HashMap<>();
                    if (e instanceof FirebaseAuthInvalidCredentialsException) {
                        // verify code is wrong
                        onAuthFail();
                        map.put("result", "code");
                    } else if (e instanceof FirebaseAuthUserCollisionException) {
                       // registered
                        map.put("result", "registered");
                        ToastUtil.showBottomOnUIThread(mContext, R.string.number_signed);

                        AuthActivity.this.finish();
                    } else {
                        map.put("result", "other");
                        ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);

                        AuthActivity.this.finish();
                    }
                    StatsManager.sendEvent(mContext, "account_change_continue", map);
                }
            });
        }

    }

    /**
     * Only a non-empty number is sent. On success, the subclass hook updates local state before
     * HomeActivity opens; on failure, only the dialog is closed.
     */
    private void updateImPhoneNumber(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            E2EEChatManager.changeUserPhoneNumber(phoneNumber, new GeneralCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "updateImPhoneNumber().. onSuccess()");
                    dismissLoadingDialog();

                    onUpdateLocalPhoneNumber();

                    startActivity(new Intent(mContext, HomeActivity.class));
                }

                @Override
                public void onFail(int errorCode) {
                    Log.d(TAG, "updateImPhoneNumber().. onFail() errorCode = " + errorCode);

                    dismissLoadingDialog();
                }
            });
        }
    }

    /**
     * Empty hook for subclasses, run after the IM server accepts the new number and before
     * HomeActivity starts.
     */
    protected void onUpdateLocalPhoneNumber() {

    }

    /**
     * Posts the dismissal to the UI thread, so it can be called from callbacks on any thread.
     */
    private void dismissLoadingDialog() {
        AuthActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingDialogManager.getInstance().dismiss();
            }
        });
    }
}
