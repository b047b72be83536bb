/*
 * Drives the phone-number step of sign-in: the user picks a country code and types a number, and
 * the combined number is handed to Firebase PhoneAuthProvider for verification. A background
 * thread loads the country list, and the static MyHandler brings results back to the main thread:
 * INIT sets the saved or default country, and UPDATE applies a country picked in the bottom
 * dialog. When a verification id arrives, or one is already held while the countdown service runs,
 * next() opens AuthSmsCodeActivity with the full number, id, resend token and caller class name.
 * The verification fields, callbacks and sign-in come from AuthActivity.
 */
package com.group.organizer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.lib.net.NetUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.group.organizer.R;
import com.group.organizer.adapter.CountryCodeAdapter;
import com.group.organizer.bean.Country;
import com.group.organizer.dialog.BaseDialog;
import com.group.organizer.manager.LoadingDialogManager;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.service.CountDownService;
import com.group.organizer.sp.AppSp;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.StreamUtil;
import com.group.organizer.utils.SystemUtil;
import com.group.organizer.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AuthPhoneActivity extends AuthActivity implements View.OnClickListener {

    private static final String TAG = TAG_PREFIX + AuthPhoneActivity.class.getSimpleName();

    /**
     * Message codes handled by MyHandler: INIT after the country list has loaded, UPDATE when a
     * country is chosen in the dialog.
     */
    private static final int INIT = 33;
    private static final int UPDATE = 34;
    /**
     * Intent extra keys shared with AuthSmsCodeActivity, which reads the verification id, resend
     * token and full number back under these names.
     */
    public static final String VERIFICATION_ID = "verificationId";
    public static final String RESEND_TOKEN = "resendToken";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String PHONE_NUMBER_WITH_CODE = "phoneNumberWithCode";
    protected TextView mTvAuthPhoneTitle;
    private ImageView mImgCountryFlag;
    private ImageView mImgDropDown;
    private TextView mTvCountryCode;
    protected EditText mEtPhoneNumber;
    protected Button mBtnContinue;

    private Context mContext;

    private List<Country> mCountryList;

    private CountryCodeDialog mCountryCodeDialog;

    /**
     * Static so that the static CountryCodeDialog can post to it; it is replaced on each onCreate
     * and cleared in onDestroy.
     */
    private static MyHandler mHandler;

    /**
     * Set just before the first verification request; onCodeSent clears it on its single retry, so
     * an empty verification id is retried at most once.
     */
    protected boolean isFirstVerification;

    private String mWhereFrom;

    /**
     * Country code plus typed number, built in startPhoneNumberVerification and passed on to the
     * SMS screen by next().
     */
    protected String mPhoneNumberWithCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_phone);
        mContext = this;
        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);

        // Caller class name, forwarded once by next() and then cleared.
        mWhereFrom = getIntent().getStringExtra("className");

        // Must exist before readCountryCode runs, because the worker thread posts INIT through it.
        mHandler = new MyHandler(this);

        initViews();

        readCountryCode();

        // Subclasses that change the phone number skip the page-view event; the flag in
        // statistic.sp reports "first" as true only on the first visit.
        if (!(this instanceof ChangePhoneActivity)) {
            Map<String, String> properties = new HashMap<>();
            if (AppSp.get(this, "statistic.sp", "loginNumberPvFirst", true)) {
                AppSp.put(this, "statistic.sp", "loginNumberPvFirst", false);
                properties.put("first", "true");
            } else {
                properties.put("first", "false");
            }
            StatsManager.sendEvent(this, "login_number_pv", properties);
        }
    }

    private void readCountryCode() {
        // The single-thread executor runs one file read and parse off the main thread; shutdown()
        // still lets the submitted task finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            String countryCode = StreamUtil.readCountryCode(mContext);
            // If the file cannot be read, no INIT is sent, so mCountryList stays null and no
            // default country is applied.
            if (countryCode != null) {
                // mCountryList is written on the worker thread and read on the main thread only
                // after the INIT message has been delivered.
                mCountryList = new Gson().fromJson(countryCode, new TypeToken<List<Country>>() {
                }.getType());
                mHandler.obtainMessage(INIT).sendToTarget();
            }

        });
        executor.shutdown();
    }

    protected void initViews() {
        f(R.id.iv_back).setOnClickListener(this);
        mTvAuthPhoneTitle = f(R.id.tv_please_enter_number);
        mImgCountryFlag = f(R.id.iv_country_flag);
        mImgDropDown = f(R.id.iv_dropdown);

        mTvCountryCode = f(R.id.tv_country_code);
        mEtPhoneNumber = f(R.id.et_phone_number);
        mBtnContinue = f(R.id.btn_continue);

        // set phone number
        mEtPhoneNumber.setText(SpManager.getPhoneNumber(mContext));
        // Moves the cursor to the end of the restored number.
        Editable editableText = mEtPhoneNumber.getText();
        if (editableText != null) {
            mEtPhoneNumber.setSelection(editableText.length());
        }

        // The initial enabled state comes from the trimmed text, but the watcher below checks the
        // raw length, so a number made only of spaces still enables Continue once edited.
        if (TextUtils.isEmpty(mEtPhoneNumber.getText().toString().trim())) {
            mBtnContinue.setEnabled(false);
        } else {
            mBtnContinue.setEnabled(true);
        }

        mImgCountryFlag.setOnClickListener(this);
        mImgDropDown.setOnClickListener(this);
        mBtnContinue.setOnClickListener(this);
        mEtPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mBtnContinue.setEnabled(true);
                } else {
                    mBtnContinue.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.iv_back) {

            finish();

        } else if (id == R.id.iv_country_flag || id == R.id.iv_dropdown) {

            showCountryCodeDialog();

        } else if (id == R.id.btn_continue) {
            Map<String, String> properties = new HashMap<>();
            // The statistic flag makes "first" true only on the first Continue click ever, then
            // false.
            if (AppSp.get(this, "statistic.sp", "loginContinueClickFirst", true)) {
                AppSp.put(this, "statistic.sp", "loginContinueClickFirst", false);
                properties.put("first", "true");
            } else {
                properties.put("first", "false");
            }
            StatsManager.sendEvent(this, "login_continue_click", properties);

            startVerification();
        }
    }

    protected void startVerification() {
        // Hides the keyboard before any check, so it closes even when a toast follows.
        SystemUtil.hideInputMethod(mContext, mEtPhoneNumber);

        if (NetUtil.hasNetWork(mContext)) {
            if (!TextUtils.isEmpty(mEtPhoneNumber.getText().toString().trim())) {
                if (TextUtils.isEmpty(mVerificationId)) {
                    // 如果 服务 是跑的，则 verification code 已经给 google 发出了，也不用重复发
                    CountDownService.stopService();
                }
                // A new request is made when the countdown is not running or no id or token is
                // held; otherwise the earlier id and token are reused, so the SMS screen opens
                // without asking Firebase again.
                if (!CountDownService.isServiceRunning() || (TextUtils.isEmpty(mVerificationId) && mResendToken == null)) {
                    // 尚没有 走进 回调中，先显示 等待界面
                    LoadingDialogManager.getInstance().show(mContext);
                    // Arms the single retry in onCodeSent for this request.
                    isFirstVerification = true;
                    startPhoneNumberVerification();
                } else {
                    next(mVerificationId, mResendToken);
                }
            } else {
                ToastUtil.showBottom(mContext, R.string.phone_number_empty);
            }
        } else {
            ToastUtil.showBottom(mContext, R.string.no_network);
        }
    }

    protected void showCountryCodeDialog() {
        // The dialog is created once and fed the list at creation; if the list has not loaded
        // yet, INIT feeds it once it has.
        if (mCountryCodeDialog == null) {
            mCountryCodeDialog = new CountryCodeDialog(this, R.style.NewDialogStyle);

            mCountryCodeDialog.updateDatas(mCountryList);
        }
        mCountryCodeDialog.show();
    }

    @Override
    protected void startPhoneNumberVerification() {
        String countryCode = "";
        // The displayed code has its first and last characters stripped when it is at least two
        // characters long, e.g. "(+86)" becomes "+86"; shorter or empty text is used as it is.
        if (mTvCountryCode.getText() != null) {
            countryCode = mTvCountryCode.getText().toString().trim();

            if (!TextUtils.isEmpty(countryCode) && countryCode.length() >= 2) {
                countryCode = countryCode.substring(1, countryCode.length() - 1);
            }
        }

        // Spaces are trimmed only at the ends of the typed number; inner characters pass through
        // unchanged.
        mPhoneNumberWithCode = countryCode + mEtPhoneNumber.getText().toString().trim();
        // TIMEOUT_DURATION is read in seconds, and this activity is passed as the activity that
        // the callbacks are bound to.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mPhoneNumberWithCode, TIMEOUT_DURATION, TimeUnit.SECONDS, this, mCallbacks);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending INIT and UPDATE messages and clears the static reference, so a message
        // that arrives late cannot reach a destroyed screen.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    protected void onVerificationCompleted(PhoneAuthCredential credential) {

        // Only the typed number, without the country code, is saved for prefilling the field next
        // time.
        SpManager.setPhoneNumber(mContext, mEtPhoneNumber.getText().toString().trim());
        signInWithPhoneAuthCredential(credential);
    }

    @Override
    protected void onAuthFail() {
        ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
    }

    @Override
    protected void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
        // A non-empty id saves the number and moves on to code entry; an empty one disables
        // Continue, which the text watcher enables again on the next edit.
        if (!TextUtils.isEmpty(verificationId)) {
            SpManager.setPhoneNumber(mContext, mEtPhoneNumber.getText().toString().trim());
            next(verificationId, token);
        } else {
            // 没有 verificationId
            mBtnContinue.setEnabled(false);
            // 重复一次 请求 google
            if (isFirstVerification) {
                isFirstVerification = false;
                Handler handler = new Handler(Looper.getMainLooper());
                // Retries once on the main looper after 1000 ms with the same number and code.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPhoneNumberVerification();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Takes the id and token from onCodeSent or from the fields already held; mPhoneNumberWithCode
     * must already be built, as it is in startPhoneNumberVerification.
     */
    protected void next(String verificationId, PhoneAuthProvider.ForceResendingToken token) {

        Intent intent = new Intent(mContext, AuthSmsCodeActivity.class);
        intent.putExtra(PHONE_NUMBER_WITH_CODE, mPhoneNumberWithCode);
        intent.putExtra(VERIFICATION_ID, verificationId);
        intent.putExtra(RESEND_TOKEN, token);
        intent.putExtra("className", mWhereFrom);

        startActivity(intent);
        // Clearing the caller name means a later call to next() on this screen forwards a null
        // "className".
        mWhereFrom = null;
    }


    /**
     * Static nested dialog with no reference to the activity, so selection results go out only
     * through the static mHandler.
     */
    private static class CountryCodeDialog extends BaseDialog {

        private CountryCodeAdapter mAdapter;

        public CountryCodeDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        protected void onCreateView(Context context) {
            View inflateView = View.inflate(context, R.layout.dialog_country_code, null);
            setContentView(inflateView);

            ImageView imgDropDown = inflateView.findViewById(R.id.iv_dropdown);
            imgDropDown.setOnClickListener(this);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

            RecyclerView recyclerView = findView(inflateView, R.id.recyclerView);
            recyclerView.setLayoutManager(layoutManager);

            // Starts with an empty list, which updateDatas fills; a tap dismisses the dialog and
            // posts the chosen Country as UPDATE.
            mAdapter = new CountryCodeAdapter(context, new ArrayList<>(), country -> {
                dismiss();
                mHandler.obtainMessage(UPDATE, country).sendToTarget();
            });
            recyclerView.setAdapter(mAdapter);
        }

        /**
         * A null list, or a call made before the adapter exists, is ignored, so the dialog can be
         * fed again later by INIT.
         */
        public void updateDatas(List<Country> list) {
            if (mAdapter != null) {
                if (list != null) {
                    mAdapter.updateDatas(list);
                }
            }
        }

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.iv_dropdown) {
                dismiss();
            }
        }

        @Override
        protected void onSetWindowAttributes(Context context) {
            final Window window = getWindow();
            if (window != null) {

                window.setGravity(Gravity.BOTTOM);// 显示的位置,显示到底部
                window.setWindowAnimations(R.style.BottomAnim);
                // Sized to full width and 90% of screen height, e.g. a 2000 px tall screen gives
                // an 1800 px dialog.
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
                attributes.height = (int) (SystemUtil.getScreenHeight(context) * 0.9f);
                window.setAttributes(attributes);
            }

            setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Runs on the main looper and holds the activity weakly, so queued messages do not keep a
     * finished activity alive and are dropped once it is gone.
     */
    private static class MyHandler extends Handler {

        WeakReference<AuthPhoneActivity> weakReference;

        public MyHandler(AuthPhoneActivity activity) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AuthPhoneActivity activity = weakReference.get();
            if (activity != null) {
                int w = msg.what;
                if (w == INIT) {
                    if (activity.mCountryCodeDialog != null) {
                        activity.mCountryCodeDialog.updateDatas(activity.mCountryList);
                    }

                    // A saved choice is stored as "locale-code", e.g. "US-1", and is split on "-"
                    // into locale "US" and code "1"; with no saved choice, the device locale picks
                    // the default.
                    String countryCodeInfo = SpManager.getCountryInfo(activity);
                    if (TextUtils.isEmpty(countryCodeInfo)) {

                        if (activity.mCountryList != null && activity.mCountryList.size() > 0) {
                            Locale locale = Locale.getDefault();
                            String country = locale.getCountry();
                            initDefault(activity, activity.mCountryList, country);
                        }
                    } else {
                        String[] split = countryCodeInfo.split("-");
                        // Values with fewer than two parts are ignored, leaving the country code
                        // text as it was.
                        if (split.length >= 2) {
                            Country country = new Country();
                            country.setLocale(split[0]);
                            country.setCode(split[1]);

                            updateUI(activity, country);
                        }
                    }

                } else if (w == UPDATE) {

                    Country country = (Country) msg.obj;
                    updateUI(activity, country);
                    // Persists the pick in the same "locale-code" form that INIT parses on the
                    // next launch.
                    SpManager.setCountryInfo(activity, country.getLocale() + "-" + country.getCode());

                    StatsManager.sendEvent(activity, "guide_number_country");
                }
            }
        }

        /**
         * Compares the upper-cased device country with each entry's locale; the first match is
         * shown and saved, and if nothing matches, nothing changes.
         */
        private void initDefault(AuthPhoneActivity activity, List<Country> list, String countryCode) {
            if (list == null) {
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                Country country = list.get(i);
                String locale = country.getLocale();
                if (TextUtils.equals(countryCode.toUpperCase(Locale.ROOT), locale)) {
                    updateUI(activity, country);
                    SpManager.setCountryInfo(activity, country.getLocale() + "-" + country.getCode());
                    break;
                }
            }
        }

        private void updateUI(AuthPhoneActivity activity, Country country) {
            String locale = country.getLocale();
            // Looks for a drawable named after the lower-cased locale, e.g. "us"; getIdentifier
            // returns 0 when none exists, which selects the plain color fallback.
            int id = activity.getResources().getIdentifier(locale.toLowerCase(Locale.ROOT), "drawable", activity.getPackageName());
            Drawable drawable;
            if (id > 0) {
                drawable = ContextCompat.getDrawable(activity, id);
            } else {
                drawable = new ColorDrawable(activity.getResources().getColor(R.color.color_e6));
            }

            // Glide rounds the flag's corners with a 3dp radius converted to pixels.
            int radii = (int) activity.getResources().getDimension(R.dimen.size_3dp);
            RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(radii));
            Glide.with(activity)
                    .load(drawable)
                    .apply(requestOptions)
                    .into(activity.mImgCountryFlag);

            String countryCodeValue = activity.getResources().getString(R.string.country_code_value);
            // The code is formatted into the country_code_value string;
            // startPhoneNumberVerification later strips this text's first and last characters.
            activity.mTvCountryCode.setText(String.format(countryCodeValue, country.getCode()));
        }
    }

}
