/*
 * Shows the user's cover area and display name, and hosts a PhotoFragment child in the fl_head
 * container. The name comes from the local user record for the stored user id. Activity results
 * and permission results reach this fragment and are passed on to the photo child. updateUserInfo
 * lets a parent refresh both the avatar and the name.
 */
package com.group.organizer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.group.organizer.R;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.User;
import com.group.organizer.manager.SpManager;

/**
 * Mine Fragment封面内容
 */

public class MineCoverFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Left null if no activity is attached in onCreate; updateUserName then does nothing.
     */
    private Activity mActivity;
    private ImageView mImgCover;
    private TextView mUsername;
    /**
     * Found or created in initViews; null until then, which the forwarding methods check.
     */
    private PhotoFragment mPhotoFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            mActivity = getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine_cover, container, false);
        initViews(view);
        updateUserName();
        return view;
    }


    /**
     * The photo child is added on the first view creation; a later one (restored state, return
     * from the back stack) keeps the child that is already there. commitAllowingStateLoss lets the
     * add proceed even after state is saved, at the cost of it being lost if that state is restored.
     */
    private void initViews(View view) {
        mImgCover = f(view, R.id.iv_mine_cover);
        mUsername = f(view, R.id.tv_username);

        mPhotoFragment = (PhotoFragment) getChildFragmentManager().findFragmentById(R.id.fl_head);
        if (mPhotoFragment != null) return;
        mPhotoFragment = new PhotoFragment();
        Bundle bundle = new Bundle();
        // Passes this class's simple name to the child under the "className" argument.
        bundle.putString("className", MineCoverFragment.class.getSimpleName());
        mPhotoFragment.setArguments(bundle);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.fl_head, mPhotoFragment);
        transaction.commitAllowingStateLoss();
    }

    private void updateUserName() {
        if (mActivity != null) {
            String userId = SpManager.getUserId(mActivity);
            User user = DaoManager.getInstance(mActivity).queryUser(userId);
            // With no stored user, the name view keeps its layout text.
            if (user == null) return;
            String nickname = user.getDisplayName();
            // An empty display name also leaves the current text unchanged.
            if (!TextUtils.isEmpty(nickname)) {
                mUsername.setText(nickname);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only once the photo child exists.
        if (mPhotoFragment != null) {
            mPhotoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPhotoFragment != null) {
            mPhotoFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    public void updateUserInfo() {
        // Skipped when this fragment is not attached; the name update needs the views created in
        // onCreateView.
        if (isAdded()) {
            if (mPhotoFragment != null) {
                mPhotoFragment.updateUserHead();
            }
            updateUserName();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
