/*
 * Lets a signed-in user join a group by an eight-character share code, which can be typed into the
 * code view, read from a scanned QR text, or taken from a Firebase dynamic link. The join button's
 * tag records which of those sources filled the code, and every analytics event from
 * statsJoinGroup reads it. Pressing join shows a loading dialog, and getGroupIdByShareCode posts
 * the code to resolve a group id, retrying once after a token refresh. joinGroup then joins
 * through E2EEChatManager unless the local database already holds the membership, and doNext
 * routes to the home or permission screen. The dialog is dismissed on the failure branches, after
 * a successful join and in onDestroy.
 */
package com.group.organizer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrafen.lib.net.Method;
import com.renrafen.lib.net.NetManager;
import com.renrafen.lib.net.NetUtil;
import com.renrafen.lib.net.Params;
import com.renrafen.lib.net.SecurityController;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.Gson;
import com.group.organizer.R;
import com.group.organizer.bean.RespParseShare;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.fragment.GroupFragment;
import com.group.organizer.manager.LoadingDialogManager;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.net.NetConstant;
import com.group.organizer.net.NetWorkManager;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.PermissionUtil;
import com.group.organizer.utils.SystemUtil;
import com.group.organizer.utils.ToastUtil;
import com.group.organizer.view.VerificationCodeView;
import com.im.e2ee.E2EEChatManager;
import com.im.e2ee.callback.JoinGroupCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteCodeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "amber-" + InviteCodeActivity.class.getSimpleName();
    /**
     * Codes from dynamic links must be exactly this long, and scanned text must be at least this
     * long and is cut to this many leading characters.
     */
    private static final int SHARE_CODE_LENGTH = 8;

    private Context mContext;
    private VerificationCodeView mVerCodeView;
    private TextView mTvWrong;
    private Button mBtnJoin;
    /**
     * Simple class name of the launching screen, read from the "className" extra; it decides
     * whether a dynamic link is read and whether back finishes or moves forward.
     */
    private String mWhereFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_code);

        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);

        mContext = this;

        final Intent intent = getIntent();
        if (intent != null) {
            mWhereFrom = intent.getStringExtra("className");
        }

        initViews();

        // Views are already initialised, but with no stored user id the activity hands off to the
        // guide page, passing its own name, and finishes before any link handling.
        String userId = SpManager.getUserId(mContext);
        if (TextUtils.isEmpty(userId)) {
            Intent intentGuide = new Intent(mContext, GuidePageActivity.class);
            intentGuide.putExtra("className", InviteCodeActivity.class.getSimpleName());
            startActivity(intentGuide);
            finish();
            return;
        }

        // When opened from the group fragment, home or group list, the pending dynamic link lookup
        // is skipped and the code must come from typing or scanning.
        if (TextUtils.equals(mWhereFrom, GroupFragment.class.getSimpleName())
                || TextUtils.equals(mWhereFrom, HomeActivity.class.getSimpleName())
                || TextUtils.equals(mWhereFrom, GroupListActivity.class.getSimpleName())) {
            return;
        }

        receiveDynamicLinks();
    }

    private void initViews() {
        View viewBack = f(R.id.iv_back);
        viewBack.setOnClickListener(this);
        RelativeLayout mLayoutTitle = f(R.id.layout_invite_code_title);
        TextView mTvTitle = mLayoutTitle.findViewById(R.id.tv_title);
        mTvTitle.setText(getResources().getString(R.string.back_to_create_a_group));
        mVerCodeView = f(R.id.verification_code_view);
        mTvWrong = f(R.id.tv_code_wrong);

        View viewCodeScan = f(R.id.rl_scan_code);
        viewCodeScan.setOnClickListener(this);

        mBtnJoin = f(R.id.btn_join);
        mBtnJoin.setOnClickListener(this);

        // onBack clears the error state and disables join until the view reports a complete code
        // again. onComplete enables join and tags the button "type" for the stats.
        mVerCodeView.setOnCodeFinishListener(new VerificationCodeView.OnVerificationCodeListener() {
            @Override
            public void onBack() {
                mVerCodeView.resetEtBg();
                mTvWrong.setVisibility(View.GONE);
                mBtnJoin.setEnabled(false);
            }

            @Override
            public void onComplete(View view, String content) {
                if (!TextUtils.isEmpty(content)) {
                    mBtnJoin.setEnabled(true);
                    mBtnJoin.setTag("type");
                }
            }
        });
    }

    /**
     * The success and failure listeners are registered with this activity, so the Play Services
     * task ties them to the activity's lifecycle.
     */
    private void receiveDynamicLinks() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        Log.d(TAG, "getDynamicLink:onSuccess deepLink = " + deepLink);

                        if (deepLink != null) {
                            // The "referrer" value is itself a query string, so it is appended to
                            // the share domain after "?" for Uri to parse. For example,
                            // "utm_source=x&utm_content=AB12CD34" yields AB12CD34. A missing
                            // referrer gives the text "null" and no utm_content.
                            String deepLinkString = deepLink.getQueryParameter("referrer");
                            Uri uri = Uri.parse(getResources().getString(R.string.share_link_domain) + "?" + deepLinkString);

                            String shareCode = uri.getQueryParameter("utm_content");
                            // Only an exact eight-character code is accepted, and only while a
                            // user id is still stored. It fills the code view and tags the button
                            // "share".
                            if (shareCode != null && shareCode.length() == SHARE_CODE_LENGTH
                                    && !TextUtils.isEmpty(SpManager.getUserId(mContext))) {
                                mVerCodeView.setContent(shareCode);
                                mBtnJoin.setTag("share");
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "getDynamicLink:onFailure", e);
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through the same clickBack path as the toolbar arrow and is
        // consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clickBack() {
        SystemUtil.hideInputMethod(mContext, mVerCodeView);

        // From these four in-app screens back simply finishes. From anywhere else, doNext starts
        // the next screen and does not finish this one.
        if (TextUtils.equals(mWhereFrom, GroupListActivity.class.getSimpleName())
                || TextUtils.equals(mWhereFrom, GroupFragment.class.getSimpleName())
                || TextUtils.equals(mWhereFrom, HomeActivity.class.getSimpleName())
                || TextUtils.equals(mWhereFrom, PersonalInfoActivity.class.getSimpleName())) {
            finish();
        } else {
            doNext();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.iv_back) {
            clickBack();

        } else if (viewId == R.id.rl_scan_code) {
            // Camera permission is checked at runtime only on API 23 and above. Older devices open
            // the scanner directly, and its result comes back in onActivityResult under
            // FROM_SCAN_CODE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_CAMERA)) {
                    Intent intent = new Intent(InviteCodeActivity.this, ScanCodeActivity.class);
                    startActivityForResult(intent, AppConstant.FROM_SCAN_CODE);
                } else {
                    // The user's answer arrives in onRequestPermissionsResult, which opens the
                    // scanner if the permission is granted.
                    PermissionUtil.requestPermission(InviteCodeActivity.this, PermissionUtil.PERMISSION_CAMERA
                            , AppConstant.CAMERA_PERMISSION_REQUEST_CODE);
                }
            } else {
                Intent intent = new Intent(InviteCodeActivity.this, ScanCodeActivity.class);
                startActivityForResult(intent, AppConstant.FROM_SCAN_CODE);
            }

        } else if (viewId == R.id.btn_join) {
            // Without a network only a toast and a "noNet" event follow; no dialog is shown and no
            // request is made.
            boolean hasNetWork = NetUtil.hasNetWork(mContext);
            if (hasNetWork) {
                String shareCode = mVerCodeView.getResult();
                if (!TextUtils.isEmpty(shareCode)) {
                    // The dialog shown here is dismissed inside the request callbacks. Passing
                    // true allows one token refresh and retry.
                    LoadingDialogManager.getInstance().show(mContext);
                    getGroupIdByShareCode(shareCode, true);
                } else {
                    ToastUtil.showBottom(mContext, R.string.share_code_empty);
                }
            } else {
                ToastUtil.showBottom(mContext, R.string.check_net_connection);
                statsJoinGroup("noNet");
            }
        }
    }

    /**
     * Posts user id, token and code with the v2 sign, request and response flags, then parses the
     * JSON reply into RespParseShare. A success code leads to the membership check. TOKEN_OUT or
     * TOKEN_FAIL refreshes the token once, and a repeat ends with a stats event. PARAMS_ERROR
     * means a wrong code. Other codes, an unparsable body or an empty body dismiss the dialog and
     * record the outcome.
     */
    private void getGroupIdByShareCode(final String shareCode, boolean isFirstReq) {
        NetManager.getInstance().fastRequestStringAsync(mContext, NetConstant.GET_GROUP_ID_URL
                , Method.POST, null
                , Params.create("user_id", SpManager.getUserId(mContext)
                , "id_token", SpManager.getToken(mContext)
                , "sharecode", shareCode)
                , SecurityController.SIGN_V2 | SecurityController.REQUEST_V2 | SecurityController.RESPONSE_V2
                , new NetManager.FastCallback<String>() {
            @Override
            public void onSuccess(Context context, String s) {
                Log.d(TAG, "getGroupIdByShareCode().. s = " + s);
                if (!TextUtils.isEmpty(s)) {
                    RespParseShare respParseShare = new Gson().fromJson(s, RespParseShare.class);
                    if (respParseShare != null) {
                        if (respParseShare.getCode() == NetConstant.StatusCode.SUCCESS.getValue()) {
                            String groupId = respParseShare.getData().getGroupId();
                            String userId = SpManager.getUserId(mContext);
                            // A missing member row for this user and group in the local database
                            // means a join is still needed. Otherwise the user is told they
                            // already belong, and the flow moves on.
                            if (DaoManager.getInstance(mContext).queryGroupMember(groupId, userId) == null) {
                                joinGroup(groupId);
                            } else {
                                statsJoinGroup("hasJoined");
                                ToastUtil.showBottomOnUIThread(mContext, R.string.has_joined_group);
                                doNext();
                            }

                        } else if (respParseShare.getCode() == NetConstant.StatusCode.TOKEN_OUT.getValue()
                                || respParseShare.getCode() == NetConstant.StatusCode.TOKEN_FAIL.getValue()) {

                            // refresh the token once and retry
                            if (isFirstReq) {
                                // The retry passes false, so a second token error ends the flow
                                // without another refresh. The return skips the dismissal below,
                                // keeping the dialog up during the retry.
                                NetWorkManager.updateFirebaseToken(mContext, () -> getGroupIdByShareCode(shareCode, false));
                                return;
                            }

                            LoadingDialogManager.getInstance().dismiss();
                            if (respParseShare.getCode() == NetConstant.StatusCode.TOKEN_OUT.getValue()) {
                                statsJoinGroup("tokenOut");
                            } else {
                                statsJoinGroup("tokenFail");
                            }

                        } else if (respParseShare.getCode() == NetConstant.StatusCode.PARAMS_ERROR.getValue()) {
                            // 分享码错误
                            LoadingDialogManager.getInstance().dismiss();
                            ToastUtil.showBottomOnUIThread(mContext, R.string.share_code_incorrect);
                            statsJoinGroup("incorrectShareCode");

                        } else {
                            // 其它错误
                            LoadingDialogManager.getInstance().dismiss();
                            statsJoinGroup("other");
                        }

                    } else {
                        LoadingDialogManager.getInstance().dismiss();
                        statsJoinGroup("other");
                    }
                } else {
                    LoadingDialogManager.getInstance().dismiss();
                    statsJoinGroup("respNull");
                }
            }

            @Override
            public void onFailed(Context context, int errorCode, String errorMessage) {
                Log.e(TAG, "errorCode = " + errorCode + "， errorMessage = " + errorMessage);
                LoadingDialogManager.getInstance().dismiss();
                ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);

                // The error code is folded into the result, for example errorCode 404 is recorded
                // as "getGroupIdFail:404".
                statsJoinGroup("getGroupIdFail" + ":" + errorCode);
            }

            @Override
            public void onComplete(Context context) {
                Log.d(TAG, "getGroupIdByShareCode().. onComplete() ");
            }
        });
    }

    /**
     * An empty id returns at once. The group list is read before joining, so the "group_info"
     * count is the earlier size plus one; with 2 stored groups it sends "3". On success the id is
     * stored as the current group, ACTION_UPDATE_GROUP_LIST is broadcast, the dialog closes and
     * doNext runs.
     */
    private void joinGroup(String groupId) {
        if (TextUtils.isEmpty(groupId)) return;

        String userId = SpManager.getUserId(mContext);
        List<?> groupList = DaoManager.getInstance(mContext).queryGroupList(userId);

        E2EEChatManager.joinGroup(groupId, new JoinGroupCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "joinGroup().. onSuccess()..");
                Map<String, String> params = new HashMap<>();
                params.put("from", "join");
                params.put("count", (groupList.size() + 1) + "");
                StatsManager.sendEvent(mContext, "group_info", params);
                statsJoinGroup("success");
                SpManager.setGroupId(mContext, groupId);
                sendBroadcast(new Intent(AppConstant.ACTION_UPDATE_GROUP_LIST));
                LoadingDialogManager.getInstance().dismiss();
                doNext();
            }

            @Override
            public void onFail(int code, String msg) {
                Log.e(TAG, "joinGroup().. code = " + code + ", onFail().. msg = " + msg);
                LoadingDialogManager.getInstance().dismiss();
                statsJoinGroup("imJoinFail");
            }
        });
    }

    /**
     * Does nothing without a stored user id. On Android 10 and above it checks the Q location
     * permission, and on 6 to 9 the regular location permission. Granted leads to HomeActivity,
     * otherwise to GrantPermissionActivity. Before 6 it goes straight to home. This activity stays
     * open.
     */
    private void doNext() {
        String userId = SpManager.getUserId(mContext);
        if (!TextUtils.isEmpty(userId)) {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_LOCATION_ANDROID_Q)) {
                        intent = new Intent(mContext, HomeActivity.class);
                        startActivity(intent);
                    } else {
                        intent = new Intent(mContext, GrantPermissionActivity.class);
                        startActivity(intent);
                    }

                } else {
                    if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_LOCATION)) {
                        intent = new Intent(mContext, HomeActivity.class);
                        startActivity(intent);
                    } else {
                        intent = new Intent(mContext, GrantPermissionActivity.class);
                        startActivity(intent);
                    }
                }

            } else {
                intent = new Intent(mContext, HomeActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * A null tag means no source ever filled the code, and then no event is sent. "type" comes
     * from the "stats" extra and defaults to "share". For example, a scanned code rejected by the
     * server sends from=scan, result=incorrectShareCode.
     */
    private void statsJoinGroup(String result) {
        Object tag = mBtnJoin.getTag();
        if (tag != null) {
            Map<String, String> params = new HashMap<>();
            params.put("from", tag.toString());
            params.put("result", result);
            String type = getIntent().getStringExtra("stats");
            if (!TextUtils.isEmpty(type)) {
                params.put("type", type);
            } else {
                params.put("type", "share");
            }
            StatsManager.sendEvent(mContext, "group_join_click", params);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode
            , String[] permissions, int[] grantResults) {
        if (requestCode == AppConstant.CAMERA_PERMISSION_REQUEST_CODE) {
            // Only the first grant result is checked, since only the camera permission is
            // requested with this code.
            if ((grantResults.length >= 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Intent intent = new Intent(InviteCodeActivity.this, ScanCodeActivity.class);
                startActivityForResult(intent, AppConstant.FROM_SCAN_CODE);
            } else {
                ToastUtil.showBottom(this, "Need camera permission！");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstant.FROM_SCAN_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                String result = data.getStringExtra("SCAN_RESULT");
                // Scanned text is accepted only if it has at least eight characters, contains the
                // enter_and_join string, and does not start with InviteActivity.NO_SHARE_CODE. The
                // code is taken as its first eight characters and the button is tagged "scan".
                if (result != null && result.length() >= SHARE_CODE_LENGTH
                        && result.contains(getResources().getString(R.string.enter_and_join))
                        && !result.startsWith(InviteActivity.NO_SHARE_CODE)) {
                    result = result.substring(0, SHARE_CODE_LENGTH);
                    mVerCodeView.setContent(result);
                    mBtnJoin.setTag("scan");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the shared loading dialog in case a request is still pending when the activity
        // is destroyed.
        LoadingDialogManager.getInstance().dismiss();
    }
}
