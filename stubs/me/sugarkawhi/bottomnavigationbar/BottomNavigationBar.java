// Stand-in for the me.sugarkawhi bottom navigation bar library's BottomNavigationBar (the library is not served).
package me.sugarkawhi.bottomnavigationbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of equally wide tabs, each an icon with a label and a badge. Selecting a tab (a tap or
 * setCurrentPosition) tells the select listener, but only when the selection changes; a second tap
 * on the same tab within 300 ms tells the double click listener instead. Nothing is selected
 * (position -1) until then.
 */
public class BottomNavigationBar extends LinearLayout {
    private static final int COLOR_NORMAL = 0xff8e8e93;
    private static final int COLOR_SELECTED = 0xff007aff;
    private static final int COLOR_BADGE = 0xffff3b30;
    private static final long DOUBLE_CLICK_MILLIS = 300;

    private final List<BottomNavigationEntity> mEntities = new ArrayList<>();
    private final List<ImageView> mIcons = new ArrayList<>();
    private final List<TextView> mLabels = new ArrayList<>();
    private final List<TextView> mBadges = new ArrayList<>();
    private int mCurrentPosition = -1;
    private IBnbItemSelectListener mSelectListener;
    private IBnbItemDoubleClickListener mDoubleClickListener;
    private int mLastClickPosition = -1;
    private long mLastClickTime;

    public BottomNavigationBar(Context context) {
        this(context, null);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    /** Replaces the tabs; nothing is selected afterwards. */
    public void setEntities(List<BottomNavigationEntity> entities) {
        for (BottomNavigationEntity entity : mEntities) {
            entity.mBar = null;
        }
        mEntities.clear();
        mIcons.clear();
        mLabels.clear();
        mBadges.clear();
        removeAllViews();
        mCurrentPosition = -1;
        mLastClickPosition = -1;
        for (int i = 0; i < entities.size(); i++) {
            BottomNavigationEntity entity = entities.get(i);
            entity.mBar = this;
            mEntities.add(entity);
            addView(makeItem(entity, i), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        refresh();
    }

    public void setBnbItemSelectListener(IBnbItemSelectListener listener) {
        mSelectListener = listener;
    }

    public void setBnbItemDoubleClickListener(IBnbItemDoubleClickListener listener) {
        mDoubleClickListener = listener;
    }

    /** -1 while nothing is selected. */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /** Positions outside the tabs, and the current one, are ignored. */
    public void setCurrentPosition(int position) {
        if (position < 0 || position >= mEntities.size() || position == mCurrentPosition) {
            return;
        }
        mCurrentPosition = position;
        refresh();
        if (mSelectListener != null) {
            mSelectListener.onBnbItemSelect(position);
        }
    }

    private View makeItem(BottomNavigationEntity entity, final int position) {
        Context context = getContext();
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER);
        int padding = dp(6);
        item.setPadding(0, padding, 0, padding);

        FrameLayout iconFrame = new FrameLayout(context);
        ImageView icon = new ImageView(context);
        iconFrame.addView(icon, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        TextView badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(16));
        badge.setPadding(dp(4), 0, dp(4), 0);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setColor(COLOR_BADGE);
        badgeBackground.setCornerRadius(dp(8));
        badge.setBackground(badgeBackground);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.END);
        iconFrame.addView(badge, badgeParams);
        item.addView(iconFrame, new LayoutParams(dp(40), dp(28)));

        TextView label = new TextView(context);
        label.setText(entity.mText);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setGravity(Gravity.CENTER);
        item.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(position);
            }
        });
        mIcons.add(icon);
        mLabels.add(label);
        mBadges.add(badge);
        return item;
    }

    private void onItemClick(int position) {
        long now = SystemClock.uptimeMillis();
        if (position == mLastClickPosition && now - mLastClickTime <= DOUBLE_CLICK_MILLIS) {
            mLastClickPosition = -1;
            if (mDoubleClickListener != null) {
                mDoubleClickListener.onBnbItemDoubleClick(position);
            }
            return;
        }
        mLastClickPosition = position;
        mLastClickTime = now;
        setCurrentPosition(position);
    }

    /** Shows the selection and the badges as they are now. */
    void refresh() {
        for (int i = 0; i < mEntities.size(); i++) {
            BottomNavigationEntity entity = mEntities.get(i);
            boolean selected = i == mCurrentPosition;
            mIcons.get(i).setImageResource(selected ? entity.mSelectedRes : entity.mNormalRes);
            mLabels.get(i).setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
            int badgeNum = entity.getBadgeNum();
            TextView badge = mBadges.get(i);
            badge.setVisibility(badgeNum > 0 ? VISIBLE : GONE);
            badge.setText(badgeNum > 99 ? "99+" : String.valueOf(badgeNum));
        }
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface IBnbItemSelectListener {
        void onBnbItemSelect(int position);
    }

    public interface IBnbItemDoubleClickListener {
        void onBnbItemDoubleClick(int position);
    }
}
