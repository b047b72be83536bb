/*
 * Runs the app's four-tab home screen, where a bottom navigation bar switches between the locator,
 * chats, group and mine fragments. onCreate builds the fragments and tab entries, then registers
 * one listener that swaps the shown fragment, recolors the status bar and sends a page-view event
 * for each selection. The field holding the shown fragment is shared between the activity and that
 * listener. Permission and activity results come back to the activity and are routed here:
 * location results log a grant outcome and either enable location in the locator fragment or send
 * the user to a dialog or settings, while camera, gallery and storage results go to the mine
 * fragment.
 */
package com.group.organizer.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.group.organizer.R;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.dialog.LocationPermissionDialog;
import com.group.organizer.fragment.ChatsFragment;
import com.group.organizer.fragment.GroupFragment;
import com.group.organizer.fragment.LocatorFragment;
import com.group.organizer.fragment.MineFragment;
import com.group.organizer.manager.ActManager;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.sp.AppSp;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.PermissionUtil;
import com.group.organizer.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sugarkawhi.bottomnavigationbar.BottomNavigationBar;
import me.sugarkawhi.bottomnavigationbar.BottomNavigationEntity;

public class HomeUIActivity extends BaseActivity {

    /**
     * Always this activity; it is the context for animations, toasts, dialogs and stats events.
     */
    protected AppCompatActivity mContext;

    protected BottomNavigationBar mBottomNavBar;
    protected List<BottomNavigationEntity> bottomNavData;

    protected LocatorFragment mLocatorFragment;
    protected ChatsFragment mChatsFragment;
    protected GroupFragment mGroupFragment;
    protected MineFragment mMineFragment;

    /**
     * Fragment currently shown, null until the first tab selection; the listener passes it as the
     * first argument of switchToFragment and then replaces it with the new fragment.
     */
    private Fragment mCurrFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActManager.getInstance().finishActivityExcept(GrantPermissionActivity.class);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mContext = this;

        // The flag defaults to true, so "app_open_first" is sent on the first launch and the
        // stored false suppresses it afterwards.
        if (AppSp.get(this, "statistic.sp", "app_open_first", true)) {
            StatsManager.sendEvent(this, "app_open_first");
            AppSp.put(this, "statistic.sp", "app_open_first", false);
        }

        mBottomNavBar = f(R.id.bottom_nav_bar);
        f(R.id.fl_container);

        mLocatorFragment = new LocatorFragment();
        mChatsFragment = new ChatsFragment();
        mGroupFragment = new GroupFragment();
        mMineFragment = new MineFragment();

        // The order of the entries sets the tab indexes. These must match the LOCATOR, CHAT, GROUP
        // and MINE constants in BottomNavItemListener.
        bottomNavData = createBottomNavData();
        mBottomNavBar.setEntities(bottomNavData);
        // One listener object serves both selection and double-click callbacks.
        BottomNavItemListener bottomNavItemListener = new BottomNavItemListener(this);
        mBottomNavBar.setBnbItemSelectListener(bottomNavItemListener);
        mBottomNavBar.setBnbItemDoubleClickListener(bottomNavItemListener);

        Intent mainIntent = getIntent();
        // With no "position" extra the locator tab (index 0) is selected; any supplied index is
        // passed to the bar unchecked.
        int startPosition = mainIntent.getIntExtra("position", 0);
        mBottomNavBar.setCurrentPosition(startPosition);
    }

    /**
     * Entry order fixes the tab indexes: 0 locator, 1 chats, 2 group, 3 mine, each with a normal
     * and a selected icon.
     */
    private List<BottomNavigationEntity> createBottomNavData() {
        List<BottomNavigationEntity> data = new ArrayList<>();
        data.add(new BottomNavigationEntity(getResources().getString(R.string.locator), R.mipmap.icon_locator_normal, R.mipmap.icon_locator_selected));
        data.add(new BottomNavigationEntity(getResources().getString(R.string.chats), R.drawable.ic_home_chat_normal, R.drawable.ic_home_chat_selected));
        data.add(new BottomNavigationEntity(getResources().getString(R.string.group), R.mipmap.icon_group_normal, R.mipmap.icon_group_selected));
        data.add(new BottomNavigationEntity(getResources().getString(R.string.mine), R.mipmap.icon_mine_normal, R.mipmap.icon_mine_selected));
        return data;
    }

    /**
     * The bar's visibility changes only when the animation ends, so during the animation it keeps
     * its old state; any value other than VISIBLE, such as GONE or INVISIBLE, plays the exit
     * animation.
     */
    public void setBottomNavBarVisibility(final int visibility) {
        if (visibility == View.VISIBLE) {
            Animation enter = AnimationUtils.loadAnimation(mContext, R.anim.anim_bottom_in);
            enter.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBottomNavBar.setVisibility(visibility);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mBottomNavBar.startAnimation(enter);
        } else {
            Animation exit = AnimationUtils.loadAnimation(mContext, R.anim.anim_bottom_out);
            exit.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBottomNavBar.setVisibility(visibility);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mBottomNavBar.startAnimation(exit);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This check runs for every key, not only back: while the locator's top and bottom views
        // are visible, any key press hides them and is consumed.
        if (mLocatorFragment.isTopAndBottomVisible()) {
            mLocatorFragment.hideTopAndBottom();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back opens the launcher home screen instead of finishing, so this activity stays in
            // its task.
            Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
            mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mHomeIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(mHomeIntent);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Foreground location request: both results must be granted; with fewer than two results
        // nothing is done or logged.
        if (requestCode == AppConstant.LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length >= 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    grantResult("all");

                    // Location is enabled in the locator fragment only after a full grant.
                    mLocatorFragment.enableMyLocation();
                } else {
                    grantResult("other");

                    // When the rationale check returns false the app settings screen is opened;
                    // the toast is shown in either case.
                    if (!PermissionUtil.checkRationale(this, permissions)) {
                        PermissionUtil.goAppSetting(this);
                    }

                    ToastUtil.showBottom(mContext, R.string.open_location_permission);
                }
            }
        } else if (requestCode == AppConstant.LOCATION_PERMISSION_REQUEST_CODE_ANDROID_Q) {
            // Request used on Android Q: all three results must be granted; otherwise the dialog
            // asks for "all the time" access when the rationale check passes and points to
            // settings when it does not.
            if (grantResults.length >= 3) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    grantResult("all");

                    mLocatorFragment.enableMyLocation();
                } else {
                    grantResult("other");

                    if (PermissionUtil.checkRationale(this, permissions)) {
                        LocationPermissionDialog.showDialogWithType(LocationPermissionDialog.TYPE_ALL_THE_TIME, mContext);
                    } else {
                        LocationPermissionDialog.showDialogWithType(LocationPermissionDialog.TYPE_GO_SETTING, mContext);
                    }
                }
            }
        } else if (requestCode == AppConstant.LOCATION_PERMISSION_REQUEST_CODE_ANDROID_R) {
            if (grantResults.length >= 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // On SDK levels below R nothing happens after both grants, not even the stats
                    // event; on R and above, background location is checked separately and, if
                    // missing, the settings dialog is shown without logging a result.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_BACKGROUND_LOCATION)) {
                            grantResult("all");

                            mLocatorFragment.enableMyLocation();
                        } else {
                            LocationPermissionDialog.showDialogWithType(LocationPermissionDialog.TYPE_GO_SETTING, mContext);
                        }
                    }
                } else {
                    grantResult("other");

                    LocationPermissionDialog.showDialogWithType(LocationPermissionDialog.TYPE_GO_SETTING, mContext);
                }
            }
        } else if (requestCode == AppConstant.LOCATION_PERMISSION_BACKGROUND_CODE) {
            // Background-location request carries a single result; only a grant enables location.
            if (grantResults.length >= 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    grantResult("all");

                    mLocatorFragment.enableMyLocation();
                } else {
                    grantResult("other");
                }
            }
        } else if (requestCode == AppConstant.CAMERA_PERMISSION_REQUEST_CODE) {
            // Camera and storage results belong to the mine fragment and are forwarded unchanged.
            mMineFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (requestCode == AppConstant.WRITE_STORAGE_PERMISSION_REQUEST_CODE) {
            mMineFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sends a "grant_result" event whose "type" is "all" or "other" and whose "from" is always
     * "halfway".
     */
    private void grantResult(String allOrOther) {
        Map<String, String> map = new HashMap<>();
        map.put("type", allOrOther);
        map.put("from", "halfway");
        StatsManager.sendEvent(this, "grant_result", map);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera and gallery results are handed to the mine fragment that started them.
        if (requestCode == AppConstant.FROM_CAMERA) {
            mMineFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == AppConstant.FROM_GALLERY) {
            mMineFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == AppConstant.FROM_TURN_ON_GPS) {
            // After returning from the GPS screen the battery-optimization dialog is shown
            // whatever the result; the event records "true" only for RESULT_OK.
            mLocatorFragment.showBatteryOptimizationDialog();

            Map<String, String> map = new HashMap<>();
            if (resultCode == RESULT_OK) {
                map.put("result", "true");
            } else {
                map.put("result", "false");
            }
            StatsManager.sendEvent(mContext, "no_gps_pv", map);
        } else if (requestCode == AppConstant.FROM_BATTERY_OPTIMIZATIONS) {
            Map<String, String> map = new HashMap<>();
            if (resultCode == RESULT_OK) {
                map.put("result", "true");
            } else {
                map.put("result", "false");
            }
            StatsManager.sendEvent(mContext, "grant_battery", map);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Called with HomeActivity, not this class, as the activity to keep.
        ActManager.getInstance().finishActivityExcept(HomeActivity.class);

        int currentPosition = mBottomNavBar.getCurrentPosition();
        // Without a "position" extra the current tab is kept; a negative current position falls
        // back to 0, so a current value of -1 and no extra select tab 0.
        int startPosition = intent.getIntExtra("position", currentPosition < 0 ? 0 : currentPosition);
        mBottomNavBar.setCurrentPosition(startPosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class BottomNavItemListener implements
            BottomNavigationBar.IBnbItemSelectListener,
            BottomNavigationBar.IBnbItemDoubleClickListener {

        /**
         * These values must match the entry order in createBottomNavData.
         */
        private static final int LOCATOR = 0;
        private static final int CHAT = 1;
        private static final int GROUP = 2;
        private static final int MINE = 3;


        /**
         * Last tab this listener accepted, starting at 0 like the default start tab; it is used to
         * put the bar back when the chats tab is refused.
         */
        private int currentPosition = 0;

        /**
         * The activity is held weakly, so selection callbacks do nothing once it has been
         * collected.
         */
        private WeakReference<HomeUIActivity> mWeakRefer;

        private BottomNavItemListener(HomeUIActivity activity) {
            mWeakRefer = new WeakReference<>(activity);
        }

        @Override
        public void onBnbItemSelect(int position) {
            final HomeUIActivity activity = mWeakRefer.get();
            if (activity == null) return;

            // A new map per selection carries the page-view parameters.
            Map<String, String> pvMap = new HashMap<>();

            switch (position) {
                case LOCATOR:
                    activity.switchToFragment(activity.mCurrFragment, activity.mLocatorFragment);
                    activity.mCurrFragment = activity.mLocatorFragment;
                    // Only the locator tab uses the color_black_alpha33 status-bar color and
                    // passes false to setStatusTextColor; the other tabs use a transparent color
                    // and true.
                    CompatUtil.compat(activity, activity.getResources().getColor(R.color.color_black_alpha33));
                    CompatUtil.setStatusTextColor(false, activity);

                    // First-visit flag: the first locator selection logs first=true and stores
                    // false, so every later selection logs first=false.
                    if (AppSp.get(activity, "statistic.sp", "locatorPvFirst", true)) {
                        AppSp.put(activity, "statistic.sp", "locatorPvFirst", false);
                        pvMap.put("first", "true");
                    } else {
                        pvMap.put("first", "false");
                    }
                    StatsManager.sendEvent(activity, "locator_pv", pvMap);

                    break;
                case CHAT:
                    // "unread" is true when the chats entry's badge count is above 0; the event is
                    // sent before the group check, so it is logged even when the tab is refused.
                    pvMap.put("unread", bottomNavData.get(CHAT).getBadgeNum() > 0 ? "true" : "false");
                    StatsManager.sendEvent(activity, "chats_pv", pvMap);

                    String userId = SpManager.getUserId(activity);
                    // The chats fragment is shown only if the stored user has at least one group;
                    // a null or empty list leaves the shown fragment unchanged.
                    List<Groupp> grouppList = DaoManager.getInstance(activity).queryGroupList(userId);
                    if (grouppList != null && grouppList.size() > 0) {
                        activity.switchToFragment(activity.mCurrFragment, activity.mChatsFragment);
                        activity.mCurrFragment = activity.mChatsFragment;
                        CompatUtil.compat(activity, Color.TRANSPARENT);
                        CompatUtil.setStatusTextColor(true, activity);
                    } else {
                        // no group yet: stay on the previously selected tab
                        activity.jumpCreateGroup();
                        position = currentPosition;
                        // Moves the bar back to the previous tab, e.g. from chats (1) back to
                        // group (2), and also resets position so that currentPosition below keeps
                        // the old value.
                        mBottomNavBar.setCurrentPosition(position);
                    }

                    break;
                case GROUP:
                    activity.switchToFragment(activity.mCurrFragment, activity.mGroupFragment);
                    activity.mCurrFragment = activity.mGroupFragment;
                    CompatUtil.compat(activity, Color.TRANSPARENT);
                    CompatUtil.setStatusTextColor(true, activity);

                    // Same first-visit pattern as the locator tab, with its own "groupPvFirst"
                    // key.
                    if (AppSp.get(activity, "statistic.sp", "groupPvFirst", true)) {
                        AppSp.put(activity, "statistic.sp", "groupPvFirst", false);
                        pvMap.put("first", "true");
                    } else {
                        pvMap.put("first", "false");
                    }
                    StatsManager.sendEvent(activity, "group_pv", pvMap);

                    break;
                case MINE:
                    activity.switchToFragment(activity.mCurrFragment, activity.mMineFragment);
                    activity.mCurrFragment = activity.mMineFragment;
                    CompatUtil.compat(activity, Color.TRANSPARENT);
                    CompatUtil.setStatusTextColor(true, activity);

                    // Same first-visit pattern, keyed by "minePvFirst".
                    if (AppSp.get(activity, "statistic.sp", "minePvFirst", true)) {
                        AppSp.put(activity, "statistic.sp", "minePvFirst", false);
                        pvMap.put("first", "true");
                    } else {
                        pvMap.put("first", "false");
                    }
                    StatsManager.sendEvent(activity, "mine_pv", pvMap);

                    break;
            }
            // Stored even for an index that matches no case, since the switch has no default
            // branch.
            currentPosition = position;
        }

        @Override
        public void onBnbItemDoubleClick(int position) {
        }
    }

    /**
     * Called when the chats tab is selected with no group; its body here is empty, so in that case
     * only the bar reset takes effect.
     */
    public void jumpCreateGroup() {
    }
}
