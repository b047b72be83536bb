/*
 * Shows a group's invite code, its expiry date and a QR code, and lets the user share them as
 * text. On creation it shows a loading dialog and, when online, posts the group id with the stored
 * user id and token to the share-code endpoint. A success fills the code and deadline, then asks
 * Firebase Dynamic Links for a short link that becomes both the QR content and the shared text.
 * The code TextView and mShareLinks carry state from the link step to share(). Closing, skipping
 * or pressing back routes onward by login and location-permission state, and each request outcome
 * is reported through stats().
 */
package com.group.organizer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrafen.lib.net.Method;
import com.renrafen.lib.net.NetManager;
import com.renrafen.lib.net.NetUtil;
import com.renrafen.lib.net.Params;
import com.renrafen.lib.net.SecurityController;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.group.organizer.R;
import com.group.organizer.bean.RespCreateGroup;
import com.group.organizer.fragment.GroupFragment;
import com.group.organizer.fragment.LocatorFragment;
import com.group.organizer.manager.LoadingDialogManager;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.net.NetConstant;
import com.group.organizer.net.NetWorkManager;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.DateUtil;
import com.group.organizer.utils.PermissionUtil;
import com.group.organizer.utils.ToastUtil;
import com.king.zxing.util.CodeUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InviteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Placeholder shown until a code arrives; share() compares the displayed text against it to
     * refuse sharing before a code exists.
     */
    public static final String NO_SHARE_CODE = "--------";
    private static final String TAG = "amber-" + InviteActivity.class.getSimpleName();

    private Context mContext;
    private TextView mTvCodeValue;
    private TextView mTvDeadLine;
    private ImageView mImgQRCode;
    /**
     * Simple class name of the screen that opened this one, from the "className" extra; it decides
     * whether the close icon or the skip text is shown.
     */
    private String mWhereFrom;
    /**
     * Short dynamic link for the current code; null until the short-link request succeeds, and
     * cleared on any link failure and in onDestroy.
     */
    private String mShareLinks;
    private String mGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);

        mContext = this;
        mWhereFrom = getIntent().getStringExtra("className");
        mGroupId = getIntent().getStringExtra("groupId");
        initViews();

        String stas = getIntent().getStringExtra("stats");
        if ("guide".equals(stas)) {
            StatsManager.sendEvent(mContext, "guide_share_pv");
        }

        // The dialog stays up across the request, a possible token retry and the short-link
        // request; the paths that end the flow dismiss it.
        LoadingDialogManager.getInstance().show(mContext);
        // Without a network no request is made; the loading dialog goes and only the "noNet"
        // result is recorded.
        if (NetUtil.hasNetWork(mContext)) {
            // 有网
            createShareCode(mGroupId, true);
        } else {
            // 无网络
            LoadingDialogManager.getInstance().dismiss();
            stats("noNet");
        }
    }

    private void initViews() {
        ImageView ivClose = f(R.id.iv_close);
        TextView tvSkip = f(R.id.tv_skip);
        ivClose.setOnClickListener(this);
        tvSkip.setOnClickListener(this);
        f(R.id.btn_share).setOnClickListener(this);

        mTvCodeValue = f(R.id.tv_group_code_value);
        mTvDeadLine = f(R.id.tv_deadline);
        mImgQRCode = f(R.id.iv_QR_code);

        mTvCodeValue.setText(NO_SHARE_CODE);
        // code_deadline is a format string taking one argument, so it is filled with a dash
        // placeholder rather than shown unformatted.
        String originText = getResources().getString(R.string.code_deadline);
        String text = String.format(originText, "--,--");// 需要占位
        mTvDeadLine.setText(text);

        // The four listed origins get the close icon; any other origin, including a missing extra,
        // gets the skip text. Both views lead to doNext() in onClick.
        if (TextUtils.equals(GroupListActivity.class.getSimpleName(), mWhereFrom)
                || TextUtils.equals(LocatorFragment.class.getSimpleName(), mWhereFrom)
                || TextUtils.equals(GroupFragment.class.getSimpleName(), mWhereFrom)
                || TextUtils.equals(HomeActivity.class.getSimpleName(), mWhereFrom)) {
            ivClose.setVisibility(View.VISIBLE);
            tvSkip.setVisibility(View.GONE);
        } else {
            ivClose.setVisibility(View.GONE);
            tvSkip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and always goes through doNext(), whatever the origin, so the default
        // back handling does not run.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            doNext();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clickBack() {
        if (TextUtils.equals(GroupListActivity.class.getSimpleName(), mWhereFrom)
                || TextUtils.equals(LocatorFragment.class.getSimpleName(), mWhereFrom)
                || TextUtils.equals(GroupFragment.class.getSimpleName(), mWhereFrom)
                || TextUtils.equals(HomeActivity.class.getSimpleName(), mWhereFrom)) {
            finish();
        } else {
            doNext();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_skip:
            case R.id.iv_close:
                // Only the close icon reports the guide skip event; tv_skip falls through to
                // doNext() without it.
                if (view.getId() == R.id.iv_close) {
                    String stas = getIntent().getStringExtra("stats");
                    if ("guide".equals(stas)) {
                        StatsManager.sendEvent(mContext, "guide_share_skip");
                    }
                }
                doNext();
                break;
            case R.id.btn_share:
                // The "from" value maps the two known stats extras to fixed labels and passes any
                // other value, null included, through unchanged.
                Map<String, String> map = new HashMap<>();
                String stas = getIntent().getStringExtra("stats");
                if ("guide".equals(stas)) {
                    map.put("from", "create_guide");
                } else if ("group".equals(stas)) {
                    map.put("from", "create_group");
                } else {
                    map.put("from", stas);
                }
                StatsManager.sendEvent(mContext, "group_share_click", map);
                share();
                break;
        }
    }

    private void doNext() {
        // With no stored user id nothing is started and this screen stays. No branch finishes this
        // activity, so it remains on the back stack under the next screen.
        if (!TextUtils.isEmpty(SpManager.getUserId(mContext))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android Q and later check a different location permission set than M to P; below
                // M permissions are granted at install, so home is opened directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_LOCATION_ANDROID_Q)) {
                        // 已经获取权限，直接进HomeActivity
                        startActivity(new Intent(this, HomeActivity.class));
                    } else {
                        // 没有获取权限，进入GrantPermissionActivity
                        startActivity(new Intent(this, GrantPermissionActivity.class));
                    }
                } else {
                    // android M
                    if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_LOCATION)) {
                        // 已经获取权限，直接进HomeActivity
                        startActivity(new Intent(this, HomeActivity.class));
                    } else {
                        // 没有获取权限，进入GrantPermissionActivity
                        startActivity(new Intent(this, GrantPermissionActivity.class));
                    }
                }
            } else {
                startActivity(new Intent(this, HomeActivity.class));
            }
        }
    }

    private void createShareCode(String groupId, boolean isFirstReq) {
        // The request sends the stored user id and token alongside the group; a stale token comes
        // back as a status code in onSuccess, not through onFailed.
        Params params = Params.create("user_id", SpManager.getUserId(mContext),
                "id_token", SpManager.getToken(mContext),
                "group_id", groupId);

        NetManager.getInstance().fastRequestStringAsync(mContext,
                NetConstant.CREATE_SHARE_URL, Method.POST, null, params,
                SecurityController.SIGN_V2 | SecurityController.REQUEST_V2 | SecurityController.RESPONSE_V2,
                new NetManager.FastCallback<String>() {
                    @Override
                    public void onSuccess(Context context, String s) {
                        Log.d(TAG, "createShareCode().. onSuccess() s = " + s);
                        if (!TextUtils.isEmpty(s)) {
                            Gson gson = new Gson();
                            RespCreateGroup group = gson.fromJson(s, RespCreateGroup.class);

                            if (group != null) {

                                // Status codes split three ways: success fills the UI, token
                                // errors may retry, and anything else ends with the "other"
                                // result.
                                if (group.getCode() == NetConstant.StatusCode.SUCCESS.getValue()) {
                                    // create share code success
                                    RespCreateGroup.DataEntity dataEntity = group.getData();
                                    String shareCode = dataEntity.getShareCode();
                                    long expiration = dataEntity.getExpiration();
                                    updateUI(shareCode, expiration);
                                } else if (group.getCode() == NetConstant.StatusCode.TOKEN_OUT.getValue()
                                        || group.getCode() == NetConstant.StatusCode.TOKEN_FAIL.getValue()) {
                                    // token error
                                    if (isFirstReq) {
                                        // refresh the token, then retry once
                                        NetWorkManager.updateFirebaseToken(mContext,
                                                () -> createShareCode(groupId, false));
                                    } else {
                                        LoadingDialogManager.getInstance().dismiss();
                                        if (group.getCode() == NetConstant.StatusCode.TOKEN_OUT.getValue()) {
                                            stats("tokenOut");
                                        } else {
                                            stats("tokenFail");
                                        }
                                    }
                                } else {
                                    LoadingDialogManager.getInstance().dismiss();
                                    stats("other");
                                }
                            } else {
                                LoadingDialogManager.getInstance().dismiss();
                                stats("other");
                            }
                        } else {
                            LoadingDialogManager.getInstance().dismiss();
                            stats("respNull");
                        }
                    }

                    @Override
                    public void onFailed(Context context, int i, String s) {
                        // Transport failures show a toast and record the error code, so code 500
                        // yields the result "createShareCodeFail:500".
                        Log.e(TAG, "createShareCode().. onFailed() errorCode = " + i + ", errorMessage = " + s);
                        LoadingDialogManager.getInstance().dismiss();
                        ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);

                        stats("createShareCodeFail:" + i);
                    }

                    @Override
                    public void onComplete(Context context) {
                        Log.d(TAG, "createShareCode().. onComplete() ");
                    }
                });
    }

    private void updateUI(String shareCode, long expiration) {
        // Posted to the UI thread so the views are touched there whatever thread the network
        // callback runs on. The code must be set before generateContentLink(), which reads it back
        // from the TextView.
        runOnUiThread(() -> {
            mTvCodeValue.setText(shareCode);
            String deadline = DateUtil.formatDate(DateUtil.PATTERN_4,
                    expiration, Locale.getDefault());
            String originText = getResources().getString(R.string.code_deadline);
            String text = String.format(originText, deadline);
            mTvDeadLine.setText(text);

            generateContentLink();
        });
    }

    /**
     * Google Dynamic Links
     */
    private void generateContentLink() {
        String shareCode = mTvCodeValue.getText().toString();

        // The deep link joins the prefix resource, the package name, the referer resource and the
        // share code with no separators, so the resources must carry any needed delimiters.
        String s = getResources().getString(R.string.gp_link_prefix)
                + "com.group.organizer"
                + getResources().getString(R.string.gp_link_referer)
                + shareCode;

        Uri deepLink = Uri.parse(s);
        String socialTitle = getResources().getString(R.string.social_title);
        String socialDescription = getResources().getString(R.string.social_description);
        String domainUri = getResources().getString(R.string.share_link_domain);
        DynamicLink.Builder builder = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(deepLink)
                .setDomainUriPrefix(domainUri)
                // Android参数
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.group.organizer").build())
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle(socialTitle)
                                .setDescription(socialDescription)
                                .build());

        // The long link is built only for logging; the short link requested below is what gets
        // shared and encoded.
        Uri uri = builder.buildDynamicLink().getUri();
        Log.d(TAG, "longLink = " + uri.toString());
        builder.buildShortDynamicLink()
                .addOnCompleteListener(task -> {
                    LoadingDialogManager.getInstance().dismiss();
                    if (task.isSuccessful()) {
                        Log.d(TAG, "buildShortDynamicLink success");
                        Uri shortLink = task.getResult().getShortLink();
                        // A successful task without a short link leaves no QR code, clears the
                        // link and records no result.
                        if (shortLink != null) {
                            createQRCode(shortLink.toString());
                            mShareLinks = shortLink.toString();

                            stats("success");
                        } else {
                            mShareLinks = null;
                        }
                    } else {
                        Log.w(TAG, "buildShortDynamicLink is not successful.");
                        mShareLinks = null;
                    }
                }).addOnFailureListener(e -> {
            Log.e(TAG, "buildShortDynamicLink onFailure().. e = " + e.getMessage());
            LoadingDialogManager.getInstance().dismiss();
            ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
            mShareLinks = null;

            stats("createQrFail");
        });
    }

    /**
     * create qr code
     */
    private void createQRCode(String str) {
        // 150 dp converted to pixels and truncated to an int, giving 450 px at a display density
        // of 3.0.
        int widthAndHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        // The QR code encodes the full share text, code and prompt included, not just the link.
        Bitmap bitmap = CodeUtils.createQRCode(createShareContent(str), widthAndHeight);
        mImgQRCode.setImageBitmap(bitmap);
    }

    private String createShareContent(String str) {
        String shareCode = mTvCodeValue.getText().toString();

        // The code is read from the TextView, so this relies on updateUI() having set it; with
        // code ABC123 and link L the result is "ABC123 ", then the enter_and_join text, then " L".
        return shareCode
                + " " + getResources().getString(R.string.enter_and_join)
                + " " + str;
    }

    private void share() {
        // Sharing needs both a real code and a non-empty short link; until the short-link request
        // succeeds, the button only shows the error toast.
        if (!TextUtils.equals(NO_SHARE_CODE, mTvCodeValue.getText().toString())
                && !TextUtils.isEmpty(mShareLinks)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, createShareContent(mShareLinks));
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        } else {
            ToastUtil.showBottom(mContext, R.string.went_wrong);
        }
    }


    /**
     * Each outcome of the share-code flow ends here with one group_share_pv event; for the guide
     * origin each call also sends a guide_share_click event.
     */
    private void stats(String result) {
        Map<String, String> map = new HashMap<>();
        String stas = getIntent().getStringExtra("stats");
        if ("guide".equals(stas)) {
            map.put("from", "create_guide");
            StatsManager.sendEvent(mContext, "guide_share_click");
        } else if ("group".equals(stas)) {
            map.put("from", "create_group");
        } else {
            map.put("from", stas);
        }
        map.put("result", result);
        StatsManager.sendEvent(mContext, "group_share_pv", map);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the loading dialog in case the activity ends while a request or short-link
        // task is still pending.
        LoadingDialogManager.getInstance().dismiss();
        mShareLinks = null;
    }
}
