/*
 * Shows three location settings: positioning interval, positioning time and low battery mode, each
 * with its current value from SpManager. Tapping a row opens a SettingPopWindow listing the
 * options from a string array chosen by the row's SettingType. Picking a new option stores it,
 * updates the row's value text, broadcasts a matching action and logs a stats event; picking the
 * current value only closes the popup. The popup writes straight into the activity's value
 * TextViews, so it needs the activity that created it.
 */
package com.group.organizer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.group.organizer.R;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.SystemUtil;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private View mIntervalView, mTimeView, mBatteryView;
    private TextView mTvIntervalValue, mTvTimeValue, mTvBatteryValue;
    /**
     * Horizontal popup offset, set to the full screen width in onCreate.
     */
    private int mXOffset;
    /**
     * Vertical popup offset, 90% of the interval row's height; it stays 0 until the posted
     * runnable runs after layout.
     */
    private int mYOffset;
    /**
     * Holds only the most recently opened popup, the one onDestroy dismisses.
     */
    private SettingPopWindow mPopWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);
        StatsManager.sendEvent(this, "setting_pv");
        initViews();
        mXOffset = SystemUtil.getScreenWidth(this);
        // The height is read inside post because a row has no measured height during onCreate;
        // with a 100 px row this gives 90 px.
        mIntervalView.post(() -> mYOffset = (int) (mIntervalView.getHeight() * 0.9));
    }

    private void initViews() {
        f(R.id.iv_back).setOnClickListener(this);
        TextView title = f(R.id.tv_title);
        title.setText(getResources().getString(R.string.setting));
        mIntervalView = f(R.id.item_positioning_interval);
        mTimeView = f(R.id.item_positioning_time);
        mBatteryView = f(R.id.item_batter_mode);
        mIntervalView.setOnClickListener(this);
        mTimeView.setOnClickListener(this);
        mBatteryView.setOnClickListener(this);

        TextView tvTime = mTimeView.findViewById(R.id.textView);
        TextView tvMode = mBatteryView.findViewById(R.id.textView);
        tvTime.setText(getResources().getString(R.string.positioning_time));
        tvMode.setText(getResources().getString(R.string.low_battery_mode));

        mTvIntervalValue = mIntervalView.findViewById(R.id.tv_value);
        mTvTimeValue = mTimeView.findViewById(R.id.tv_value);
        mTvBatteryValue = mBatteryView.findViewById(R.id.tv_value);
        String interval = SpManager.getPositioningInterval(this);
        String time = SpManager.getPositioningTime(this);
        boolean isKeepLocation = SpManager.getKeepLocation(this);
        mTvIntervalValue.setText(interval);
        mTvTimeValue.setText(time);
        if (isKeepLocation) {
            mTvBatteryValue.setText(getResources().getString(R.string.keep_location));
        } else {
            mTvBatteryValue.setText(getResources().getString(R.string.stop_location));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.item_positioning_interval) {
            SettingPopWindow positionIntervalWindow = new SettingPopWindow(this,
                    SettingPopWindow.SettingType.POSITION_INTERVAL);
            // The negative y offset moves the popup up by mYOffset, so it overlaps the lower part
            // of the row instead of starting below it.
            positionIntervalWindow.showAsDropDown(mIntervalView, mXOffset, -mYOffset);
            mPopWindow = positionIntervalWindow;
        } else if (id == R.id.item_positioning_time) {
            SettingPopWindow positionTimeWindow = new SettingPopWindow(this,
                    SettingPopWindow.SettingType.POSITION_TIME);
            positionTimeWindow.showAsDropDown(mTimeView, mXOffset, -mYOffset);
            mPopWindow = positionTimeWindow;
        } else if (id == R.id.item_batter_mode) {
            SettingPopWindow batterModeWindow = new SettingPopWindow(this,
                    SettingPopWindow.SettingType.BATTERY_MODE);
            batterModeWindow.showAsDropDown(mBatteryView, mXOffset, -mYOffset);
            mPopWindow = batterModeWindow;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPopWindow != null) {
            mPopWindow.dismiss();
        }
    }

    /**
     * A popup listing one setting's options as tappable TextViews; a tap applies the choice
     * through SpManager and closes the popup.
     */
    static class SettingPopWindow extends PopupWindow implements View.OnClickListener {
        SettingActivity activity;
        SettingType settingType;

        /**
         * Both fields are assigned before setContentView, because the overridden setContentView
         * reads them to choose the option list and padding.
         */
        public SettingPopWindow(SettingActivity activity, SettingType type) {
            this.activity = activity;
            this.settingType = type;
            setContentView(View.inflate(activity, R.layout.dialog_setting, null));
        }

        /**
         * Builds the option list when a view is given; a null view skips all setup.
         */
        @Override
        public void setContentView(View contentView) {
            super.setContentView(contentView);
            if (contentView != null) {
                setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                setOutsideTouchable(true);
                ViewGroup container = contentView.findViewById(R.id.container);

                // Each setting type uses its own right padding, 80, 50 or 30 dp, converted to
                // pixels; 80 dp is 160 px at density 2.0. Any type other than the first two gets
                // the battery options.
                if (settingType == SettingType.POSITION_INTERVAL) {
                    int dimen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            80, activity.getResources().getDisplayMetrics());
                    createAndAddView(container, activity.getResources().getStringArray(R.array.interval), dimen);
                } else if (settingType == SettingType.POSITION_TIME) {
                    int dimen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            50, activity.getResources().getDisplayMetrics());
                    createAndAddView(container, activity.getResources().getStringArray(R.array.time), dimen);
                } else {
                    int dimen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            30, activity.getResources().getDisplayMetrics());
                    createAndAddView(container, activity.getResources().getStringArray(R.array.battery_mode), dimen);
                }
            }
        }

        /**
         * Adds one row per string, with 16 dp left and vertical padding; a null array adds
         * nothing.
         */
        private void createAndAddView(ViewGroup container, String[] datas, int paddingRight) {
            for (int i = 0; datas != null && i < datas.length; i++) {
                int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        16, activity.getResources().getDisplayMetrics());
                int paddingVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        16, activity.getResources().getDisplayMetrics());
                TextView textView = new TextView(activity);
                textView.setPadding(paddingLeft, paddingVertical, paddingRight, paddingVertical);
                textView.setText(datas[i]);
                textView.setTextColor(activity.getResources().getColor(R.color.color_333));
                textView.setTextSize(14);
                // the item index is used as the view id so onClick can tell the options apart
                textView.setId(i);
                textView.setBackgroundResource(R.drawable.ripple_base);
                textView.setOnClickListener(this);
                container.addView(textView);
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // value stays null for a non-TextView, and the isEmpty checks below then skip any
            // change.
            String value = null;
            if (v instanceof TextView) {
                value = ((TextView) v).getText().toString();
            }
            if (settingType == SettingType.POSITION_INTERVAL) {
                String text = SpManager.getPositioningInterval(activity);
                // The new value is applied only when it differs from the stored one; choosing the
                // current value just dismisses the popup.
                if (!TextUtils.isEmpty(value) && !value.equals(text)) {
                    SpManager.setPositioningInterval(activity, value);
                    activity.mTvIntervalValue.setText(value);
                    sendBroadcast(AppConstant.ACTION_POSITIONING_INTERVAL);
                    Map<String, String> map = new HashMap<>();
                    map.put("type", value);
                    StatsManager.sendEvent(activity, "setting_interval_time", map);
                }
            } else if (settingType == SettingType.POSITION_TIME) {
                String text = SpManager.getPositioningTime(activity);
                if (!TextUtils.isEmpty(value) && !value.equals(text)) {
                    SpManager.setPositioningTime(activity, value);
                    activity.mTvTimeValue.setText(value);
                    sendBroadcast(AppConstant.ACTION_POSITIONING_TIME);
                    Map<String, String> map = new HashMap<>();
                    map.put("type", value);
                    StatsManager.sendEvent(activity, "setting_positioning_time", map);
                }
            } else {
                // Battery mode goes by the option index set as view id, not by text: index 0 turns
                // keep location off and index 1 turns it on, so the battery_mode array must list
                // stop before keep.
                boolean isKeep = SpManager.getKeepLocation(activity);
                if (id == 0 && isKeep) {
                    SpManager.setKeepLocation(activity, false);
                    activity.mTvBatteryValue.setText(activity.getResources().getString(R.string.stop_location));
                    sendBroadcast(AppConstant.ACTION_IS_KEEP_LOCATION);
                    Map<String, String> map = new HashMap<>();
                    map.put("type", "stop");
                    StatsManager.sendEvent(activity, "setting_battery_mode", map);
                } else if (id == 1 && !isKeep) {
                    SpManager.setKeepLocation(activity, true);
                    activity.mTvBatteryValue.setText(activity.getResources().getString(R.string.keep_location));
                    sendBroadcast(AppConstant.ACTION_IS_KEEP_LOCATION);
                    Map<String, String> map = new HashMap<>();
                    map.put("type", "keep");
                    StatsManager.sendEvent(activity, "setting_battery_mode", map);
                }
            }
            // The popup closes after every tap, whether or not a setting changed.
            dismiss();
        }

        /**
         * Sends an implicit broadcast carrying only the action, with no extras; receivers must
         * read the new value from SpManager.
         */
        private void sendBroadcast(String action) {
            Intent intent = new Intent(action);
            activity.sendBroadcast(intent);
        }

        enum SettingType {
            POSITION_INTERVAL, POSITION_TIME, BATTERY_MODE
        }
    }

}
