/*
 * Offers the choice to create a group or join one, then routes to the matching screen. The
 * "className" extra (mWhere) controls both the close icon and where back leads. From GroupFragment
 * or HomeActivity, back just finishes. From anywhere else, doNext sends a signed-in user forward
 * to HomeActivity or GrantPermissionActivity, depending on held location permission. Each choice
 * logs a stats event keyed by the "stats" extra and forwards both extras to the next screen. A
 * page-view event is sent on every onCreate.
 */
package com.group.organizer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.group.organizer.R;
import com.group.organizer.fragment.GroupFragment;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.PermissionUtil;

import java.util.HashMap;

public class CreateJoinGroupActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = TAG_PREFIX + CreateJoinGroupActivity.class.getSimpleName();
    private Context mContext;
    /**
     * Caller name from the "className" extra. It may be null, and null counts as "any other
     * caller".
     */
    private String mWhere;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_join_group);
        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);
        mContext = this;
        mWhere = getIntent().getStringExtra("className");
        initViews();
        statsWhereFrom();
    }

    private void initViews() {
        ImageView ivClose = f(R.id.iv_close);
        ivClose.setOnClickListener(this);
        f(R.id.cl_create_group).setOnClickListener(this);
        f(R.id.cv_join_group).setOnClickListener(this);
        // The icon shows only for GroupFragment callers. INVISIBLE keeps its layout space.
        // HomeActivity callers get no icon, but the back key still finishes for them.
        if (TextUtils.equals(mWhere, GroupFragment.class.getSimpleName())) {
            ivClose.setVisibility(View.VISIBLE);
        } else {
            ivClose.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The "from" value may be null if the extra is absent. It is put into the map unchanged.
     */
    private void statsWhereFrom() {
        String statsWhere = getIntent().getStringExtra("stats");
        HashMap<String, String> map = new HashMap<>();
        map.put("from", statsWhere);
        StatsManager.sendEvent(mContext, "group_add_pv", map);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so the platform never finishes this screen by itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clickBack() {
        // For every other caller, null included, back moves forward through doNext and this screen
        // is not finished.
        if (TextUtils.equals(mWhere, GroupFragment.class.getSimpleName())
                || TextUtils.equals(mWhere, HomeActivity.class.getSimpleName())) {
            finish();
        } else {
            doNext();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                clickBack();
                break;
            case R.id.cl_create_group:
                String statsWhere = getIntent().getStringExtra("stats");
                HashMap<String, String> map = new HashMap<>();
                map.put("from", statsWhere);
                StatsManager.sendEvent(mContext, "group_create_click", map);

                // A "guide" origin sends this event in addition to the generic one above.
                if ("guide".equals(statsWhere)) {
                    StatsManager.sendEvent(mContext, "guide_fromgroup_create_click");
                }

                // This screen is not finished, so it stays beneath the create screen.
                Intent intent = new Intent(mContext, CreateGroupActivity.class);
                intent.putExtra("className", mWhere);
                intent.putExtra("stats", getIntent().getStringExtra("stats"));
                startActivity(intent);
                break;
            case R.id.cv_join_group:
                String statsWhere2 = getIntent().getStringExtra("stats");
                HashMap<String, String> map2 = new HashMap<>();
                map2.put("from", statsWhere2);
                StatsManager.sendEvent(mContext, "group_add_join_click", map2);

                // As with create, a guide origin adds its own event next to the generic join
                // event.
                if ("guide".equals(statsWhere2)) {
                    StatsManager.sendEvent(mContext, "guide_fromgroup_join_click");
                }

                // The join path forwards the same two extras as the create path.
                Intent intent2 = new Intent(mContext, InviteCodeActivity.class);
                intent2.putExtra("className", mWhere);
                intent2.putExtra("stats", getIntent().getStringExtra("stats"));
                startActivity(intent2);
                break;
        }
    }

    /**
     * Chooses the next screen from the stored user id and the API level. It starts that screen but
     * never finishes this one.
     */
    private void doNext() {
        // 仅在已有 userId 时进入主页或权限页
        String userId = SpManager.getUserId(mContext);
        // With no stored user id nothing happens, and the back key leaves the user on this screen.
        if (!TextUtils.isEmpty(userId)) {
            // Below M, permissions are granted at install, so home opens directly. Q and later
            // check the Q permission set, while M through P check the base set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // API 30 and later also take this branch, so only the Q set is checked here.
                    if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_LOCATION_ANDROID_Q)) {
                        Intent intent_drawer = new Intent(this, HomeActivity.class);
                        startActivity(intent_drawer);
                    } else {
                        Intent intent = new Intent(this, GrantPermissionActivity.class);
                        startActivity(intent);
                    }
                } else {
                    if (PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_LOCATION)) {
                        Intent intent_drawer = new Intent(this, HomeActivity.class);
                        startActivity(intent_drawer);
                    } else {
                        Intent intent = new Intent(this, GrantPermissionActivity.class);
                        startActivity(intent);
                    }
                }
            } else {
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
