/*
 * A map screen built on LocatorMapFragment: a group header, a tips banner, an add-members card,
 * map-type and locate buttons, and a detail pair for one member (a top bar and a bottom panel).
 * Tapping a cluster item fills the pair with that person's data and the base class shows it; the
 * back button, the action buttons or dragging the bottom panel down hide it again. Group and
 * member data come from DaoManager and SpManager on an RxJava IO thread, and the results are
 * applied to views on the main thread. Whether both panels are VISIBLE is the only shown/hidden
 * state. The heights measured in initViews and the 130 dp offset from onCreate set every slide and
 * drag distance, so onCreate and initViews must run before any animation.
 */
package com.group.organizer.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.customview.widget.ViewDragHelper;

import com.renrafen.lib.net.NetUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.GoogleMap;
import com.group.organizer.R;
import com.group.organizer.activity.GoProActivity;
import com.group.organizer.activity.GroupListActivity;
import com.group.organizer.activity.HistoryTrackActivity;
import com.group.organizer.activity.HomeActivity;
import com.group.organizer.activity.InviteActivity;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.map.DragViewGroup;
import com.group.organizer.map.Person;
import com.group.organizer.net.monitor.NetWorkState;
import com.group.organizer.sp.AppSp;
import com.group.organizer.utils.AuthUtils;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.DateUtil;
import com.luck.picture.lib.tools.SPUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocatorFragment extends LocatorMapFragment implements View.OnClickListener {
    /**
     * Log tag; with a simple name of "LocatorFragment" it reads "amber-LocatorFragment".
     */
    private static final String TAG = "amber-" + LocatorFragment.class.getSimpleName();
    private TextView mTvImportantTips;
    private CardView mLayoutAddMembers;

    private ImageView mImgCall;
    private ImageView ivPro;
    private TextView mTvUserNameTop;
    private TextView mTvLastUpdateTimeTop;
    private RelativeLayout mLayoutTitleMinor;
    /**
     * Measured height of the top bar in pixels, set once in initViews; the top bar slides up by
     * this much to hide, and drag tracking scales against it.
     */
    private int mLayoutTitleMinorHeight;

    private ConstraintLayout mLayoutGroupName;
    private ImageView mImgGroupHead;
    private TextView mTvGroupName;
    private ImageView mImgArrow;

    private ImageView mImgMapSwitch;
    /**
     * Tag values kept on the map-switch view; clickMapSwitch reads the tag to choose the next map
     * type.
     */
    private static final String MAP_STANDARD = "standard";
    private static final String MAP_SATELLITE = "satellite";
    /**
     * Distance in pixels the map-switch and locate buttons move up while the panels are shown;
     * their translationY runs between 0 (hidden) and minus this value (shown).
     */
    private float mImgMapSwitchEndY;
    private ImageView mImgLocationButton;

    private ImageView mImgUserHeadBottom;
    private TextView mTvBattery;
    private TextView mTvUserNameBottom;
    private TextView mTvLastLocationBottom;
    private TextView mTvLastUpdateTimeBottom;
    private LinearLayout mLayoutBottom;
    /**
     * Measured height of the bottom panel in pixels; it slides down by this much to hide.
     */
    private int mLayoutBottomHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Other methods call HomeActivity methods on mHostActivity (getUserGroups,
        // jumpCreateGroup, setBottomNavBarVisibility), so it is assigned here only when the host
        // is a HomeActivity.
        if (getActivity() instanceof HomeActivity) {
            mHostActivity = (HomeActivity) getActivity();
        }
        // 130 dp in pixels for this screen's density, e.g. 390 px at density 3.0; worked out once
        // because drag and show/hide animations both read it.
        mImgMapSwitchEndY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_locator, container, false);
        // Views must be bound first, because the update calls below write to them straight away or
        // from their main-thread callbacks.
        initViews(contentView);

        updateSelectedGroup();
        // Passing true asks the host to load the user's groups; what the flag changes is defined
        // in HomeActivity.
        mHostActivity.getUserGroups(true);

        checkImportantTips();

        // Hooks the drag callback onto the bottom panel's parent, which has to be a DragViewGroup,
        // or the cast inside throws.
        doDragOut();

        // The base map setup runs after this layout is inflated; its return value is dropped and
        // contentView is what the fragment shows.
        super.onCreateView(inflater, container, savedInstanceState);
        return contentView;
    }

    /**
     * Binds every view, sets click listeners, restyles the two shared action rows and measures the
     * two panels. The panels' heights must be known before showTopAndBottom or any drag uses them.
     */
    private void initViews(View contentView) {
        mTvImportantTips = f(contentView, R.id.tv_important_tips);

        mLayoutAddMembers = f(contentView, R.id.layout_add_members);
        mLayoutAddMembers.setOnClickListener(this);
        f(contentView, R.id.iv_close).setOnClickListener(this);
        f(contentView, R.id.tv_add_members).setOnClickListener(this);

        ivPro = f(contentView, R.id.iv_gopro);
        ivPro.setOnClickListener(this);

        mLayoutGroupName = f(contentView, R.id.rl_group_name);
        mImgGroupHead = f(contentView, R.id.iv_group_head);
        mTvGroupName = f(contentView, R.id.tv_group_name);
        mImgArrow = f(contentView, R.id.iv_arrow);
        mImgMapSwitch = f(contentView, R.id.iv_map_switch);
        mImgMapSwitch.setTag(MAP_STANDARD);
        mImgLocationButton = f(contentView, R.id.iv_location_button);
        mLayoutGroupName.setOnClickListener(this);
        mImgMapSwitch.setOnClickListener(this);
        mImgLocationButton.setOnClickListener(this);

        mLayoutTitleMinor = f(contentView, R.id.layout_locator_title_minor);
        f(mLayoutTitleMinor, R.id.iv_back).setOnClickListener(this);
        mImgCall = f(mLayoutTitleMinor, R.id.iv_call);
        mImgCall.setOnClickListener(this);
        // Calling is only offered for accounts that logged in with type "mobile"; INVISIBLE keeps
        // the icon's space so the title layout does not shift.
        if (TextUtils.equals(SpManager.getLoginType(mHostActivity), "mobile")) {
            mImgCall.setVisibility(View.VISIBLE);
        } else {
            mImgCall.setVisibility(View.INVISIBLE);
        }
        mTvUserNameTop = f(mLayoutTitleMinor, R.id.tv_user_name);
        mTvLastUpdateTimeTop = f(mLayoutTitleMinor, R.id.tv_last_update_time);
        // The text from the layout is used as the format template, and its placeholder is filled
        // with the "no value" string until a person is selected.
        mTvLastUpdateTimeTop.setText(String.format(mTvLastUpdateTimeTop.getText().toString(), getResources().getString(R.string.no_value)));

        ConstraintLayout constraintLayout = f(contentView, R.id.constraintLayout);
        mImgUserHeadBottom = f(constraintLayout, R.id.iv_user_head);
        mTvBattery = f(constraintLayout, R.id.tv_battery);
        mTvUserNameBottom = f(constraintLayout, R.id.tv_user_name);
        mTvLastLocationBottom = f(constraintLayout, R.id.tv_last_location);
        mTvLastUpdateTimeBottom = f(constraintLayout, R.id.tv_last_update_time);
        mTvLastLocationBottom.setText(String.format(mTvLastLocationBottom.getText().toString(), getResources().getString(R.string.no_value)));
        mTvLastUpdateTimeBottom.setText(String.format(mTvLastUpdateTimeBottom.getText().toString(), getResources().getString(R.string.no_value)));

        mLayoutBottom = f(contentView, R.id.layout_locator_bottom);
        // Both action rows reuse one child layout with ids imageView and textView, so each row is
        // given its own background, colour and, for the history row, icon and label here.
        RelativeLayout layout = f(contentView, R.id.layout_navigate_there);
        layout.setBackgroundResource(R.drawable.ripple_sky_blue_5r);
        layout.setOnClickListener(this);
        TextView textView = f(layout, R.id.textView);
        textView.setTextColor(getResources().getColor(R.color.color_blue_dark));

        layout = f(contentView, R.id.layout_location_history);
        ImageView imageView = f(layout, R.id.imageView);
        textView = f(layout, R.id.textView);
        imageView.setImageResource(R.mipmap.icon_location_history);
        textView.setText(getResources().getString(R.string.location_history));
        textView.setTextColor(getResources().getColor(R.color.color_orange_dark));
        layout.setBackgroundResource(R.drawable.ripple_orange_5r);
        layout.setOnClickListener(this);

        // The sizes are measured up front, before layout, so the slide distances are known before
        // the first show or hide: the screen's width (the panels match their parent) and any
        // height (they wrap their content).
        int widthSpec = View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mLayoutTitleMinor.measure(widthSpec, heightSpec);
        mLayoutTitleMinorHeight = mLayoutTitleMinor.getMeasuredHeight();
        mLayoutBottom.measure(widthSpec, heightSpec);
        mLayoutBottomHeight = mLayoutBottom.getMeasuredHeight();
    }


    /**
     * Finds the group to show and draws its name and avatar. A stored group id is looked up
     * directly. With no stored id, the user's groups are sorted by name ignoring case and the
     * first is chosen and saved, e.g. "beta" and "Alpha" give "Alpha". When no group is found the
     * error path clears the name and shows the default avatar. Returns at once if the fragment is
     * not attached.
     */
    public void updateGroupInfo() {
        if (!isAdded()) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<Groupp>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Groupp> e) throws Exception {
                Groupp selectedGroup = null;
                String groupId = SpManager.getGroupId(mHostActivity);
                if (!TextUtils.isEmpty(groupId)) {
                    // 当前有群组
                    selectedGroup = DaoManager.getInstance(mHostActivity).queryGroup(groupId);
                } else {
                    String userId = SpManager.getUserId(mHostActivity);
                    List<Groupp> groupList = DaoManager.getInstance(mHostActivity).queryGroupList(userId);
                    if (groupList != null && groupList.size() > 0) {
                        Collections.sort(groupList, new Comparator<Groupp>() {
                            @Override
                            public int compare(Groupp o1, Groupp o2) {
                                return o1.getName().compareToIgnoreCase(o2.getName());
                            }
                        });
                        selectedGroup = groupList.get(0);
                        SpManager.setGroupId(mHostActivity, selectedGroup.getTarget());
                    }
                }
                if (selectedGroup != null) {
                    e.onNext(selectedGroup);
                } else {
                    e.onError(new Exception());
                }


                // Runs after the emit or the error, so the locate button is refreshed for
                // whichever group ended up stored, including one picked just above.
                updateLocationButton();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Groupp>() {
            @Override
            public void accept(Groupp group) throws Throwable {
                mTvGroupName.setText(group.getName());
                String portrait = group.getPortrait();
                if (!TextUtils.isEmpty(portrait)) {
                    // The avatar is cropped to a circle and set only when the bitmap is ready; an
                    // empty portrait URL goes straight to the default image.
                    Glide.with(LocatorFragment.this).asBitmap().load(portrait)
                            .error(R.mipmap.icon_group_head_default)
                            .circleCrop()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    mImgGroupHead.setImageBitmap(resource);
                                }
                            });
                } else {
                    mImgGroupHead.setImageResource(R.mipmap.icon_group_head_default);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                mTvGroupName.setText("");
                mImgGroupHead.setImageResource(R.mipmap.icon_group_head_default);
            }
        }).isDisposed();
        // Set right away, without waiting for the async lookup, so the arrow points down whenever
        // the group header is refreshed.
        mImgArrow.setImageResource(R.mipmap.icon_arrow_down);
    }


    /**
     * Shows the add-members card only while the user is the sole member of the current group and
     * has not dismissed it. The dismissal flag is kept per user and group under
     * "addMembersTips_<userId>_<groupId>" in "locator.sp" and defaults to true, so a new group
     * shows the card again. With an empty user id or group id the card is hidden at once.
     */
    public void updateAddMembersTips(final boolean addDelay) {
        if (!isAdded()) {
            return;
        }

        String userId = SpManager.getUserId(mHostActivity);
        String groupId = SpManager.getGroupId(mHostActivity);
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(groupId)) {
            mLayoutAddMembers.setVisibility(View.GONE);
            return;
        }

        String key = "addMembersTips_" + userId + "_" + groupId;
        boolean canShowTips = AppSp.get(mHostActivity, "locator.sp", key, true);
        if (!canShowTips) {
            mLayoutAddMembers.setVisibility(View.GONE);
            return;
        }

        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> e) throws Exception {
                // Member-list outcomes: null emits nothing and leaves the card as it is; one
                // member who is the current user shows it; one other member emits nothing; two or
                // more hide it; an empty list is checked again or hidden, depending on addDelay.
                List<GroupMember> memberList = DaoManager.getInstance(mHostActivity).queryGroupMemberList(groupId);
                if (memberList != null) {
                    if (memberList.size() == 1) {
                        GroupMember first = memberList.get(0);
                        String userId = SpManager.getUserId(mHostActivity);
                        if (TextUtils.equals(first.getUserId(), userId)) {
                            e.onNext(true);
                        }
                    } else if (memberList.size() > 1) {
                        e.onNext(false);
                    } else {
                        // 延迟再检测一次
                        if (addDelay) {
                            // An empty list may mean the members are not stored yet, so one more
                            // check runs on the main thread after 10000 ms (10 s) with addDelay
                            // false. That second pass hides the card if the list is still empty,
                            // so the retry happens only once.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateAddMembersTips(false);
                                }
                            }, 10000);
                        } else {
                            e.onNext(false);
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean result) throws Throwable {
                if (result == false) {
                    mLayoutAddMembers.setVisibility(View.GONE);
                } else {
                    mLayoutAddMembers.setVisibility(View.VISIBLE);
                }
            }
        }).isDisposed();
    }

    /**
     * Refreshes everything tied to the stored group id: header, add-members card (allowing one
     * delayed recheck) and the base class's cluster markers.
     */
    public void updateSelectedGroup() {
        updateGroupInfo();
        updateAddMembersTips(true);
        flushGroupCluster(true);
    }

    /**
     * Shows the locate button only when the current group has at least one member returned by
     * queryShareMemberList with true. A null or empty list goes down the error path and hides the
     * button.
     */
    public void updateLocationButton() {
        if (!isAdded()) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Integer> e) throws Exception {
                String groupId = SpManager.getGroupId(mHostActivity);
                List<GroupMember> showLocationMembers = DaoManager.getInstance(mHostActivity).queryShareMemberList(groupId, true);
                if (showLocationMembers != null && showLocationMembers.size() > 0) {
                    e.onNext(showLocationMembers.size());
                } else {
                    e.onError(new NullPointerException());
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Throwable {
                if (integer > 0) {
                    mImgLocationButton.setVisibility(View.VISIBLE);
                } else {
                    mImgLocationButton.setVisibility(View.GONE);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                mImgLocationButton.setVisibility(View.GONE);
            }
        }).isDisposed();
    }

    /**
     * Drives the tips banner. With no network it shows the no-network text. With WIFI or GPRS it
     * shows "resolving location" only when the group has sharing members and none of them has an
     * update time yet. For example, three sharing members all with null update times show the
     * text; one member with a time, or no sharing members, hides the banner.
     */
    public void updateImportantTips(NetWorkState networkState) {
        if (!isAdded()) {
            return;
        }
        switch (networkState) {
            case NONE:
                mTvImportantTips.setVisibility(View.VISIBLE);
                mTvImportantTips.setText(R.string.no_network);
                break;
            case WIFI:
            case GPRS:
                // 检查组员地址数据是否都是null
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@NonNull ObservableEmitter<Boolean> e) throws Exception {
                        String groupId = SpManager.getGroupId(mHostActivity);
                        List<GroupMember> groupMembers = DaoManager.getInstance(mHostActivity).queryShareMemberList(groupId, true);
                        if (groupMembers != null && groupMembers.size() > 0) {
                            boolean result = true;
                            for (int i = 0; i < groupMembers.size(); i++) {
                                GroupMember member = groupMembers.get(i);
                                // A null member entry is skipped, so it does not count as a member
                                // with a known location.
                                if (member != null && member.getUpdateTime() != null) {
                                    result = false;
                                    break;
                                }
                            }
                            e.onNext(result);
                        } else {
                            e.onNext(false);
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) throws Throwable {
                        if (result) {
                            mTvImportantTips.setVisibility(View.VISIBLE);
                            mTvImportantTips.setText(R.string.resolving_location);
                        } else {
                            mTvImportantTips.setVisibility(View.GONE);
                        }
                    }
                }).isDisposed();
                break;
        }
    }


    /**
     * Only online or offline matters here, so any connection is passed as WIFI;
     * updateImportantTips treats WIFI and GPRS the same.
     */
    @Override
    public void checkImportantTips() {
        // 检查网络问题
        boolean hasNetWork = NetUtil.hasNetWork(mHostActivity);
        if (hasNetWork) {
            updateImportantTips(NetWorkState.WIFI);
        } else {
            updateImportantTips(NetWorkState.NONE);
        }
    }

    /**
     * Links dragging the bottom panel to the rest of the screen. While it moves, the top bar and
     * the two map buttons move in proportion. On release the callback records whether the panel is
     * past half its height, and once dragging stops in that state the panels are hidden without an
     * animation.
     */
    private void doDragOut() {
        DragViewGroup dragViewGroup = (DragViewGroup) mLayoutBottom.getParent();
        dragViewGroup.setOnCallback(new DragViewGroup.OnCallback() {
            // True once a release has left the panel's top at least half its height down; cleared
            // when a new drag starts, so only the latest release counts.
            private boolean isHalfOfDragView;

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // Each view moves in proportion so that dragging the panel its full height moves
                // it its own full distance. For example, a 600 px panel, a 100 px top bar and dy
                // 60 give topScale 0.1667, and the top bar moves up 10 px.
                int dragViewHeight = changedView.getMeasuredHeight();
                float topScale = mLayoutTitleMinorHeight * 1.0f / dragViewHeight;
                float y = mLayoutTitleMinor.getTranslationY() - topScale * dy;
                mLayoutTitleMinor.setTranslationY(y);

                // Same scaling for the buttons, but in the drag direction, back toward translation
                // 0: with a 390 px offset and a 600 px panel the scale is 0.65, so dy 100 moves
                // them down 65 px.
                float mapSwitchScale = mImgMapSwitchEndY * 1.0f / dragViewHeight;
                float mapSwitchY = mImgMapSwitch.getTranslationY() + mapSwitchScale * dy;
                mImgMapSwitch.setTranslationY(mapSwitchY);

                float locationButtonY = mImgLocationButton.getTranslationY() + mapSwitchScale * dy;
                mImgLocationButton.setTranslationY(locationButtonY);
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // Example: a 400 px panel released with top 150 is under the 200 px mark and
                // counts as kept open; with top 250 it counts as dismissed, and the group header
                // starts a 1000 ms fade-in.
                if (releasedChild.getTop() < releasedChild.getMeasuredHeight() / 2) {
                    isHalfOfDragView = false;
                } else {
                    isHalfOfDragView = true;
                    startAlphaAnim(mLayoutGroupName, 0f, 1f, 1000);
                }
            }

            @Override
            public void onViewDragStateChanged(int state) {
                switch (state) {
                    case ViewDragHelper.STATE_IDLE:
                        // The hide waits until the drag helper is idle, so the panels are not
                        // removed while the panel is still settling.
                        if (isHalfOfDragView) {
                            doHideTopAndBottom();
                            stopCircleWave();
                            resetVar();
                        }
                        break;
                    case ViewDragHelper.STATE_DRAGGING:
                        isHalfOfDragView = false;
                        break;
                }
            }
        });
    }

    /**
     * Queries the local database on the calling thread and reports whether the stored user has at
     * least one group.
     */
    private boolean hasGroup() {
        String userId = SpManager.getUserId(mHostActivity);
        List<Groupp> groupList = DaoManager.getInstance(mHostActivity).queryGroupList(userId);
        return groupList != null && groupList.size() > 0;
    }

    /**
     * Hides the card and saves false under the same per-user, per-group key that
     * updateAddMembersTips reads, so the card stays gone for that pair.
     */
    private void onAddMembersClick() {
        mLayoutAddMembers.setVisibility(View.GONE);
        String key = "addMembersTips_" + SpManager.getUserId(mHostActivity) + "_" + SpManager.getGroupId(mHostActivity);
        AppSp.put(mHostActivity, "locator.sp", key, false);
    }

    @Override
    public void onClick(View view) {
        // One listener serves every clickable view here; the branch is picked by view id.
        int i = view.getId();
        if (i == R.id.iv_close) {
            onAddMembersClick();
        } else if (i == R.id.layout_add_members || i == R.id.tv_add_members) {
            String groupId = SpManager.getGroupId(mHostActivity);
            Intent intent = new Intent(mHostActivity, InviteActivity.class);
            intent.putExtra("className", LocatorFragment.class.getSimpleName());
            intent.putExtra("groupId", groupId);
            intent.putExtra("stats", "tips");
            startActivity(intent);

            // Opening the invite screen also counts as dismissing the card, so it does not come
            // back for this group.
            onAddMembersClick();
        } else if (i == R.id.rl_group_name) {
            if (hasGroup()) {
                Intent intent = new Intent(mHostActivity, GroupListActivity.class);
                intent.putExtra("className", LocatorFragment.class.getSimpleName());
                // The shared-element transition name is read from the header's tag, so that tag
                // must be non-null here or toString throws.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(mHostActivity, mLayoutGroupName, mLayoutGroupName.getTag().toString());
                mHostActivity.startActivity(intent, options.toBundle());
            } else {
                // With no group at all, the header leads to group creation rather than the group
                // list.
                mHostActivity.jumpCreateGroup();
            }
        } else if (i == R.id.iv_map_switch) {
            clickMapSwitch(view);
        } else if (i == R.id.iv_location_button) {
            onLocationButtonClick();
        } else if (i == R.id.iv_back) {
            hideTopAndBottom();
        } else if (i == R.id.iv_call) {
            StatsManager.sendEvent(mHostActivity, "tele_click");
            if (mSelectedPerson != null) {
                String mobile = mSelectedPerson.getMobile();
                Intent intent;
                if (!TextUtils.isEmpty(mobile)) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call; with no number, CALL_BUTTON just opens the dialer.
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
                } else {
                    intent = new Intent("android.intent.action.CALL_BUTTON");
                }
                startActivity(intent);
            }

            // The panels are hidden after a call tap even when no person is selected.
            hideTopAndBottom();
        } else if (i == R.id.layout_navigate_there) {
            StatsManager.sendEvent(mHostActivity, "locator_navigate_click");
            jumpGoogleMap();
            hideTopAndBottom();
        } else if (i == R.id.layout_location_history) {
            StatsManager.sendEvent(mHostActivity, "history_click");

            // The history screen is opened only when a person is selected; the panels hide either
            // way.
            if (mSelectedPerson != null) {
                String userId = mSelectedPerson.getUserId();
                String groupId = mSelectedPerson.getGroupId();
                String userName = mSelectedPerson.getName();
                Intent intent = new Intent(mHostActivity, HistoryTrackActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("groupId", groupId);
                intent.putExtra("userName", userName);
                startActivity(intent);
            }

            hideTopAndBottom();
        } else if (i == R.id.iv_gopro) {
            Intent intent = new Intent(mHostActivity, GoProActivity.class);
            intent.putExtra("from", "icon");
            startActivity(intent);
        }
    }

    /**
     * Toggles between the standard and hybrid map types using the view's tag as the current state,
     * updates the icon, and logs "earth" or "street". Does nothing if the tag is null; initViews
     * sets it to MAP_STANDARD.
     */
    private void clickMapSwitch(View view) {
        Object tag = view.getTag();
        if (tag != null) {
            Map<String, String> map = new HashMap<>();
            // 点击下一个状态
            if (MAP_STANDARD.equals(tag.toString())) {
                view.setTag(MAP_SATELLITE);
                mImgMapSwitch.setImageResource(R.mipmap.icon_map_hybrid);
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                map.put("status", "earth");
            } else {
                view.setTag(MAP_STANDARD);
                mImgMapSwitch.setImageResource(R.mipmap.icon_map_normal);
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                map.put("status", "street");
            }

            StatsManager.sendEvent(mHostActivity, "locator_mode_switch", map);
        }
    }

    /**
     * Fills both panels with the tapped person's data after the base class handles the click.
     * Returning true reports the click as handled.
     */
    @Override
    public boolean onClusterItemClick(Person person) {
        super.onClusterItemClick(person);
        // The call icon is shown only for a "mobile" login and only when the tapped person is not
        // the current user, since calling yourself makes no sense.
        if (TextUtils.equals(SpManager.getLoginType(mHostActivity), "mobile")) {
            if (TextUtils.equals(person.getUserId(), SpManager.getUserId(mHostActivity))) {
                mImgCall.setVisibility(View.INVISIBLE);
            } else {
                mImgCall.setVisibility(View.VISIBLE);
            }
        } else {
            mImgCall.setVisibility(View.INVISIBLE);
        }
        mTvUserNameTop.setText(person.getName());
        mTvUserNameBottom.setText(person.getName());
        // The avatar request is bound to the image view, so a later tap cancels an earlier one.
        if (!TextUtils.isEmpty(person.getHeadUrl())) {
            Glide.with(this).asBitmap()
                    .load(person.getHeadUrl())
                    .circleCrop()
                    .into(mImgUserHeadBottom);
        } else {
            Glide.with(this).clear(mImgUserHeadBottom);
            mImgUserHeadBottom.setImageResource(R.mipmap.icon_head_default);
        }

        // A level of 0 or below hides the battery badge. Above AppConstant.BATTERY_LOW_VALUE it is
        // green, otherwise red, and the level is filled into the battery_value format.
        int batteryLevel = person.getBatteryLevel();
        if (batteryLevel > 0) {
            mTvBattery.setVisibility(View.VISIBLE);
            if (batteryLevel > AppConstant.BATTERY_LOW_VALUE) {
                mTvBattery.setBackgroundResource(R.mipmap.icon_battery_green);
            } else {
                mTvBattery.setBackgroundResource(R.mipmap.icon_battery_red);
            }
            mTvBattery.setText(String.format(getResources().getString(R.string.battery_value), batteryLevel));
        } else {
            mTvBattery.setVisibility(View.GONE);
        }

        Long time = person.getLastUpdateTime();
        // With no update time both time texts say it is unknown.
        if (time != null) {
            // The top bar shows the time since the update, while the bottom panel shows the time
            // of the update, each in its own format string.
            String passedTime = DateUtil.getPassedTime(time);
            mTvLastUpdateTimeTop.setText(String.format(getResources().getString(R.string.last_update), passedTime));

            String updateTime = DateUtil.getLastUpdateTime(time);
            mTvLastUpdateTimeBottom.setText(String.format(getResources().getString(R.string.last_update_time), updateTime));
        } else {
            String noValue = getResources().getString(R.string.no_value);
            mTvLastUpdateTimeTop.setText(String.format(getResources().getString(R.string.last_update), noValue));
            mTvLastUpdateTimeBottom.setText(String.format(getResources().getString(R.string.last_update_time), noValue));
        }
        String location = person.getLocation();
        // A non-empty location is shown as it is; only the empty case goes through the
        // last_location format with the "no value" string.
        if (TextUtils.isEmpty(location)) {
            String noValue = getResources().getString(R.string.no_value);
            location = String.format(getResources().getString(R.string.last_location), noValue);
        }
        mTvLastLocationBottom.setText(location);
        return true;
    }


    /**
     * Slides the top bar up and the bottom panel down off screen while the map buttons return to 0
     * and the group header fades in over 800 ms. Only the locate-button animation runs the
     * cleanup, so doHideTopAndBottom runs once, after all four 300 ms slides end. Does nothing if
     * the panels are already hidden.
     */
    @Override
    public void hideTopAndBottom() {
        if (isTopAndBottomVisible()) {
            startTranslateAnim(mLayoutTitleMinor, 0, -mLayoutTitleMinorHeight, false);
            startTranslateAnim(mLayoutBottom, 0, mLayoutBottomHeight, false);
            startTranslateAnim(mImgMapSwitch, -mImgMapSwitchEndY, 0, false);
            startTranslateAnim(mImgLocationButton, -mImgMapSwitchEndY, 0, true);

            startAlphaAnim(mLayoutGroupName, 0f, 1f, 800);
        }
    }

    /**
     * Final hidden state: a tinted status bar with light text, the host's bottom navigation shown,
     * the group header back, and both panels GONE. GONE is what isTopAndBottomVisible checks, so
     * this is what marks the panels hidden.
     */
    private void doHideTopAndBottom() {
        CompatUtil.compat(mHostActivity, getResources().getColor(R.color.color_black_alpha33));
        CompatUtil.setStatusTextColor(false, mHostActivity);
        mHostActivity.setBottomNavBarVisibility(View.VISIBLE);
        mLayoutGroupName.setVisibility(View.VISIBLE);

        // Turning off clickability on the top bar stops it catching touches meant for the map.
        mLayoutTitleMinor.setClickable(false);
        mLayoutTitleMinor.setVisibility(View.GONE);
        mLayoutBottom.setVisibility(View.GONE);
    }

    @Override
    protected void showTopAndBottom() {
        if (!isTopAndBottomVisible()) {
            CompatUtil.compat(mHostActivity, Color.TRANSPARENT);
            CompatUtil.setStatusTextColor(true, mHostActivity);
            mHostActivity.setBottomNavBarVisibility(View.GONE);
            mLayoutGroupName.setVisibility(View.GONE);

            mLayoutTitleMinor.setClickable(true);
            // The panels are made VISIBLE before the slides start, because isTopAndBottomVisible
            // reads visibility and would otherwise report them as hidden during the animation.
            mLayoutTitleMinor.setVisibility(View.VISIBLE);
            mLayoutBottom.setVisibility(View.VISIBLE);

            startTranslateAnim(mLayoutTitleMinor, -mLayoutTitleMinorHeight, 0, false);
            startTranslateAnim(mLayoutBottom, mLayoutBottomHeight, 0, false);
            startTranslateAnim(mImgMapSwitch, 0, -mImgMapSwitchEndY, false);
            startTranslateAnim(mImgLocationButton, 0, -mImgMapSwitchEndY, false);

            startAlphaAnim(mLayoutGroupName, 1f, 0, 800);
        }
    }

    /**
     * Animates translationY from "from" to "to" over 300 ms with the default interpolator. When
     * isEndAnimDoAction is true, the end callback also hides the panels, stops the wave and resets
     * variables.
     */
    private void startTranslateAnim(View v, float from, float to, boolean isEndAnimDoAction) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener((valueAnimator2) -> {
            v.setTranslationY((float) valueAnimator2.getAnimatedValue());
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationEnd after a cancel too, so the cleanup also runs if
                // this animator is cancelled.
                if (isEndAnimDoAction) {
                    doHideTopAndBottom();
                    stopCircleWave();
                    resetVar();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    /**
     * Fades alpha linearly from "from" to "to"; only alpha changes, so a GONE view stays invisible
     * until something makes it VISIBLE.
     */
    private void startAlphaAnim(View v, float from, float to, long duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener((valueAnimator2) -> {
            v.setAlpha((float) valueAnimator2.getAnimatedValue());
        });
        valueAnimator.start();
    }

    @Override
    public boolean isTopAndBottomVisible() {
        // The null checks make this false before initViews has bound the panels; both panels must
        // be VISIBLE to count as shown.
        return mLayoutTitleMinor != null && mLayoutTitleMinor.getVisibility() == View.VISIBLE &&
                mLayoutBottom != null && mLayoutBottom.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onStart() {
        super.onStart();
        // A fragment started while hidden gets its show logic later, from onHiddenChanged, so the
        // pro prompt is not handled while it cannot be seen.
        if (!isHidden()) {
            onFragmentShow();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("onHiddenChanged", "" + hidden);
        if (!hidden) {
            onFragmentShow();
        }
    }

    /**
     * Runs each time the fragment becomes visible: hides the pro icon for VIP users and shows the
     * upgrade dialog for non-VIP users when the "showContinueLocating" flag is set.
     */
    private void onFragmentShow() {
        if (ivPro != null) {
            if (AuthUtils.isVip()) {
                ivPro.setVisibility(View.GONE);
            } else {
                ivPro.setVisibility(View.VISIBLE);
            }
        }
        if (!AuthUtils.isVip() && SPUtils.getInstance().getBoolean("showContinueLocating", false)) {
            // The flag is cleared before the dialog opens, so it appears only once each time the
            // flag is set, even if the fragment is shown again.
            SPUtils.getInstance().put("showContinueLocating", false);
            showGoProDialog();

        }
    }

    /**
     * Builds a centred, full-width, untitled upgrade dialog. It cannot be cancelled by back or an
     * outside tap, so it closes only through its two buttons. Both buttons clear the
     * "showContinueLocating" flag, and OK also opens GoProActivity marked as coming from the
     * dialog.
     */
    private void showGoProDialog() {
        Dialog dialog = new Dialog(mHostActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(mHostActivity, R.layout.dialog_gopro, null);
        view.findViewById(R.id.tv_dialog_ok).setOnClickListener(v -> {
            SPUtils.getInstance().put("showContinueLocating", false);
            dialog.dismiss();
            Intent intent = new Intent(mHostActivity, GoProActivity.class);
            intent.putExtra("from", "dialog");
            startActivity(intent);
        });
        view.findViewById(R.id.tv_dialog_cancel).setOnClickListener(v -> {
            SPUtils.getInstance().put("showContinueLocating", false);
            dialog.dismiss();
        });
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(ContextCompat.getDrawable(mHostActivity, R.drawable.dialog_window_bg));
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }
}
