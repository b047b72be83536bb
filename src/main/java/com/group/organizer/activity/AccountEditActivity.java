/*
 * Reuses PersonalInfoActivity's profile form as an account editor, with its own layout and the
 * account title. Its onClick handles only back, which discards the pending file and closes the
 * screen, and continue, which uploads the head file when a network is present and shows a toast
 * otherwise. The onBtnContinue hook then opens HomeActivity.
 */
package com.group.organizer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrafen.lib.net.NetUtil;
import com.group.organizer.R;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.ToastUtil;

public class AccountEditActivity extends PersonalInfoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();

        findView(R.id.iv_back).setOnClickListener(this);
        TextView tv_title = findView(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.account));
    }

    /**
     * This override does not call super, so views wired to this listener in the parent are ignored
     * here, except the back and continue ids.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            deleteFile();
            finish();
        }
        if (view.getId() == R.id.btn_continue) {
            if (NetUtil.hasNetWork(this)) {
                uploadHeadFile();
            } else {
                // With no network, nothing is uploaded and the user stays on the form.
                ToastUtil.showBottom(this, R.string.check_net_connection);
            }
        }
    }

    /**
     * Override of the parent's continue hook, which starts HomeActivity without finishing this
     * screen.
     */
    @Override
    protected void onBtnContinue() {
        startActivity(new Intent(this, HomeActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        // Supplies the layout the parent inflates instead of its own.
        return R.layout.activity_account_edit;
    }

}
