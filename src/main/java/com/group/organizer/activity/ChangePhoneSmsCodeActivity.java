package com.group.organizer.activity;

import android.text.TextUtils;

import com.google.firebase.auth.PhoneAuthProvider;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.User;
import com.group.organizer.manager.LoadingDialogManager;
import com.group.organizer.manager.SpManager;

/**
 * The code screen of a phone number change: the code changes the account's number, then the local user's number.
 */
public class ChangePhoneSmsCodeActivity extends AuthSmsCodeActivity {

    @Override
    protected void onSmsCodeInputComplete(String smsCode) {
        // Without a code or a verification id no credential can be built, so the loading dialog is
        // closed instead of left spinning.
        if (TextUtils.isEmpty(smsCode) || TextUtils.isEmpty(mVerificationId)) {
            LoadingDialogManager.getInstance().dismiss();
        } else {
            changePhoneNumber(PhoneAuthProvider.getCredential(mVerificationId, smsCode));
        }
    }

    /**
     * The stored user gets the number from the previous screen and is written back. With no stored
     * user there is nothing to update.
     */
    @Override
    protected void onUpdateLocalPhoneNumber() {
        User user = DaoManager.getInstance(this).queryUser(SpManager.getUserId(this));
        if (user != null) {
            user.setMobile(getIntent().getStringExtra(AuthPhoneActivity.PHONE_NUMBER_WITH_CODE));
            DaoManager.getInstance(this).insertUser(user);
        }
    }
}
