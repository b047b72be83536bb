/*
 * Asks for location permissions before letting the user into HomeActivity. The grant button checks
 * what is already held for the running API level. If it is held, home opens; otherwise a request
 * goes out with a level-specific code. onRequestPermissionsResult dispatches on those codes. A
 * full grant opens home, and anything else shows LocationPermissionDialog or sends the user to app
 * settings. One-time flags in the "statistic.sp" store mark the first page view and first grant
 * click, and grantResult logs outcomes.
 */
package com.group.organizer.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.group.organizer.R;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.dialog.LocationPermissionDialog;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.sp.AppSp;
import com.group.organizer.utils.PermissionUtil;
import com.group.organizer.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class GrantPermissionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Held so the dialog helper gets this activity as an AppCompatActivity.
     */
    private AppCompatActivity mComActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grant_permission);
        mComActivity = this;
        initViews();

        // statistic
        Map<String, String> map = new HashMap<>();
        // The flag defaults to true and is flipped at once. Only the very first page view reports
        // "true", and every later one reports "false".
        if (AppSp.get(this, "statistic.sp", "grantPvFirst", true)) {
            AppSp.put(this, "statistic.sp", "grantPvFirst", false);
            map.put("first", "true");
        } else {
            map.put("first", "false");
        }
        StatsManager.sendEvent(this, "grant_pv", map);
    }

    private void initViews() {
        f(R.id.iv_back).setOnClickListener(this);
        f(R.id.btn_grant).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // This does not return early. The second check cannot also match, since the ids differ.
        if (viewId == R.id.iv_back) {
            finish();
        }

        if (viewId == R.id.btn_grant) {
            // statistic
            Map<String, String> map = new HashMap<>();
            // This flag is separate from the page-view flag, so the first click is tracked on its
            // own.
            if (AppSp.get(this, "statistic.sp", "permissionGrantClickFirst", true)) {
                AppSp.put(this, "statistic.sp", "permissionGrantClickFirst", false);
                map.put("first", "true");
            } else {
                map.put("first", "false");
            }
            StatsManager.sendEvent(this, "permission_grant_click", map);

            // Below M, no runtime request is needed, so home opens directly. HomeActivity is
            // started, but this screen is never finished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On R and later, background location is checked on its own after foreground. With
                // foreground held but background missing, the dialog points to settings instead of
                // making a request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_LOCATION)) {
                        if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_BACKGROUND_LOCATION)) {
                            Intent intent = new Intent(this, HomeActivity.class);
                            startActivity(intent);
                        } else {
                            LocationPermissionDialog.showDialogWithType(LocationPermissionDialog.TYPE_GO_SETTING, mComActivity);
                        }
                    } else {
                        PermissionUtil.requestPermission(this,
                                PermissionUtil.PERMISSION_LOCATION, AppConstant.LOCATION_PERMISSION_REQUEST_CODE_ANDROID_R);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The Q set is requested in one call. Its result handler needs at least three
                    // results.
                    if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_LOCATION_ANDROID_Q)) {
                        Intent intent = new Intent(this, HomeActivity.class);
                        startActivity(intent);
                    } else {
                        PermissionUtil.requestPermission(this,
                                PermissionUtil.PERMISSION_LOCATION_ANDROID_Q, AppConstant.LOCATION_PERMISSION_REQUEST_CODE_ANDROID_Q);
                    }
                } else {
                    // M through P use the base set and the base request code.
                    if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_LOCATION)) {
                        Intent intent = new Intent(this, HomeActivity.class);
                        startActivity(intent);
                    } else {
                        PermissionUtil.requestPermission(this,
                                PermissionUtil.PERMISSION_LOCATION, AppConstant.LOCATION_PERMISSION_REQUEST_CODE);
                    }
                }
            } else {
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AppConstant.LOCATION_PERMISSION_REQUEST_CODE) {
            // Fewer than two results are ignored, so nothing visible happens.
            if (grantResults.length >= 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // 所有权限允许，进入软件
                    grantResult("all");
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                } else {
                    grantResult("other");
                    // With no rationale to show, app settings open. The toast is shown either way.
                    if (!PermissionUtil.checkRationale(this, permissions)) {
                        PermissionUtil.goAppSetting(this);
                    }
                    ToastUtil.showBottom(this, R.string.open_location_permission);
                }
            }
        } else if (requestCode == AppConstant.LOCATION_PERMISSION_REQUEST_CODE_ANDROID_Q) {
            // All three must be granted. On any denial, a shown rationale leads to the "all the
            // time" dialog, and otherwise to the settings dialog.
            if (grantResults.length >= 3) {
                // API29 1.用户拒绝权限，弹框；2.用户拒绝权限，并不再提醒，弹框
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    //所有权限允许，进入软件
                    grantResult("all");
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                } else {
                    //其他权限点击禁止
                    grantResult("other");
                    boolean isWarn = PermissionUtil.checkRationale(this, permissions);
                    if (isWarn) {
                        LocationPermissionDialog.showDialogWithType(LocationPermissionDialog.TYPE_ALL_THE_TIME, mComActivity);
                    } else {
                        LocationPermissionDialog.showDialogWithType(LocationPermissionDialog.TYPE_GO_SETTING, mComActivity);
                    }
                }
            }

        } else if (requestCode == AppConstant.LOCATION_PERMISSION_REQUEST_CODE_ANDROID_R) {
            if (grantResults.length >= 2) {
                // API30 1.用户拒绝权限，弹框；2.用户拒绝权限，并不再提醒，弹框
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // Even after a foreground grant, background is checked again. "all" is logged
                    // only when it is also held, and the settings-dialog branch logs nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_BACKGROUND_LOCATION)) {
                            grantResult("all");
                            Intent intent = new Intent(this, HomeActivity.class);
                            startActivity(intent);
                        } else {
                            // no background location permission
                            LocationPermissionDialog.showDialogWithType(LocationPermissionDialog.TYPE_GO_SETTING, mComActivity);
                        }
                    }
                } else {
                    //其他权限点击禁止
                    grantResult("other");
                    // Any foreground denial logs "other" and points to settings, with no rationale
                    // check.
                    LocationPermissionDialog.showDialogWithType(LocationPermissionDialog.TYPE_GO_SETTING, mComActivity);
                }
            }
        } else if (requestCode == AppConstant.LOCATION_PERMISSION_BACKGROUND_CODE) {
            // A single result is expected. A denial only logs "other" and leaves the user on this
            // screen.
            if (grantResults.length >= 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                } else {
                    grantResult("other");
                }
            }
        }
    }

    /**
     * Every result event carries "from" = "start" along with the outcome type.
     */
    private void grantResult(String type) {
        Map<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("from", "start");
        StatsManager.sendEvent(this, "grant_result", map);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
