/*
 * Popup with two actions on a group member: an admin toggle and delete. The constructor inflates
 * the layout through the overridden setContentView, which also sizes the popup and binds the two
 * buttons. setUI then shows or hides the admin action from the two roles. A tap reports the tapped
 * label to the callback and dismisses the popup.
 */
package com.group.organizer.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.group.organizer.R;
import com.group.organizer.dao.bean.GroupMember;

public class MemberManagementPopupWindow extends PopupWindow implements View.OnClickListener {

    private TextView mTvAsAdmin;
    private TextView mTvDelete;

    private AppCompatActivity mActivity;

    private OnPopupWindowCallback mOnCallback;

    public MemberManagementPopupWindow(AppCompatActivity activity) {
        super();
        mActivity = activity;
        View contentView = View.inflate(activity, R.layout.dialog_group_member_management, null);
        setContentView(contentView);
    }

    @Override
    public void setContentView(View contentView) {
        // Binding happens here, so any later setContentView call rebinds the fields to the new
        // view.
        super.setContentView(contentView);
        if (contentView != null) {
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setOutsideTouchable(true);
            mTvAsAdmin = contentView.findViewById(R.id.tv_as_admin);
            mTvDelete = contentView.findViewById(R.id.tv_delete_member);

            mTvAsAdmin.setOnClickListener(this);
            mTvDelete.setOnClickListener(this);

        }
    }

    /**
     * 根据用户身份，设置不同的显示ui。
     *
     * @param targetRole：目标角色
     * @param currentUserRole: 当前用户角色
     */
    public void setUI(int targetRole, int currentUserRole) {
        // An owner sees the admin action, labelled by the target's role. A non-owner sees
        // remove-as-admin for a Manager target and nothing for a Normal one. Any other target role
        // leaves visibility and text unchanged, for example an owner viewing another owner.
        if (currentUserRole == GroupMember.GroupMemberType.Owner.value()) {
            mTvAsAdmin.setVisibility(View.VISIBLE);
            if (targetRole == GroupMember.GroupMemberType.Manager.value()) {
                mTvAsAdmin.setText(R.string.remove_as_admin);
            } else if (targetRole == GroupMember.GroupMemberType.Normal.value()) {
                mTvAsAdmin.setText(R.string.set_as_admin);
            }
        } else if (targetRole == GroupMember.GroupMemberType.Manager.value()) {
            mTvAsAdmin.setVisibility(View.VISIBLE);
            mTvAsAdmin.setText(R.string.remove_as_admin);
        } else if (targetRole == GroupMember.GroupMemberType.Normal.value()) {
            mTvAsAdmin.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (mOnCallback != null) {
            if (id == R.id.tv_as_admin) {
                // The label itself is the result, so the receiver tells set from remove by
                // comparing text; any id other than tv_as_admin reports the delete label.
                mOnCallback.onCallback(mTvAsAdmin.getText().toString());
            } else {
                mOnCallback.onCallback(mTvDelete.getText().toString());
            }
        }
        dismiss();
    }


    public void setOnCallback(OnPopupWindowCallback callback) {
        mOnCallback = callback;
    }

    public interface OnPopupWindowCallback {

        void onCallback(String text);
    }
}
