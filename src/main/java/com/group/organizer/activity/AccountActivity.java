/*
 * Shows the account screen, with rows to edit account details, change the phone number and log
 * out. On creation it sends an "account_pv" stats event whose "from" value says whether
 * MineOtherFragment opened it, using the "className" extra. The change-phone row is hidden for
 * google and facebook logins. Logout opens the inner LogoutDialog, where confirming calls
 * AppManager.logout. Clicks on either dialog button send "account_logout" with the result.
 */
package com.group.organizer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.group.organizer.R;
import com.group.organizer.dialog.BaseDialog;
import com.group.organizer.fragment.MineOtherFragment;
import com.group.organizer.manager.AppManager;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.utils.CompatUtil;

import java.util.HashMap;
import java.util.Map;

public class AccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to the activity itself in onCreate, before any stats call, so the screen and the inner
     * dialog send events with the same context.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);

        mContext = this;
        // A missing extra gives null. TextUtils.equals(null, "MineOtherFragment") is false, so
        // both a missing extra and any other class name are reported as "info".
        String name = getIntent().getStringExtra("className");
        Map<String, String> map = new HashMap<>();
        if (TextUtils.equals(name, MineOtherFragment.class.getSimpleName())) {
            map.put("from", "tab");
        } else {
            map.put("from", "info");
        }
        StatsManager.sendEvent(mContext, "account_pv", map);

        initViews();
    }

    private void initViews() {
        findView(R.id.iv_back).setOnClickListener(this);
        TextView tv_title = findView(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.account));

        TextView tv_edit_account_information = findView(R.id.tv_edit_account_information);
        TextView tv_change_phone_number = findView(R.id.tv_change_phone_number);
        tv_edit_account_information.setOnClickListener(this);
        findView(R.id.tv_logout).setOnClickListener(this);

        // For "google" or "facebook" the row is set to GONE, which takes it out of the layout, and
        // gets no listener. Any other value, null included, gets the listener and its label.
        String loginType = SpManager.getLoginType(this);
        if (TextUtils.equals(loginType, "google")
                || TextUtils.equals(loginType, "facebook")) {
            tv_change_phone_number.setVisibility(View.GONE);
        } else {
            tv_change_phone_number.setOnClickListener(this);
            tv_change_phone_number.setText(getResources().getString(R.string.change_phone_number));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_edit_account_information:
                StatsManager.sendEvent(mContext, "account_edit");
                startActivity(new Intent(this, AccountEditActivity.class));
                break;
            case R.id.tv_change_phone_number:
                StatsManager.sendEvent(mContext, "account_change");
                Intent intent = new Intent(this, ChangePhoneActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_logout:
                // A new dialog is built on each tap, themed with NewDialogStyle and tied to this
                // activity's context.
                new LogoutDialog(mContext, R.style.NewDialogStyle).show();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * An inner, non-static class, so it can reach mContext and AccountActivity.this for resources.
     */
    private class LogoutDialog extends BaseDialog {
        public LogoutDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        protected void onCreateView(Context context) {
            // Reuses the generic dialog_exit layout and replaces its title, tips and button text
            // with the logout strings.
            View view = View.inflate(context, R.layout.dialog_exit, null);
            setContentView(view);

            TextView tv_exit = view.findViewById(R.id.tv_exit);
            TextView tv_cancel = view.findViewById(R.id.tv_cancel);
            tv_exit.setOnClickListener(this);
            tv_cancel.setOnClickListener(this);

            TextView tv_exit_title = view.findViewById(R.id.tv_exit_title);
            TextView tv_exit_tips = view.findViewById(R.id.tv_exit_tips);
            tv_exit_title.setText(context.getResources().getString(R.string.logout));
            tv_exit_tips.setText(context.getResources().getString(R.string.logout_tips));
            tv_exit.setText(context.getResources().getString(R.string.logout));
        }

        @Override
        protected void onSetWindowAttributes(Context context) {
            Window window = getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                View decorView = window.getDecorView();
                // Turns 20dp into whole pixels for the current screen. On a density-3.0 display
                // this is 60, so the full-width dialog sits 60px in from each side. The int cast
                // drops any fraction.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        20, AccountActivity.this.getResources().getDisplayMetrics());
                decorView.setPadding(padding, 0, padding, 0);
            }
            // Cancelling by a touch outside closes the dialog without running onClick below, so no
            // account_logout event is sent for it.
            setCanceledOnTouchOutside(true);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            Map<String, String> map = new HashMap<>();
            // The event is sent after AppManager.logout returns and before the dialog closes. A
            // click from neither button id would send the event with an empty map.
            if (id == R.id.tv_exit) {
                map.put("result", "confirm");
                AppManager.logout(mContext);
            } else if (id == R.id.tv_cancel) {
                map.put("result", "cancel");
            }
            StatsManager.sendEvent(mContext, "account_logout", map);
            dismiss();
        }
    }
}
