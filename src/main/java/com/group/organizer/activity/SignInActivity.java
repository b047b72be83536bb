/*
 * Lets a user sign in with Google, Facebook or a phone number, then routes them to the next
 * screen. Google and Facebook results come back through onActivityResult. The Google account is
 * read from the returned intent, while the Facebook result is forwarded to the callback manager,
 * which calls MyFacebookCallback. Both provider tokens are exchanged for a Firebase credential,
 * and login then posts a fresh Firebase ID token to the server and stores the returned IM token
 * and user. btnContinue picks the next activity and finishes. A shared loading dialog is shown
 * when a result arrives and dismissed on the failure paths, on completion and in onDestroy, while
 * mWhereFrom decides whether the flow returns to the invite-code screen.
 */
package com.group.organizer.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrafen.lib.net.Method;
import com.renrafen.lib.net.NetManager;
import com.renrafen.lib.net.NetUtil;
import com.renrafen.lib.net.Params;
import com.renrafen.lib.net.SecurityController;
import com.renrafen.lib.statistical.privacy.PrivacyManager;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.Gson;
import com.group.organizer.R;
import com.group.organizer.bean.BeanConvert;
import com.group.organizer.bean.RespLogin;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.User;
import com.group.organizer.manager.AppManager;
import com.group.organizer.manager.LoadingDialogManager;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.net.NetConstant;
import com.group.organizer.sp.AppSp;
import com.group.organizer.utils.PermissionUtil;
import com.group.organizer.utils.StringUtil;
import com.group.organizer.utils.ToastUtil;
import com.im.e2ee.E2EEChatManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注册/登录导流
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag made of "amber-" and the simple class name, so it reads "amber-SignInActivity".
     */
    static final String TAG = "amber-"+SignInActivity.class.getSimpleName();
    /**
     * Created in onCreate and registered with the Facebook LoginManager; onActivityResult forwards
     * results to it so that MyFacebookCallback receives the login outcome.
     */
    private CallbackManager mCallbackManager;
    Context mContext;
    protected TextView mTvServicePolicy;
    private FirebaseAuth mAuth;
    /**
     * Simple class name of the screen that launched this one, read from the "className" extra. It
     * is cleared after handing off to the phone flow and after routing in btnContinue, so a later
     * comparison with InviteCodeActivity no longer matches.
     */
    private String mWhereFrom;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code tying the intent started in signInGoogle to the branch in onActivityResult that
     * reads the Google account.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Intent intent = getIntent();
        // Null when the launcher put no "className" extra; TextUtils.equals then treats it as not
        // coming from InviteCodeActivity.
        mWhereFrom = intent.getStringExtra("className");
        mAuth = FirebaseAuth.getInstance();
        mGoogleSignInClient = AppManager.getGoogleSignInClient(mContext);
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new MyFacebookCallback());
    }

    /**
     * The three sign-in rows share a row layout with child ids imageView and textView, so the
     * Google and Facebook rows get their icon, label and background here, while the phone row only
     * gets a background and the click listener.
     */
    protected void initViews() {
        ViewGroup cl_google = f(R.id.cl_google);
        ViewGroup cl_facebook = f(R.id.cl_facebook);
        ViewGroup cl_number = f(R.id.cl_phone);
        cl_google.setOnClickListener(this);
        cl_facebook.setOnClickListener(this);
        cl_number.setOnClickListener(this);
        cl_google.setBackgroundResource(R.drawable.ripple_base_10r_border);
        cl_facebook.setBackgroundResource(R.drawable.ripple_blue_sky_deep_10r);
        cl_number.setBackgroundResource(R.drawable.ripple_blue_10r);
        ImageView imgView_google = cl_google.findViewById(R.id.imageView);
        ImageView imgView_facebook = cl_facebook.findViewById(R.id.imageView);
        imgView_google.setImageResource(R.mipmap.icon_google);
        imgView_facebook.setImageResource(R.mipmap.icon_facebook);
        TextView tvSignin_google = cl_google.findViewById(R.id.textView);
        TextView tvSignin_facebook = cl_facebook.findViewById(R.id.textView);
        tvSignin_google.setText(R.string.continue_google);
        tvSignin_google.setTextColor(getResources().getColor(R.color.color_666));
        tvSignin_facebook.setText(R.string.continue_facebook);
        mTvServicePolicy = f(R.id.tv_service_policy);
        setServicePolicyText();
    }

    /**
     * Turns the policy string into two clickable links. "terms of service" spans termStart to
     * termStart + 16 and opens the terms dialog, and the range from the start of "privacy policy"
     * to the end of the text opens the privacy dialog.
     */
    private void setServicePolicyText() {
        String content = getResources().getString(R.string.service_policy);
        int resColor = getResources().getColor(R.color.color_blue);
        int termStart = content.indexOf("terms of service");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder = StringUtil.getSpannableStringBuilder(mContext, builder, new StringUtil.OnClickableSpanListener() {
            @Override
            public void onClick(View view) {
                showTermsOfUse();
            }
        }, content, resColor, termStart, termStart + "terms of service".length());
        // This call is handed the first builder with null content, and its range is computed from
        // content, so both ranges index into the same text.
        SpannableStringBuilder builder2 = StringUtil.getSpannableStringBuilder(mContext, builder, new StringUtil.OnClickableSpanListener() {
            @Override
            public void onClick(View view) {
                showPrivacy();
            }
        }, null, resColor, content.indexOf("privacy policy"), content.length());
        mTvServicePolicy.setText(builder2);
        // LinkMovementMethod is what lets the clickable spans respond to taps; without it the
        // links render but do nothing.
        mTvServicePolicy.setMovementMethod(LinkMovementMethod.getInstance());
        //去掉TextView点击时的背景
        mTvServicePolicy.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * On dismissal the dialog's opWhat value is passed to setPrivacy as the level that is compared
     * against LEVEL_REFUSED.
     */
    private void showPrivacy() {
        PrivacyManager.getInstance().showDescOfPrivacyDialog(this, new PrivacyManager.IPrivacyDialogListener() {
            @Override
            public void onShow() {
                Log.d(TAG, "onShow()..");

            }

            @Override
            public void onDismissed(int opWhat, int privacyLevel) {
                setPrivacy(opWhat);
            }
        });
    }

    /**
     * The terms dialog only shows information; its dismissal changes no setting.
     */
    private void showTermsOfUse() {
        PrivacyManager.getInstance().showDescOfTermsDialog(this, new PrivacyManager.IPrivacyDialogListener() {
            @Override
            public void onShow() {
                Log.d(TAG, "onShow()..");

            }

            @Override
            public void onDismissed(int opWhat, int privacyLevel) {

            }
        });
    }

    /**
     * Marks data collection as agreed in every case except one: a level at or above LEVEL_REFUSED
     * when the user has already refused, which leaves the refusal in place. For example, a level
     * below LEVEL_REFUSED sets agreement to true regardless of any earlier choice.
     */
    protected void setPrivacy(int privacyLevel) {
        if (privacyLevel >= PrivacyManager.LEVEL_REFUSED) {
            //用户已拒绝时不改动
            if (PrivacyManager.getInstance().isUserRefusedAuthorizeDataCollection(mContext)) {

            } else {
                PrivacyManager.getInstance().setUserAgreeAuthorizeDataCollection(mContext, true);
            }
        } else {
            //本次登录设置的开关为同意
            PrivacyManager.getInstance().setUserAgreeAuthorizeDataCollection(mContext, true);
        }
    }

    @Override
    public void onClick(View v) {
        // Every sign-in choice first applies setPrivacy with the stored privacy level, so tapping
        // any row counts as agreeing unless the user already refused.
        int id = v.getId();
        if (id == R.id.cl_google) {
            int privacyLevel = PrivacyManager.getInstance().getPrivacyLevel(mContext);
            setPrivacy(privacyLevel);
            // The network is checked before starting the Google or Facebook flow, so an offline
            // tap shows a toast instead of launching the provider UI.
            if (NetUtil.hasNetWork(mContext)) {
                signInGoogle();
            } else {
                ToastUtil.showBottom(mContext, R.string.no_network);
            }
        } else if (id == R.id.cl_facebook) {
            int privacyLevel = PrivacyManager.getInstance().getPrivacyLevel(mContext);
            setPrivacy(privacyLevel);
            if (NetUtil.hasNetWork(mContext)) {
                signInFacebook();
            } else {
                ToastUtil.showBottom(mContext, R.string.no_network);
            }
        } else if (id == R.id.cl_phone) {
            int privacyLevel = PrivacyManager.getInstance().getPrivacyLevel(mContext);
            setPrivacy(privacyLevel);
            // 统计
            Map<String, String> map = new HashMap<>();
            // The phone choice is recorded with only a "type" of "number"; Google and Facebook
            // events go through stats and also carry a "result".
            map.put("type", "number");
            StatsManager.sendEvent(this, "guide_login_method_click", map);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            Intent intent = new Intent(this, AuthPhoneActivity.class);
            intent.putExtra("className", mWhereFrom);
            startActivity(intent);
            // Cleared after forwarding, so if the user comes back and signs in with Google or
            // Facebook instead, btnContinue no longer returns to InviteCodeActivity. The new-user
            // invite flag still reads the original intent extra.
            mWhereFrom = null;
        }
    }

    private void signInGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void signInFacebook() {
        // Only the public_profile read permission is requested; email and photo are taken later
        // from the Firebase user, if present.
        List<String> permissions = Collections.singletonList("public_profile");
        // The Facebook UI result returns through onActivityResult and then reaches
        // MyFacebookCallback.
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }

    @Override
    // 应用程序将打开Google Sign-In意图，并且onActivityResult在应用程序中实现回调。
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The loading dialog is shown before either provider's result is checked; each later
        // branch is responsible for dismissing it.
        LoadingDialogManager.getInstance().show(this);
        // Pass the activity result back to the Facebook SDK
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // getSignedInAccountFromIntent returns a completed task, so getResult below either
            // yields the account or throws ApiException for a cancelled or failed sign-in.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // Google Sign In failed
                Log.w(TAG, "Google sign in failed", e);
                LoadingDialogManager.getInstance().dismiss();
                int statusCode = e.getStatusCode();
                // A NETWORK_ERROR status code (7) is handled as a network failure.
                // Any other code is only logged to stats.
                if (statusCode == CommonStatusCodes.NETWORK_ERROR) {
                    ToastUtil.showBottom(mContext, R.string.no_network);
                    stats("google", "noNet");
                } else {
                    // Any other status, including a user cancel, is recorded as "ApiException"
                    // with no toast.
                    stats("google", "ApiException");
                }
            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential; the account is passed on to login
     * so its given and family names can be sent.
     */
    private void firebaseAuthWithGoogle(final GoogleSignInAccount acct) {
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            // A successful task with no current user ends with a toast but no
                            // stats event, unlike the failure branch.
                            if (user != null) {
                                login(user, "google", acct);
                            } else {
                                LoadingDialogManager.getInstance().dismiss();
                                ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            LoadingDialogManager.getInstance().dismiss();
                            ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
                            stats("google", "signInFail");
                        }
                    }
                });
    }

    /**
     * Handles the Facebook result forwarded from onActivityResult. A cancel is treated like an
     * error, with a toast, dismissal of the dialog and its own stats result.
     */
    private class MyFacebookCallback implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(TAG, "facebook:onSuccess:" + loginResult);
            // The access token goes through Firebase the same way the Google ID token does.
            handleFacebookAccessToken(loginResult.getAccessToken());
        }

        //Facebook授权被取消时触发
        @Override
        public void onCancel() {
            Log.d(TAG, "facebook:onCancel");
            LoadingDialogManager.getInstance().dismiss();
            ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
            stats("facebook", "onCancel");
        }

        //登陆出现异常时触发
        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, "facebook:onError", error);
            LoadingDialogManager.getInstance().dismiss();
            ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
            stats("facebook", "onError");
        }
    }

    /**
     * Uses the same completion handling as firebaseAuthWithGoogle, except that login receives no
     * Google account.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            if (user != null) {
                                // login dereferences the account only in its "google" branch, so
                                // null is accepted for "facebook".
                                login(user, "facebook", null);
                            } else {
                                LoadingDialogManager.getInstance().dismiss();
                                ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            LoadingDialogManager.getInstance().dismiss();
                            ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
                            stats("facebook", "signInFail");
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the shared loading dialog so it does not outlive the activity if the activity
        // is destroyed mid-request.
        LoadingDialogManager.getInstance().dismiss();
    }

    /**
     * Returns quietly for a null user, which callers already exclude. Otherwise it refreshes the
     * Firebase ID token, saves it, and posts it to the login endpoint with the chat client id, the
     * public key, the user's phone and platform "2". Optional profile fields are added only when
     * present.
     */
    private void login(final FirebaseUser user, final String loginType, GoogleSignInAccount account) {
        if (user == null) {
            return;
        }
        final String uid = user.getUid();
        final String phone = user.getPhoneNumber();
        // Passing true forces a token refresh. If that task fails, the loading dialog is closed
        // with a message and "tokenFail" is recorded.
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult().getToken();
                // The token is stored before the server call, so it stays saved even if the login
                // request then fails.
                SpManager.setToken(mContext, token);
                Params params = Params.create("user_id", uid, "id_token", token, "client_id", E2EEChatManager.getClientId(), "public_key", E2EEChatManager.getPublicKey(SignInActivity.this), "phone", phone, "platform", "2");
                //补充登录可以获取的信息（有的可能没有）
                String email = user.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    params.set("email", email);
                }
                Uri photoUrl = user.getPhotoUrl();
                if (photoUrl != null) {
                    params.set("photo_url", photoUrl.toString());
                }
                // For "google" the names come from the Google account. For "facebook" the whole
                // Firebase display name is sent as first_name, with no last_name.
                if (TextUtils.equals("google", loginType)) {
                    if (!TextUtils.isEmpty(account.getGivenName())) {
                        params.set("first_name", account.getGivenName());
                    }
                    if (!TextUtils.isEmpty(account.getFamilyName())) {
                        params.set("last_name", account.getFamilyName());
                    }
                } else if (TextUtils.equals("facebook", loginType)) {
                    params.set("first_name", user.getDisplayName());
                }
                // The request combines the V2 signing, request and response security flags.
                NetManager.getInstance().fastRequestStringAsync(mContext, NetConstant.LOGIN_URL, Method.POST, null, params,
                        SecurityController.SIGN_V2 | SecurityController.REQUEST_V2 | SecurityController.RESPONSE_V2,
                        new NetManager.FastCallback<String>() {
                            @Override
                            public void onSuccess(Context context, String json) {
                                // The response body is masked in the log because it carries the IM
                                // token.
                                Log.d(TAG, "login().. onSuccess() json = " + "***");
                                if (!TextUtils.isEmpty(json)) {
                                    Gson gson = new Gson();
                                    RespLogin respLogin = gson.fromJson(json, RespLogin.class);
                                    // 包含了isNewUser和IM Token
                                    if (respLogin.getCode() == NetConstant.StatusCode.SUCCESS.getValue()) {
                                        String imToken = respLogin.getData().getToken();
                                        SpManager.setUserId(mContext, uid);
                                        SpManager.setImToken(mContext, imToken);
                                        SpManager.setLoginType(mContext, loginType);
                                        stats(loginType, "loginSuccess");
                                        E2EEChatManager.connect(uid, imToken);
                                        boolean isNewUser = respLogin.getData().isIsNewUser();
                                        // A group count of 0 gives hasGroup false, which sends the
                                        // user to CreateJoinGroupActivity in btnContinue.
                                        boolean hasGroup = respLogin.getData().getGroupCount() > 0;
                                        User usr = BeanConvert.convertUser(respLogin);
                                        DaoManager.getInstance(mContext).insertUser(usr);
                                        btnContinue(isNewUser, hasGroup);
                                    } else {
                                        // A non-success code only closes the dialog; no toast or
                                        // stats event follows.
                                        LoadingDialogManager.getInstance().dismiss();
                                    }
                                } else {
                                    LoadingDialogManager.getInstance().dismiss();
                                }
                            }

                            @Override
                            public void onFailed(Context context, int errorCode, String errorMessage) {
                                Log.e(TAG, "errorCode = " + errorCode + "， errorMessage = " + errorMessage);
                                LoadingDialogManager.getInstance().dismiss();
                                stats(loginType, "loginFail");
                            }

                            @Override
                            public void onComplete(Context context) {
                                Log.d(TAG, "onComplete().. ");
                                // This dismissal repeats the one done in the success and failure
                                // branches.
                                LoadingDialogManager.getInstance().dismiss();
                            }
                        });
            } else {
                LoadingDialogManager.getInstance().dismiss();
                ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
                stats(loginType, "tokenFail");
            }
        });
    }

    /**
     * Clears the first-run flag, closes the dialog and records a signup or login event. It then
     * starts the next screen and finishes this one, so Back does not return to sign-in.
     */
    final void btnContinue(boolean isNewUser, boolean hasGroup) {
        SpManager.setFirst(this, false);
        LoadingDialogManager.getInstance().dismiss();
        //设置用户属性
        if (isNewUser) {
            StatsManager.sendEvent(this, "signup_count");
            Intent intent = getIntent();
            // The invite flag reads the launching intent rather than mWhereFrom, which the phone
            // branch may have cleared. For example, a new user with id u1 launched from
            // InviteCodeActivity gets "invite_u1" = "true" in app.sp; from anywhere else the value
            // is "false".
            String where = intent.getStringExtra("className");
            String userId = SpManager.getUserId(mContext);
            if (TextUtils.equals(where, InviteCodeActivity.class.getSimpleName())) {
                AppSp.put(mContext, "app.sp", "invite_" + userId, "true");
            } else {
                AppSp.put(mContext, "app.sp", "invite_" + userId, "false");
            }
        } else {
            StatsManager.sendEvent(this, "login_count");
        }
        // These run after login has saved the login type and after the invite flag above has been
        // written.
        StatsManager.updatePropertiesLoginType(this);
        StatsManager.updatePropertiesInvite(this);
        //从邀请码界面进入时,重新跳至邀请码输入界面
        if (TextUtils.equals(mWhereFrom, InviteCodeActivity.class.getSimpleName())) {
            // This check takes priority over hasGroup, so a caller from InviteCodeActivity is sent
            // back there whatever its group count.
            Intent intent = new Intent(this, InviteCodeActivity.class);
            intent.putExtra("className", SignInActivity.class.getSimpleName());
            startActivity(intent);
        } else {
            //已登录并且 有群组
            if (hasGroup) {
                //直接跳转到应用内首页,并根据授予的权限决定是否需要跳转到授权页
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_LOCATION_ANDROID_Q)) {
                            startActivity(new Intent(this, HomeActivity.class));
                        } else {
                            startActivity(new Intent(this, GrantPermissionActivity.class));
                        }
                    } else {
                        if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_LOCATION)) {
                            startActivity(new Intent(this, HomeActivity.class));
                        } else {
                            startActivity(new Intent(this, GrantPermissionActivity.class));
                        }
                    }
                } else {
                    startActivity(new Intent(this, HomeActivity.class));
                }
            } else {
                //无群组 则引导用户创建群组
                Intent intent = new Intent(this, CreateJoinGroupActivity.class);
                // Tags the create-or-join screen with its caller and a "guide" stats source.
                intent.putExtra("className", SignInActivity.class.getSimpleName());
                intent.putExtra("stats", "guide");
                startActivity(intent);
            }
        }
        mWhereFrom = null;
        finish();
    }

    /**
     * Note the argument order: the login type comes first, then the result.
     */
    final void stats(String loginType, String result) {
        // 统计
        Map<String, String> map = new HashMap<>();
        // Google and Facebook outcomes share the event name used by the phone click and are told
        // apart by type and result. For example, stats("google", "noNet") sends type google and
        // result noNet.
        map.put("type", loginType);
        map.put("result", result);
        StatsManager.sendEvent(this, "guide_login_method_click", map);
    }
}
