package com.group.organizer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.message.MessageContentMediaType;
import cn.wildfirechat.remote.GeneralCallback;
import cn.wildfirechat.remote.UploadMediaCallback;

import com.renrafen.lib.net.NetUtil;
import com.group.organizer.R;
import com.group.organizer.adapter.MemberManagementAdapter;
import com.group.organizer.bean.BeanConvert;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dialog.MemberManagementPopupWindow;
import com.group.organizer.fragment.PhotoFragment;
import com.group.organizer.manager.SpManager;
import com.group.organizer.net.NetConstant;
import com.group.organizer.utils.FileUtil;
import com.group.organizer.utils.ToastUtil;
import com.im.e2ee.E2EEChatManager;
import com.im.e2ee.bean.GroupMemberInfo;
import com.im.e2ee.callback.GetGroupMemberCallback;

import java.util.Collections;
import java.util.List;

/**
 * Edits the current group: its photo (PhotoFragment, uploaded then set on the group), its name
 * (inherited) and its members (make or unmake administrator, remove). The server decides who may
 * do what; a refusal is shown as a toast.
 */
public class GroupEditActivity extends GroupNameEditActivity {

    private static final String TAG = TAG_PREFIX + GroupEditActivity.class.getSimpleName();

    private String mGroupId;
    private PhotoFragment mPhotoFragment;
    private MemberManagementAdapter mAdapter;
    private MemberManagementPopupWindow mPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_edit);
        // An empty group id means the members are never fetched from the server.
        mGroupId = SpManager.getGroupId(this);
        initViews();
        updateGroupName();
        // initViews already shows the stored members. This fetch replaces them with the server's
        // list.
        loadGroupMembers();
    }

    @Override
    protected void initViews() {
        super.initViews();
        f(R.id.iv_back).setOnClickListener(this);

        mPhotoFragment = new PhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("className", GroupEditActivity.class.getSimpleName());
        bundle.putInt("memberType", mMyMemberType);
        mPhotoFragment.setArguments(bundle);
        mPhotoFragment.setOnPhotoCallback(this::uploadGroupPhoto);
        // State loss is allowed: if the state was already saved, this add can be lost when the
        // activity is restored.
        getSupportFragmentManager().beginTransaction().add(R.id.fl_head, mPhotoFragment).commitAllowingStateLoss();

        RecyclerView rvMembers = f(R.id.rv_members);
        rvMembers.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MemberManagementAdapter(this, DaoManager.getInstance(this).queryGroupMemberList(mGroupId),
                this::showMemberMenu);
        rvMembers.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Fetches the members from the server, stores them and shows the stored list again. A failed
     * fetch keeps the list shown.
     */
    private void loadGroupMembers() {
        if (TextUtils.isEmpty(mGroupId)) {
            return;
        }
        E2EEChatManager.getGroupMembers(mGroupId, true, new GetGroupMemberCallback() {
            @Override
            public void onSuccess(@NonNull List<GroupMemberInfo> members) {
                List<GroupMember> list = BeanConvert.convertGroupMember(GroupEditActivity.this, members, mGroupId);
                // Members are stored first and then read back, so the list shows the stored rows
                // rather than the server's raw list.
                DaoManager.getInstance(GroupEditActivity.this).insertGroupMemberList(list);
                mAdapter.updateDatas(DaoManager.getInstance(GroupEditActivity.this).queryGroupMemberList(mGroupId));
            }

            @Override
            public void onFail(int code, @NonNull String msg) {
                Log.e(TAG, "loadGroupMembers().. onFail() code = " + code + ", msg = " + msg);
            }
        });
    }

    private void showMemberMenu(View view, int itemHeight, String userId, String userName, int memberType,
                                int myMemberType) {
        // One popup is reused. Each show sets its items for this member and my role.
        if (mPopupWindow == null) {
            mPopupWindow = new MemberManagementPopupWindow(this);
        }
        mPopupWindow.setUI(memberType, myMemberType);
        // The callback is replaced on every show, so a tap acts on the member whose menu was
        // opened last.
        mPopupWindow.setOnCallback(text -> onMemberAction(text, userId));
        mPopupWindow.showAsDropDown(view);
    }

    /**
     * The popup reports the tapped item by its text.
     */
    private void onMemberAction(String text, String userId) {
        // Without a network nothing is sent to the server.
        if (!NetUtil.hasNetWork(this)) {
            ToastUtil.showBottom(this, R.string.check_net_connection);
            return;
        }
        List<String> userIds = Collections.singletonList(userId);
        // Items are matched by their shown text, so these strings must stay the ones the popup
        // displays.
        if (TextUtils.equals(text, getString(R.string.set_as_admin))) {
            E2EEChatManager.setGroupAdmin(mGroupId, true, userIds, new MemberCallback(null));
        } else if (TextUtils.equals(text, getString(R.string.remove_as_admin))) {
            E2EEChatManager.setGroupAdmin(mGroupId, false, userIds, new MemberCallback(null));
        } else if (TextUtils.equals(text, getString(R.string.delete_member))) {
            // Only a removal passes the user id. Its stored row is deleted once the server has
            // agreed.
            E2EEChatManager.deleteGroupMember(mGroupId, userIds, new MemberCallback(userId));
        }
    }

    /**
     * Reloads the members after a change. removedUserId, when set, is the member whose stored row
     * goes once the server has removed it.
     */
    private class MemberCallback implements GeneralCallback {
        private final String removedUserId;

        MemberCallback(String removedUserId) {
            this.removedUserId = removedUserId;
        }

        @Override
        public void onSuccess() {
            if (removedUserId != null) {
                DaoManager.getInstance(GroupEditActivity.this).deleteGroupMember(mGroupId, removedUserId);
            }
            // Members are fetched again, so the roles shown are the server's.
            loadGroupMembers();
        }

        @Override
        public void onFail(int errorCode) {
            Log.e(TAG, "member change onFail() errorCode = " + errorCode);
            showFailure(errorCode);
        }
    }

    /**
     * Called by PhotoFragment once the new photo is saved: uploads it, then sets its address as
     * the group's photo. The local file is deleted either way.
     */
    private void uploadGroupPhoto() {
        String headPath = mPhotoFragment.getHeadPath();
        if (TextUtils.isEmpty(headPath)) {
            return;
        }
        E2EEChatManager.uploadFile(headPath, MessageContentMediaType.PORTRAIT, new UploadMediaCallback() {
            @Override
            public void onSuccess(String url) {
                Log.d(TAG, "uploadGroupPhoto().. result = " + url);
                // The local file is no longer needed once the upload has its address.
                FileUtil.deleteFile(headPath);
                changeGroupPhoto(url);
            }

            @Override
            public void onProgress(long uploaded, long total) {
            }

            @Override
            public void onFail(int errorCode) {
                Log.e(TAG, "uploadGroupPhoto().. onFail() errorCode = " + errorCode);
                FileUtil.deleteFile(headPath);
                ToastUtil.showBottomOnUIThread(GroupEditActivity.this, R.string.went_wrong);
                // Back to the current photo, since the new one was never uploaded.
                runOnUiThread(() -> mPhotoFragment.updateUserHead());
            }
        });
    }

    private void changeGroupPhoto(String url) {
        E2EEChatManager.changeGroupPhoto(mGroupId, url, new GeneralCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "changeGroupPhoto().. onSuccess()");
            }

            @Override
            public void onFail(int errorCode) {
                Log.e(TAG, "changeGroupPhoto().. onFail() errorCode = " + errorCode);
                showFailure(errorCode);
                // Back to the photo that is still the group's.
                runOnUiThread(() -> mPhotoFragment.updateUserHead());
            }
        });
    }

    private void showFailure(int errorCode) {
        // Only a permission refusal gets its own message. Any other code is shown as a general
        // failure.
        if (errorCode == NetConstant.IMStatusCode.NO_PERMISSIONS.getValue()) {
            ToastUtil.showBottomOnUIThread(this, R.string.no_permission);
        } else {
            ToastUtil.showBottomOnUIThread(this, R.string.went_wrong);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 17 (camera) and 18 (gallery) were started by PhotoFragment through this activity.
        if (mPhotoFragment != null) {
            mPhotoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 259 (camera) and 260 (gallery) were asked for by PhotoFragment through this activity.
        if (mPhotoFragment != null) {
            mPhotoFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
