/*
 * Handles the SMS-code step: it reads the verification id, resend token and full phone number that
 * AuthPhoneActivity put into the intent, and builds a Firebase credential from the typed code for
 * sign-in through AuthActivity. The resend label is driven by the countdown service: a local
 * broadcast carries the remaining time, and it shows either the countdown or a clickable "resend".
 * A resend is allowed only while the label reads "resend"; it re-requests verification with the
 * stored resend token and restarts the countdown. A failed sign-in marks the code input red and
 * shows the error text.
 */
package com.group.organizer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.group.organizer.R;
import com.group.organizer.manager.LoadingDialogManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.service.CountDownService;
import com.group.organizer.sp.AppSp;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.SystemUtil;
import com.group.organizer.view.VerificationCodeView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AuthSmsCodeActivity extends AuthActivity implements View.OnClickListener {

    private static final String TAG = TAG_PREFIX + AuthSmsCodeActivity.class.getSimpleName();

    protected TextView mTvAuthSmsCodeTitle;
    protected VerificationCodeView mCodeView;
    protected TextView mTvResend;
    protected TextView mTvCodeWrong;

    private String mPhoneNumberWithCode;

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_sms_code);
        mContext = this;
        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);

        Intent intent = getIntent();
        // The id and token are stored in AuthActivity fields, which startPhoneNumberVerification
        // and onSmsCodeInputComplete read.
        mVerificationId = intent.getStringExtra(AuthPhoneActivity.VERIFICATION_ID);
        mResendToken = intent.getParcelableExtra(AuthPhoneActivity.RESEND_TOKEN);
        mPhoneNumberWithCode = intent.getStringExtra(AuthPhoneActivity.PHONE_NUMBER_WITH_CODE);

        initViews();

        // Registered before the service check, so a countdown that is already running updates the
        // label from its next broadcast.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.group.organizer.countDownTimer");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);

        // Reopening while a countdown runs keeps the existing timer and shows its remaining time
        // at once instead of restarting it.
        if (!CountDownService.isServiceRunning()) {
            CountDownService.startService();
        } else {
            int remainTime = CountDownService.getRemainTime();
            if (remainTime > 0) {
                setRemain(remainTime);
            }
        }

        if (!(this instanceof ChangePhoneSmsCodeActivity)) {
            Map<String, String> properties = new HashMap<>();
            if (AppSp.get(this, "statistic.sp", "verifyPvFirst", true)) {
                AppSp.put(this, "statistic.sp", "verifyPvFirst", false);
                properties.put("first", "true");
            } else {
                properties.put("first", "false");
            }
            StatsManager.sendEvent(this, "verify_pv", properties);
        }
    }

    protected void initViews() {

        f(R.id.iv_back).setOnClickListener(this);
        mTvAuthSmsCodeTitle = f(R.id.tv_please_enter_number);
        mCodeView = f(R.id.verification_code_view);
        mTvResend = f(R.id.tv_resend);
        mTvCodeWrong = f(R.id.tv_code_wrong);

        mTvResend.setOnClickListener(this);

        mCodeView.setOnCodeFinishListener(new VerificationCodeView.OnVerificationCodeListener() {
            @Override
            public void onBack() {
                mCodeView.resetEtBg();
                mTvCodeWrong.setVisibility(View.GONE);
            }

            @Override
            public void onComplete(View v, String smsCode) {
                Log.d(TAG, "smsCode = ****, mVerificationId = " + mVerificationId);

                // Stops the countdown once a full code is entered, so no further broadcasts change
                // the label during sign-in.
                CountDownService.stopService();

                mCodeView.resetEtBg();
                mTvCodeWrong.setVisibility(View.GONE);

                SystemUtil.hideInputMethod(mContext, mCodeView);
                // The loading dialog shown here is dismissed in onSmsCodeInputComplete when the
                // input is invalid, and also in onDestroy.
                LoadingDialogManager.getInstance().show(mContext);
                onSmsCodeInputComplete(smsCode);
            }
        });

        mCodeView.focus();
    }

    protected void onSmsCodeInputComplete(String smsCode) {
        if (TextUtils.isEmpty(smsCode) || TextUtils.isEmpty(mVerificationId)) {
            // smsCode/mVerificationId 无效，则 关闭 等待界面
            LoadingDialogManager.getInstance().dismiss();
        } else {
            // Both the id and the code are known to be non-empty here.
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, smsCode);
            Log.d(TAG, "credential = " + credential);

            signInWithPhoneAuthCredential(credential);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // A remaining time of zero or less, or a missing extra, which defaults to 0, switches
            // the label to "resend".
            if (TextUtils.equals(intent.getAction(), "com.group.organizer.countDownTimer")) {
                int remainTime = intent.getIntExtra("remainTime", 0);
                if (remainTime > 0) {
                    setRemain(remainTime);
                } else {
                    setResent();
                }
            }
        }
    };

    /**
     * Grey text with no background marks the label as inactive; the time is formatted into
     * resend_in.
     */
    private void setRemain(int remainTime) {
        mTvResend.setTextColor(getResources().getColor(R.color.color_999));
        mTvResend.setBackground(null);
        mTvResend.setText(String.format(getResources().getString(R.string.resend_in), remainTime));
    }

    @Override
    protected void setResent() {
        mTvResend.setTextColor(getResources().getColor(R.color.color_blue));
        mTvResend.setBackgroundResource(R.drawable.ripple_base);
        mTvResend.setText(R.string.resend);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.iv_back) {

            SystemUtil.hideInputMethod(this, mCodeView);
            finish();

        } else if (id == R.id.tv_resend) {

            // The label text serves as the state: clicks during the countdown, when the text is
            // the resend_in form, do nothing.
            if (TextUtils.equals(getResources().getString(R.string.resend), mTvResend.getText().toString())) {
                mCodeView.setEmpty();
                // 清除背景色 ，避免 输入 错误 的code 之后 ，再点击 重发，背景色 仍旧是红色
                mCodeView.resetEtBg();
                // 同时 清除掉 “重发码 错误” 的提示
                mTvCodeWrong.setVisibility(View.GONE);

                // Passing mResendToken asks Firebase to resend to the same number; with an empty
                // number nothing is requested, but the countdown still restarts.
                startPhoneNumberVerification();

                CountDownService.startService();

                StatsManager.sendEvent(this, "verify_resend");
            }
        }
    }

    @Override
    protected void startPhoneNumberVerification() {
        if (!TextUtils.isEmpty(mPhoneNumberWithCode)) {
            PhoneAuthProvider.getInstance()
                    .verifyPhoneNumber(
                            mPhoneNumberWithCode,
                            TIMEOUT_DURATION,
                            TimeUnit.SECONDS, this, mCallbacks, mResendToken);

        }
    }

    @Override
    protected void onAuthFail() {
        mCodeView.setEtBgRed();
        mTvCodeWrong.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoadingDialogManager.getInstance().dismiss();
        // Must match the registration in onCreate.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }
}
