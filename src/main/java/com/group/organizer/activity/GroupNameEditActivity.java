/*
 * Shows the current group's name in an EditText and lets owners and managers rename it in place.
 * onCreate reads the user's member type once. initViews and updateGroupName are protected and not
 * called here, and mEtGroupName must be set by initViews before any touch, key or editor event,
 * because those handlers use it. A touch, a click or the edit icon calls startEdit. IME Done, the
 * back key or a touch outside the field then runs done followed by changeGroupName. Throughout, a
 * non-null background on the field means it is in edit mode.
 */
package com.group.organizer.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.wildfirechat.remote.GeneralCallback;

import com.renrafen.lib.net.NetUtil;
import com.group.organizer.R;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.net.NetConstant;
import com.group.organizer.utils.SystemUtil;
import com.group.organizer.utils.ToastUtil;
import com.im.e2ee.E2EEChatManager;

public class GroupNameEditActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private static final String TAG = "amber-" + GroupNameEditActivity.class.getSimpleName();

    private Context mContext;
    private ImageView mImgEditGroupName;
    private EditText mEtGroupName;
    /**
     * Last confirmed group name. It restores the field when the input is blank, the user lacks
     * rights, there is no network or the server rejects the change, and it is updated only after a
     * successful rename.
     */
    private String mGroupName;
    /**
     * Makes the touch listener start editing only on the first touch; later starts come through
     * onClick.
     */
    private boolean isFirst = true;
    /**
     * Read once in onCreate and not refreshed while the screen is open.
     */
    protected int mMyMemberType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mMyMemberType = queryMyMemberType();
    }

    /**
     * Looks up the local member row for the stored group and user. When no row is found it falls
     * back to Normal, so an unknown member is treated as a non-admin.
     */
    private int queryMyMemberType() {
        String userId = SpManager.getUserId(mContext);
        String groupId = SpManager.getGroupId(mContext);
        GroupMember groupMember = DaoManager.getInstance(mContext).queryGroupMember(groupId, userId);
        if (groupMember != null) {
            return groupMember.getType();
        }
        return GroupMember.GroupMemberType.Normal.value();
    }

    protected void initViews() {
        mImgEditGroupName = f(R.id.iv_edit_group_name);
        mEtGroupName = f(R.id.et_group_name);

        //  group name is not in edit mode by default
        mEtGroupName.setBackground(null);
        mEtGroupName.setCursorVisible(false);
        mEtGroupName.setOnEditorActionListener(this);
        // Snapshot of the text the layout holds at this point; updateGroupName refreshes it later.
        mGroupName = mEtGroupName.getText().toString().trim();

        mEtGroupName.setOnClickListener(this);
        mImgEditGroupName.setOnClickListener(this);
        mEtGroupName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the touch still reach the EditText for its own click and
                // cursor handling.
                if (mEtGroupName.getBackground() == null && isFirst) {
                    isFirst = false;
                    startEdit();
                }
                return false;
            }
        });

        // Only in GroupEditActivity do non-admins lose the edit icon and get TYPE_NULL input,
        // which blocks typing. In other subclasses the icon stays, but startEdit refuses with a
        // toast.
        if (this instanceof GroupEditActivity) {
            boolean isAdmin = mMyMemberType == GroupMember.GroupMemberType.Owner.value() ||
                    mMyMemberType == GroupMember.GroupMemberType.Manager.value();
            if (!isAdmin) {
                mImgEditGroupName.setVisibility(View.INVISIBLE);
                mEtGroupName.setInputType(InputType.TYPE_NULL);
            }
        }
    }

    /**
     * Fills the field from the local group record for the stored group id. A missing record or
     * empty name leaves the field as it was, but mGroupName is resynced from the field either way.
     */
    protected void updateGroupName() {
        String groupId = SpManager.getGroupId(this);
        Groupp groupp = DaoManager.getInstance(this).queryGroup(groupId);
        if (groupp != null) {
            String name = groupp.getName();
            if (!TextUtils.isEmpty(name)) {
                mEtGroupName.setText(name);
            }
        }
        mGroupName = mEtGroupName.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.et_group_name || id == R.id.iv_edit_group_name) {
            startEdit();
        }
    }

    private void startEdit() {
        boolean isAdmin = mMyMemberType == GroupMember.GroupMemberType.Owner.value() ||
                mMyMemberType == GroupMember.GroupMemberType.Manager.value();
        // Editing requires both an owner or manager role and the GroupEditActivity subclass.
        if (!isAdmin || !(this instanceof GroupEditActivity)) {
            ToastUtil.showBottom(mContext, R.string.no_permission);
            return;
        }

        mImgEditGroupName.setVisibility(View.GONE);
        //  edit group name
        mEtGroupName.requestFocus();
        mEtGroupName.setCursorVisible(true);
        mEtGroupName.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_et_bg_gray));
        ViewGroup.LayoutParams layoutParams = mEtGroupName.getLayoutParams();
        // Converts 280 dp to pixels for the current screen; for example, at density 3.0 this gives
        // 840 px.
        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
        mEtGroupName.setLayoutParams(layoutParams);

        mEtGroupName.setSelection(mEtGroupName.length());
        SystemUtil.showInputMethod(this, mEtGroupName);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the default Done handling in place after the edit is committed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            done();
            changeGroupName();
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Acts only in edit mode and only on ACTION_UP of a touch outside the field, so one
        // gesture commits once; the event is still passed on to the views.
        if (mEtGroupName.getBackground() != null && SystemUtil.isTouchOutOfView(mEtGroupName, ev)) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                done();
                changeGroupName();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In edit mode the back key commits and is consumed, so it does not close the screen;
            // otherwise back behaves normally.
            if (mEtGroupName.getBackground() != null) {
                done();
                changeGroupName();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The edit-mode guard makes repeated calls harmless. A blank entry is replaced with
     * mGroupName, and in GroupEditActivity a non-admin's text is also reverted. The field then
     * loses its background, cursor and keyboard, returns to wrap-content width, and the edit icon
     * reappears.
     */
    private void done() {
        if (mEtGroupName.getBackground() != null) {

            if (TextUtils.isEmpty(mEtGroupName.getText().toString().trim())) {
                mEtGroupName.setText(mGroupName);
            }

            if (this instanceof GroupEditActivity) {
                if (mMyMemberType != GroupMember.GroupMemberType.Owner.value()
                        && mMyMemberType != GroupMember.GroupMemberType.Manager.value()) {
                    if (!TextUtils.isEmpty(mGroupName)) {
                        mEtGroupName.setText(mGroupName);
                    }
                }
            }

            SystemUtil.hideInputMethod(this, mEtGroupName);
            mEtGroupName.setBackground(null);
            mEtGroupName.setCursorVisible(false);
            ViewGroup.LayoutParams layoutParams = mEtGroupName.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            mEtGroupName.setLayoutParams(layoutParams);
            mImgEditGroupName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only GroupEditActivity sends renames. Because done runs first, a blank entry has already
     * become mGroupName and is skipped by the equality check. When offline, a toast is shown and a
     * changed field is reverted to the last confirmed name.
     */
    private void changeGroupName() {
        if (this instanceof GroupEditActivity) {
            if (NetUtil.hasNetWork(mContext)) {
                if (mMyMemberType == GroupMember.GroupMemberType.Owner.value()
                        || mMyMemberType == GroupMember.GroupMemberType.Manager.value()) {
                    String newGroupName = mEtGroupName.getText().toString().trim();
                    if (!TextUtils.isEmpty(newGroupName) && !newGroupName.equals(mGroupName)) {
                        StatsManager.sendEvent(mContext, "group_name_edit");
                        changeGroupName(newGroupName);
                    }
                }
            } else {
                ToastUtil.showBottom(mContext, R.string.check_net_connection);
                if (!TextUtils.equals(mEtGroupName.getText().toString().trim(), mGroupName)
                        && !TextUtils.isEmpty(mGroupName)) {
                    mEtGroupName.setText(mGroupName);
                }
            }
        }
    }

    /**
     * The server call is asynchronous, so the field keeps showing the new text until the result
     * arrives; onSuccess only records it as confirmed.
     */
    private void changeGroupName(String groupName) {
        String groupId = SpManager.getGroupId(this);
        if (!TextUtils.isEmpty(groupName)) {
            Log.d(TAG, "changeGroupName().. groupName = " + groupName + ", groupId = " + groupId);
            E2EEChatManager.changeGroupName(groupId, groupName, new GeneralCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "changeGroupName().. onSuccess() ");
                    mGroupName = groupName;
                }

                @Override
                public void onFail(int errorCode) {
                    Log.e(TAG, "changeGroupName().. onFail() errorCode = " + errorCode);
                    // The permission error code gets its own message, and every other code shows a
                    // generic one.
                    if (errorCode == NetConstant.IMStatusCode.NO_PERMISSIONS.getValue()) {
                        ToastUtil.showBottomOnUIThread(mContext, R.string.no_permission);
                    } else {
                        ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
                    }
                    // The revert touches the view, so it is posted with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(mGroupName)) {
                                mEtGroupName.setText(mGroupName);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
