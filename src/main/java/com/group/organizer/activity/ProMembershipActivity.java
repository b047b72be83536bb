/*
 * Shows the pro membership screen with a back arrow and title, and logs one page view tagged with
 * the "from" value of the opening intent.
 */
package com.group.organizer.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.group.organizer.R;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.utils.CompatUtil;

import java.util.HashMap;

public class ProMembershipActivity extends BaseActivity {

    private AppCompatActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_membership);
        // Makes the status bar transparent and switches its text color so the layout can draw
        // behind it.
        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);
        mActivity = this;
        initViews();
        // HashMap accepts null values, so a missing "from" extra is sent in the event as null.
        String where = getIntent().getStringExtra("from");
        HashMap<String, String> map = new HashMap<>();
        map.put("from", where);
        StatsManager.sendEvent(mActivity, "pro_bought_pv", map);
    }

    private void initViews() {
        f(R.id.iv_back).setOnClickListener(v -> finish());
        ((TextView) f(R.id.tv_title)).setText(getString(R.string.pro_membership));
    }
}
