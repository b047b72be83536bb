/*
 * Collects the signed-in user's first name, last name, optional email and optional portrait, then
 * saves them to the chat service and the local user table. onCreate builds the views, embeds a
 * PhotoFragment for the portrait and fills the fields from the stored user record. Pressing
 * continue runs a fixed chain: the portrait is uploaded first if one was picked, and its URL, or
 * an empty string, is passed to changePersonalInfo. Only after the server accepts the change is
 * the local record updated, the temporary portrait file removed and the next screen opened. The
 * continue button is enabled only while both name fields hold non-blank text.
 */
package com.group.organizer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.wildfirechat.message.MessageContentMediaType;
import cn.wildfirechat.remote.GeneralCallback;
import cn.wildfirechat.remote.UploadMediaCallback;

import com.renrafen.lib.net.NetUtil;
import com.group.organizer.R;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.User;
import com.group.organizer.fragment.PhotoFragment;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.utils.FileUtil;
import com.group.organizer.utils.StringUtil;
import com.group.organizer.utils.ToastUtil;
import com.im.e2ee.E2EEChatManager;

public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "amber-" + PersonalInfoActivity.class.getSimpleName();
    private Context mContext;
    private EditText mEtFirstName, mEtLastName, mEtEmail;
    private PhotoFragment mPhotoFragment;
    /**
     * Name of the activity that opened this screen, read from the "className" extra; onBtnContinue
     * uses it to choose the next screen.
     */
    private String mWhereFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from a protected method, so a subclass can supply its own layout with
        // the same view ids.
        setContentView(getLayoutResId());
        this.mContext = this;
        mWhereFrom = getIntent().getStringExtra("className");
        initViews();
        queryAndSetUserName();
        StatsManager.sendEvent(mContext, "guide_info_pv");
    }

    /**
     * Must run before queryAndSetUserName, which writes into the EditText fields assigned here.
     */
    protected void initViews() {
        mPhotoFragment = new PhotoFragment();
        Bundle bundle = new Bundle();
        // The fragment is told which activity hosts it through the same "className" key this
        // activity reads from its own intent.
        bundle.putString("className", PersonalInfoActivity.class.getSimpleName());
        mPhotoFragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fl_head, mPhotoFragment);
        transaction.commitAllowingStateLoss();

        Button btnContinue = f(R.id.btn_continue);
        btnContinue.setOnClickListener(this);

        TextView tvFirstName = f(R.id.tv_first_name);
        TextView tvLastName = f(R.id.tv_last_name);
        setTextView(tvFirstName);
        setTextView(tvLastName);

        mEtFirstName = f(R.id.et_first_name);
        mEtLastName = f(R.id.et_last_name);
        mEtEmail = f(R.id.et_email);
        // One watcher is shared by both name fields, so an edit to either one re-checks both and
        // updates the continue button.
        EditTextChangeListener etChangeListener = new EditTextChangeListener(
                mEtFirstName, mEtLastName, btnContinue);
        mEtFirstName.addTextChangedListener(etChangeListener);
        mEtLastName.addTextChangedListener(etChangeListener);
    }

    /**
     * Colors the label text from its first "*" to the end in red; for "First name*" (length 11)
     * the "*" is at index 10, so only the range 10 to 11 is colored.
     */
    private void setTextView(TextView tv) {
        String stringOther = tv.getText().toString();
        int color = getResources().getColor(R.color.color_red);
        int index = stringOther.indexOf("*");
        SpannableStringBuilder span = StringUtil.getSpannableStringBuilder(mContext,
                new SpannableStringBuilder(), null, stringOther, color,
                index, stringOther.length());
        tv.setText(span);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * The names are filled only when both are stored, so a record holding just one name leaves
     * both fields empty and the continue button disabled; the email is filled on its own.
     */
    private void queryAndSetUserName() {
        String account = SpManager.getUserId(mContext);
        User user = DaoManager.getInstance(mContext).queryUser(account);
        if (user != null) {
            String firstName = user.getFirstName();
            String lastName = user.getLastName();
            String email = user.getEmail();
            if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
                mEtFirstName.setText(firstName);
                // Moves the cursor to the end of the restored text instead of the start.
                mEtFirstName.setSelection(firstName.length());
                mEtLastName.setText(lastName);
                mEtLastName.setSelection(lastName.length());
            }
            if (!TextUtils.isEmpty(email)) {
                mEtEmail.setText(email);
                mEtEmail.setSelection(email.length());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_continue) {
            // Without a network connection nothing is uploaded or saved, and only a toast is
            // shown.
            if (NetUtil.hasNetWork(mContext)) {
                StatsManager.sendEvent(mContext, "guide_info_continue_click");
                this.uploadHeadFile();
            } else {
                ToastUtil.showBottom(mContext, R.string.check_net_connection);
            }
        }
    }

    /**
     * The portrait path comes from the PhotoFragment; an empty path skips the upload and saves the
     * profile with an empty photo URL.
     */
    protected void uploadHeadFile() {
        String headPath = mPhotoFragment.getHeadPath();
        if (!TextUtils.isEmpty(headPath)) {
            E2EEChatManager.uploadFile(headPath, MessageContentMediaType.PORTRAIT, new UploadMediaCallback() {
                @Override
                public void onSuccess(String s) {
                    Log.d(TAG, "uploadHeadFile().. result = " + s);
                    // The local portrait file is removed once the profile is saved, so a retry
                    // after a failed save uploads it again; a failed upload removes it here.
                    changePersonalInfo(s);
                }

                @Override
                public void onProgress(long l, long l1) {
                }

                @Override
                public void onFail(int i) {
                    Log.d(TAG, "uploadHeadFile().. fail errorCode = " + i);
                    FileUtil.deleteFile(headPath);
                    changePersonalInfo("");
                }
            });
        } else {
            this.changePersonalInfo("");
        }
    }

    /**
     * Reads the fields again at call time, so edits made while an upload was running are the ones
     * sent.
     */
    protected void changePersonalInfo(String photoUrl) {
        String firstName = mEtFirstName.getText().toString();
        String lastName = mEtLastName.getText().toString();
        // Returns silently when either name is empty; no error is shown and nothing is saved.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            return;
        }
        String email = mEtEmail.getText().toString();
        // The local record is changed only in onSuccess, after the server accepts the update; on
        // failure the local data stays as it was and a toast is shown.
        E2EEChatManager.changeUserInfo(firstName, lastName, email, photoUrl, new GeneralCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "changePersonalInfo().. onSuccess()..");
                String userId = SpManager.getUserId(mContext);
                User user = DaoManager.getInstance(mContext).queryUser(userId);
                if (user != null) {
                    user.setFirstName(firstName);
                    user.setLastName(lastName);
                    // The display name is built as first name, one space, last name, for example
                    // "Ann" and "Lee" give "Ann Lee".
                    user.setDisplayName(firstName + " " + lastName);
                    // An empty email or photo URL keeps the stored value instead of clearing it.
                    if (!TextUtils.isEmpty(email)) {
                        user.setEmail(email);
                    }
                    if (!TextUtils.isEmpty(photoUrl)) {
                        user.setPortrait(photoUrl);
                    }
                    // The changed record is written back through insertUser.
                    DaoManager.getInstance(mContext).insertUser(user);
                }
                deleteFile();
                // Opens the next screen only after the save has succeeded.
                onBtnContinue();
            }

            @Override
            public void onFail(int i) {
                Log.d(TAG, "changePersonalInfo().. errorCode = " + i);
                ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
            }
        });
    }

    /**
     * Returns to InviteCodeActivity when that screen opened this one; any other origin, including
     * none, goes to CreateJoinGroupActivity with the "stats" extra set to "guide".
     */
    protected void onBtnContinue() {
        Intent intent = null;
        if (TextUtils.equals(mWhereFrom, InviteCodeActivity.class.getSimpleName())) {
            intent = new Intent(this, InviteCodeActivity.class);
        } else {
            intent = new Intent(PersonalInfoActivity.this, CreateJoinGroupActivity.class);
            intent.putExtra("stats", "guide");
        }
        intent.putExtra("className", PersonalInfoActivity.class.getSimpleName());
        startActivity(intent);
        // Clearing the origin means a later call on this instance always goes to
        // CreateJoinGroupActivity.
        mWhereFrom = null;
    }

    /**
     * Results for intents started by the fragment arrive here and are forwarded, so the fragment
     * can handle its own camera or gallery result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPhotoFragment != null) {
            mPhotoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Permission results are forwarded to the fragment in the same way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPhotoFragment != null) {
            mPhotoFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any portrait file still on disk when the screen goes away, whether or not it was
        // uploaded.
        this.deleteFile();
    }

    /**
     * mPhotoFragment is set in initViews during onCreate, so this relies on onCreate having run
     * first.
     */
    protected void deleteFile() {
        String headPath = mPhotoFragment.getHeadPath();
        if (!TextUtils.isEmpty(headPath)) {
            FileUtil.deleteFile(headPath);
        }
    }

    protected int getLayoutResId() {
        return R.layout.activity_personal_info;
    }

    /**
     * Enables the continue button only when both name fields hold text after trimming; "  " counts
     * as empty.
     */
    private static class EditTextChangeListener implements TextWatcher {
        EditText etFirstName, etLastName;
        Button btnContinue;

        /**
         * Expects exactly three views in the order first name, last name, button; any other count
         * leaves all three fields null.
         */
        public EditTextChangeListener(View... view) {
            if (view.length == 3) {
                this.etFirstName = (EditText) view[0];
                this.etLastName = (EditText) view[1];
                this.btnContinue = (Button) view[2];
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // With fewer than three views btnContinue is null too, so this branch would throw on
            // setEnabled.
            if (etFirstName == null || etLastName == null) {
                btnContinue.setEnabled(false);
                return;
            }
            String firstName = etFirstName.getText().toString().trim();
            String lastName = etLastName.getText().toString().trim();
            if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
                btnContinue.setEnabled(true);
            } else {
                btnContinue.setEnabled(false);
            }
        }
    }
}
