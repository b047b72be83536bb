/*
 * Centered location-permission prompt with two modes chosen by setUI. TYPE_ALL_THE_TIME shows the
 * permission text, and any other value shows the go-to-settings text. The button dismisses the
 * dialog and then acts on its current label. showDialogWithType builds, configures and shows the
 * dialog in one call. An outside tap does not close it.
 */
package com.group.organizer.dialog;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.group.organizer.R;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.activity.HomeUIActivity;
import com.group.organizer.utils.PermissionUtil;

/**
 * 弹出权限设置窗口
 */
public class LocationPermissionDialog extends BaseDialog {

    /**
     * Any type other than TYPE_ALL_THE_TIME, not only TYPE_GO_SETTING, selects the settings mode
     * in setUI.
     */
    public static final int TYPE_ALL_THE_TIME = 1;
    public static final int TYPE_GO_SETTING = 2;

    private TextView mTvDialogTitle;
    private TextView mTvDialogTips;
    private TextView mTvButton;

    private AppCompatActivity mActivity;

    public LocationPermissionDialog(AppCompatActivity context, int theme) {
        super(context, theme);
        // Held as the activity for the permission request and the settings call. It is still null
        // while the super constructor runs onCreateView.
        mActivity = context;
    }

    @Override
    protected void onCreateView(Context context) {
        View view = View.inflate(context, R.layout.dialog_location_permission, null);
        mTvDialogTitle = findView(view, R.id.tv_dialog_title);
        mTvDialogTips = findView(view, R.id.tv_dialog_tips);
        mTvButton = findView(view, R.id.tv_button);

        mTvButton.setOnClickListener(this);

        setContentView(view);
    }

    /**
     * 设置ui显示
     *
     * @param type 窗口类型
     */
    public void setUI(int type) {
        if (type == TYPE_ALL_THE_TIME) {
            mTvDialogTitle.setText(R.string.location_permission_title);
            mTvDialogTips.setText(R.string.location_permission_tips);
            mTvButton.setText(R.string.ok);
        } else {
            mTvDialogTitle.setText(R.string.go_settings_title);
            mTvDialogTips.setText(R.string.go_settings_tips);
            mTvButton.setText(R.string.go_settings);
        }
    }

    @Override
    protected void onSetWindowAttributes(Context context) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // Outside taps are ignored, but the back key still cancels the dialog because
        // setCancelable is left at its default.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_button) {
            dismiss();
            // The mode is read back from the button label, which equals the go_settings string
            // only when setUI chose the settings mode.
            if (TextUtils.equals(mTvButton.getText().toString(), mActivity.getResources().getString(R.string.go_settings))) {
                PermissionUtil.goAppSetting(mActivity);
            } else {
                //普通权限
                if (mActivity instanceof HomeUIActivity) {
                    //请求后台定位权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PermissionUtil.checkPermission(mActivity, PermissionUtil.PERMISSION_LOCATION_ANDROID_Q)) {
                        // Runs only on Q and above, only when the host is HomeUIActivity, and only
                        // while the permission is not yet granted; otherwise the tap just closes
                        // the dialog.
                        PermissionUtil.requestPermission(mActivity, PermissionUtil.PERMISSION_LOCATION_ANDROID_Q,
                                AppConstant.LOCATION_PERMISSION_REQUEST_CODE_ANDROID_Q);
                    }
                }
            }
        }
    }

    /**
     * 显示定位窗口
     *
     * @param type     窗口类型
     * @param activity activity
     */
    public static void showDialogWithType(int type, AppCompatActivity activity) {
        // Each call creates a new dialog with the NewDialogStyle theme, and nothing stops two from
        // showing at once.
        LocationPermissionDialog dialog = new LocationPermissionDialog(activity, R.style.NewDialogStyle);
        dialog.setUI(type);
        dialog.show();
    }
}
