/*
 * Shows a welcome screen whose continue button opens Home, or opens the permission screen when
 * location access is missing; the back button just closes it.
 */
package com.group.organizer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.group.organizer.R;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.PermissionUtil;

/**
 * 欢迎群组 页面
 */
public class WelcomeGroupActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_group);
        // Makes the status bar transparent and adjusts its text color for this layout.
        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);
        initViews();
    }

    private void initViews() {
        f(R.id.iv_back).setOnClickListener(this);
        f(R.id.btn_continue).setOnClickListener(this);
        RelativeLayout layout = f(R.id.layout_welcome_group_title);
        // Elevation 0 removes the title bar's shadow.
        layout.setElevation(0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            // Back only closes this screen, returning to whatever started it.
            finish();
        } else if (id == R.id.btn_continue) {
            //直接跳转到应用内首页,并根据授予的权限决定是否需要跳转到授权页
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if(PermissionUtil.checkPermission(this,PermissionUtil.PERMISSION_LOCATION_ANDROID_Q)){
                        startActivity(new Intent(this, HomeActivity.class));
                    }else{
                        startActivity(new Intent(this, GrantPermissionActivity.class));
                    }
                }else {
                    if(PermissionUtil.checkPermission(this,PermissionUtil.PERMISSION_LOCATION)){
                        startActivity(new Intent(this, HomeActivity.class));
                    }else{
                        startActivity(new Intent(this, GrantPermissionActivity.class));
                    }
                }
            }else {
                startActivity(new Intent(this, HomeActivity.class));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only calls super; nothing is released here.
        super.onDestroy();
    }
}
