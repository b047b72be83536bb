/*
 * Base for the app's activities: each one registers with ActManager on create and is handed back
 * on destroy, gets short generic view lookups, a status-bar spacer helper and a helper for
 * switching fragments. getResources is overridden so that any system font scale other than 1 is
 * replaced by a default configuration.
 */
package com.group.organizer.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.group.organizer.R;
import com.group.organizer.manager.ActManager;
import com.group.organizer.utils.SystemUtil;

public class BaseActivity extends AppCompatActivity {

    protected static final String TAG_PREFIX = "amber-";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActManager.getInstance().addActivity(this);
    }

    protected void setStatusBarHeight(int viewId) {
        // The view must be a TextView; its height is set to the status bar height so that it takes
        // up that space.
        final TextView viewById = f(viewId);
        ViewGroup.LayoutParams layoutParams = viewById.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = SystemUtil.getStatusBarHeight(this);
        viewById.setLayoutParams(layoutParams);
    }

    /**
     * The return type is inferred from the assignment target, so callers need no cast; findView
     * below behaves the same way.
     */
    protected <T extends View> T f(int resId) {
        return findViewById(resId);
    }

    protected <T extends View> T findView(int resId) {
        return findViewById(resId);
    }

    /**
     * Shows bFragment in R.id.fl_container: it is added on first use and only shown afterwards,
     * and aFragment is hidden. A null or identical bFragment does nothing, and an already added
     * bFragment with a null aFragment is not shown again.
     */
    protected void switchToFragment(Fragment aFragment, Fragment bFragment) {
        if (bFragment == null) {
            return;
        }
        if (bFragment != aFragment) {
            final FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (!bFragment.isAdded()) {
                if (aFragment == null) {
                    ft.add(R.id.fl_container, bFragment).commitAllowingStateLoss();
                } else {
                    ft.hide(aFragment).add(R.id.fl_container, bFragment).commitAllowingStateLoss();
                }
            } else {
                if (aFragment != null) {
                    ft.hide(aFragment).show(bFragment).commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // On a non-default font scale, the whole configuration is reset to defaults, not only the
        // scale, and written back before the resources are returned.
        if (resources != null && resources.getConfiguration().fontScale != 1) {//非默认值
            Configuration configuration = new Configuration();
            configuration.setToDefaults();//设置默认
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActManager.getInstance().finishActivity(this);
    }
}
