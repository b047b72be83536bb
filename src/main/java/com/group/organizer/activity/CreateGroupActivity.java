/*
 * Lets the user name a new group and create it, then hands off to the invite screen. The pencil
 * icon's visibility doubles as the edit-mode flag: it is GONE while the name is being edited and
 * VISIBLE otherwise. clickBack reads that flag, so the back arrow, the hardware back key, the
 * keyboard's Done key and a tap elsewhere all leave edit mode first, and only a later back
 * finishes the screen. A create tap checks the network and sends stats events. It then shows the
 * shared loading dialog and calls createGroup. That reads the local group list and starts the
 * asynchronous group creation, whose callbacks dismiss the dialog and, on success, store the new
 * id, broadcast a list refresh and open InviteActivity.
 */
package com.group.organizer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrafen.lib.net.NetUtil;
import com.group.organizer.R;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.manager.LoadingDialogManager;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.SystemUtil;
import com.group.organizer.utils.ToastUtil;
import com.im.e2ee.E2EEChatManager;
import com.im.e2ee.callback.CreateGroupCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateGroupActivity extends BaseActivity implements View.OnClickListener,
        View.OnFocusChangeListener, TextView.OnEditorActionListener {
    private static final String TAG = TAG_PREFIX + CreateGroupActivity.class.getSimpleName();

    private Context mContext;
    /**
     * Caller name from the "className" extra; it is only passed on to InviteActivity.
     */
    private String mWhere;
    private EditText mEtGroupName;
    /**
     * GONE means the name is being edited. onFocusChange hides it, and clickBack shows it again.
     */
    private ImageView mImgEditGroupName;
    /**
     * Snapshot of the field's text as first laid out. clickBack puts it back if the user leaves
     * edit mode with an empty field.
     */
    private String mGroupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);
        mContext = this;
        mWhere = getIntent().getStringExtra("className");
        initViews();
    }

    private void initViews() {
        f(R.id.iv_back).setOnClickListener(this);
        f(R.id.btn_create_group).setOnClickListener(this);

        TextView tvTitle = f(R.id.tv_title);
        tvTitle.setText(R.string.create_a_group);

        mEtGroupName = f(R.id.et_group_name);
        mEtGroupName.setOnFocusChangeListener(this);
        mEtGroupName.setOnEditorActionListener(this);
        mImgEditGroupName = f(R.id.iv_edit_group_name);

        mGroupName = mEtGroupName.getText().toString().trim();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus is handled. Losing focus does not restore the icon; only clickBack
        // does.
        if (hasFocus) {
            mImgEditGroupName.setVisibility(View.GONE);
            mEtGroupName.setCursorVisible(true);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done ends editing through clickBack. Returning false leaves the action unconsumed, so
        // the platform's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            clickBack();
        }
        return false;
    }

    /**
     * A finger lift outside the field while editing ends the edit; on the back arrow its click
     * ends it instead. The event is always passed on to super, so the tap still reaches whatever
     * view was touched.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // A GONE icon limits this to edit mode. Leaving out the back arrow matters: otherwise
            // the lift would end editing, and the arrow's click would then find edit mode over and
            // finish the screen.
            if (mImgEditGroupName.getVisibility() == View.GONE && SystemUtil.isTouchOutOfView(mEtGroupName, ev)
                    && SystemUtil.isTouchOutOfView(f(R.id.iv_back), ev)) {
                clickBack();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed, so a first press only ends editing and a second press finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clickBack() {
        // Both conditions are needed. If focus is gone while the icon is still hidden, back
        // finishes instead of tidying up.
        if (mEtGroupName.isFocused() && mImgEditGroupName.getVisibility() == View.GONE) {
            String groupName = mEtGroupName.getText().toString().trim();
            // Because of trim, whitespace also counts as empty. For example, clearing "Team" and
            // pressing Done puts the snapshot text back.
            if (TextUtils.isEmpty(groupName)) {
                mEtGroupName.setText(mGroupName);
            }
            SystemUtil.hideInputMethod(this, mEtGroupName);
            mEtGroupName.setCursorVisible(false);
            mEtGroupName.clearFocus();
            // Showing the icon is what makes the next back press or outside tap treat the screen
            // as not editing.
            mImgEditGroupName.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                clickBack();
                break;
            case R.id.btn_create_group:
                // Offline, only a toast is shown. An empty name is silently ignored, with no
                // dialog and no events.
                if (NetUtil.hasNetWork(mContext)) {
                    // 1.创建群名
                    String groupName = mEtGroupName.getText().toString().trim();
                    if (!TextUtils.isEmpty(groupName)) {
                        // The "stats" extra names where the flow began. It may be null and is then
                        // logged as a null "from".
                        String statsWhere = getIntent().getStringExtra("stats");
                        if ("guide".equals(statsWhere)) {
                            StatsManager.sendEvent(mContext, "guide_groupname_click");
                        }
                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", statsWhere);
                        StatsManager.sendEvent(mContext, "group_create_click", map);
                        // The dialog is shown before the asynchronous call. Each callback and
                        // onDestroy dismisses it.
                        LoadingDialogManager.getInstance().show(mContext);
                        createGroup(groupName);
                    }
                } else {
                    ToastUtil.showBottom(mContext, R.string.check_net_connection);
                }
                break;
        }
    }

    private void createGroup(String groupName) {
        // This repeats the caller's check, so a direct call with an empty name does nothing.
        if (!TextUtils.isEmpty(groupName)) {
            // 0.获取本地群列表
            String userId = SpManager.getUserId(mContext);
            // The list is read before creation and captured by the callback. Its size therefore
            // excludes the new group.
            List groupList = DaoManager.getInstance(mContext).queryGroupList(userId);

            // 2.创建群组
            E2EEChatManager.createGroup(groupName, "",
                    new CreateGroupCallback() {
                        @Override
                        public void onSuccess(String groupId) {
                            Log.d(TAG, "createGroup().. groupId = " + groupId);
                            LoadingDialogManager.getInstance().dismiss();
                            // Success with an empty id only dismisses the dialog, and the screen
                            // stays open.
                            if (!TextUtils.isEmpty(groupId)) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("from", "create");
                                // 创建群成功后，本地群列表缓存应当更新
                                map.put("count", "" + (groupList.size() + 1));
                                StatsManager.sendEvent(mContext, "group_info", map);
                                // The new group becomes the stored current group before list
                                // listeners are told to reload.
                                SpManager.setGroupId(mContext, groupId);
                                sendBroadcast(new Intent("com.group.organizer.updateGroupList"));
                                Intent intent = new Intent(mContext, InviteActivity.class);
                                // Origin and stats extras are forwarded so the invite screen
                                // reports the same source.
                                intent.putExtra("className", mWhere);
                                intent.putExtra("groupId", groupId);
                                intent.putExtra("stats", getIntent().getStringExtra("stats"));
                                startActivity(intent);
                                // Finishing here keeps back from the invite screen from returning
                                // to this form.
                                finish();
                            }
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            Log.e(TAG, "createGroup().. code = " + code + ", msg = " + msg);
                            LoadingDialogManager.getInstance().dismiss();
                            // Failure keeps the form open with the typed name, so the user can tap
                            // create again.
                            ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This keeps the shared dialog from outliving the screen if it closes while creation is
        // pending.
        LoadingDialogManager.getInstance().dismiss();
    }
}
