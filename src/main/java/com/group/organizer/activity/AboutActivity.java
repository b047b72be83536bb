/*
 * Shows the app's about screen, with the version name from BuildConfig, a version line that shows
 * the build time in a toast when tapped, and underlined privacy policy and terms links. Each link
 * opens in an outside app through a view intent, and the back icon closes the screen.
 */
package com.group.organizer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.group.organizer.BuildConfig;
import com.group.organizer.R;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.ToastUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);

        initViews();
    }

    private void initViews() {
        findView(R.id.iv_back).setOnClickListener(this);
        TextView tv_title = findView(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.about));
        findView(R.id.iv_app).setOnClickListener(this);
        TextView tv_app_version = findView(R.id.tv_app_version);
        tv_app_version.setOnClickListener(this);
        // The app_version string is a format pattern, and VERSION_NAME fills its placeholder, so
        // the line reads with "1.0.11" in it.
        tv_app_version.setText(String.format(getResources().getString(R.string.app_version), BuildConfig.VERSION_NAME));

        TextView tv_privacy_policy = findView(R.id.tv_privacy_policy);
        TextView tv_terms_of_service = findView(R.id.tv_terms_of_service);
        tv_privacy_policy.setOnClickListener(this);
        tv_terms_of_service.setOnClickListener(this);
        // Setting the underline flag on each view's paint makes the two plain text views look like
        // links without any span markup.
        tv_privacy_policy.getPaint().setUnderlineText(true);
        tv_terms_of_service.getPaint().setUnderlineText(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_app:
                break;
            case R.id.tv_app_version:
                // Tapping the version text shows BuildConfig.BUILD_TIME in a toast at the bottom
                // of the screen.
                ToastUtil.showBottom(this, "Build time: " +BuildConfig.BUILD_TIME);
                break;
            case R.id.tv_privacy_policy:
                //Privacy Policy
                toBrowser(getResources().getString(R.string.privacy_url));
                break;
            case R.id.tv_terms_of_service:
                //Terms of service
                toBrowser(getResources().getString(R.string.terms_of_use_url));
                break;
        }
    }

    /**
     * An implicit ACTION_VIEW intent with an http(s) URI lets the system pick a browser. If no
     * installed app can handle the URI, startActivity throws ActivityNotFoundException.
     */
    private void toBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
