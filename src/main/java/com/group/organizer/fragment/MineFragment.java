/*
 * Holds the cover fragment and the other fragment, both declared in its layout, and looks them up
 * after inflation. Camera and gallery activity results, and camera and storage permission results,
 * are routed to the cover fragment. When its view is destroyed while the host activity is still
 * alive, it removes both children.
 */
package com.group.organizer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.group.organizer.R;
import com.group.organizer.activity.HomeActivity;
import com.group.organizer.constant.AppConstant;

/**
 * Mine Fragment 容器
 */

public class MineFragment extends BaseFragment {

    private MineCoverFragment mCoverFragment;
    private MineOtherFragment mOtherFragment;
    /**
     * Set only when the host is a HomeActivity.
     */
    private HomeActivity mHostActivity;

    public HomeActivity getHostActivity() {
        return this.mHostActivity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof HomeActivity) {
            mHostActivity = (HomeActivity) activity;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        // Fragments declared in the layout are attached during inflation, so the lookups succeed
        // right after inflate.
        mCoverFragment = (MineCoverFragment) getChildFragmentManager().findFragmentById(R.id.fragment_mine_cover);
        mOtherFragment = (MineOtherFragment) getChildFragmentManager().findFragmentById(R.id.fragment_other);
        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only these two request codes are forwarded, both to the cover fragment; any other code
        // stops here.
        if (requestCode == AppConstant.CAMERA_PERMISSION_REQUEST_CODE) {
            mCoverFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (requestCode == AppConstant.WRITE_STORAGE_PERMISSION_REQUEST_CODE) {
            mCoverFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The same routing applies to results: camera and gallery go to the cover, and other codes
        // are dropped.
        if (requestCode == AppConstant.FROM_CAMERA) {
            mCoverFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == AppConstant.FROM_GALLERY) {
            mCoverFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A no-op unless attached and the cover fragment has been found.
     */
    public void updateUserInfo() {
        if (isAdded()) {
            if (mCoverFragment != null) {
                mCoverFragment.updateUserInfo();
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The children are removed so that a recreated view inflates fresh ones;
        // commitAllowingStateLoss lets this run after state is saved.
        if (!mHostActivity.isDestroyed()) {
            getChildFragmentManager().beginTransaction().remove(mCoverFragment).commitAllowingStateLoss();
            getChildFragmentManager().beginTransaction().remove(mOtherFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
