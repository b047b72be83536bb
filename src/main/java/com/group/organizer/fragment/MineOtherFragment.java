/*
 * Shows a menu with Pro, settings, account and about rows. Each row is an included item layout
 * whose left icon and text are filled in here. A tap opens the matching activity, and the Pro row
 * picks its target from AuthUtils.isVip(). The Pro row's label and colour are refreshed each time
 * the fragment becomes visible, so they follow changes in membership.
 */
package com.group.organizer.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.group.organizer.R;
import com.group.organizer.activity.AboutActivity;
import com.group.organizer.activity.AccountActivity;
import com.group.organizer.activity.GoProActivity;
import com.group.organizer.activity.ProMembershipActivity;
import com.group.organizer.activity.SettingActivity;
import com.group.organizer.utils.AuthUtils;

/**
 * Mine其他内容
 */

public class MineOtherFragment extends BaseFragment implements View.OnClickListener {

    private FragmentActivity mHomeActivity;
    /**
     * Kept as a field so onFragmentShow can relabel and recolour the Pro row after creation.
     */
    private TextView tvPro;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Intent context is this fragment's own host activity: a child restored with its
        // parent MineFragment is created before the parent has looked its host up.
        mHomeActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other, container, false);
        initViews(view);
        return view;
    }


    private void initViews(View view) {
        // Each row reuses the ids iv_left and tv_left, so those ids are looked up inside each row
        // view, not the root.
        View pro_view = f(view, R.id.item_pro);
        View setting_view = f(view, R.id.item_setting);
        View account_view = f(view, R.id.item_account);
        View about_view = f(view, R.id.item_about);

        /*改变左边Icon*/
        ImageView pro_view_iv_left = f(pro_view, R.id.iv_left);
        ImageView account_view_iv_left = f(account_view, R.id.iv_left);
        ImageView about_view_iv_left = f(about_view, R.id.iv_left);

        // The settings row keeps the icon and text from its layout.
        pro_view_iv_left.setImageResource(R.drawable.icon_gopro);
        account_view_iv_left.setImageResource(R.mipmap.icon_account);
        about_view_iv_left.setImageResource(R.mipmap.icon_about);

        /*改变左边Text*/
        tvPro = f(pro_view, R.id.tv_left);
        TextView account_view_tv_left = f(account_view, R.id.tv_left);
        TextView about_view_tv_left = f(about_view, R.id.tv_left);

        account_view_tv_left.setText(getResources().getString(R.string.account));
        about_view_tv_left.setText(getResources().getString(R.string.about));

        pro_view.setOnClickListener(this);
        setting_view.setOnClickListener(this);
        account_view.setOnClickListener(this);
        about_view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_pro) {
            // Members go to the membership screen and others to the upgrade screen; both intents
            // carry "from" = "tab".
            if (AuthUtils.isVip()) {
                //pro
                Intent intent = new Intent(mHomeActivity, ProMembershipActivity.class);
                intent.putExtra("from", "tab");
                startActivity(intent);
            } else {
                //go pro
                Intent intent = new Intent(mHomeActivity, GoProActivity.class);
                intent.putExtra("from", "tab");
                startActivity(intent);
            }
        } else if (v.getId() == R.id.item_setting) {
            startActivity(new Intent(mHomeActivity, SettingActivity.class));
        } else if (v.getId() == R.id.item_account) {
            Intent intent = new Intent(mHomeActivity, AccountActivity.class);
            // Passes this class's simple name under "className" to the account screen.
            intent.putExtra("className", MineOtherFragment.class.getSimpleName());
            startActivity(intent);
        } else if (v.getId() == R.id.item_about) {
            startActivity(new Intent(mHomeActivity, AboutActivity.class));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart handles becoming visible after being started, and onHiddenChanged handles show
        // and hide transactions; together they refresh the Pro row whenever it is shown.
        if (!isHidden()) onFragmentShow();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("onHiddenChanged", "" + hidden);
        if (!hidden) onFragmentShow();
    }

    private void onFragmentShow() {
        // Null before initViews has run, so an early call is ignored.
        if (tvPro != null) {
            if (AuthUtils.isVip()) {
                tvPro.setText(R.string.pro_membership);
                // Members see the membership label in dark grey; others see the upgrade label in
                // orange.
                tvPro.setTextColor(Color.parseColor("#333333"));
            } else {
                tvPro.setText(R.string.upgrade_to_pro);
                tvPro.setTextColor(Color.parseColor("#FF9900"));
            }
        }
    }
}
