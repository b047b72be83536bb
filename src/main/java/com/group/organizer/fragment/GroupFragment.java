/*
 * Shows the selected group's name and portrait, its member list, a location-sharing switch and a
 * leave or disband button, reading state from SpManager preferences and the DaoManager database.
 * When the view is created, members are fetched from E2EEChatManager for the current group, and on
 * a background executor for the user's other groups. The fetched members are stored locally and
 * the list is redrawn only for the current group; an empty or failed fetch is retried once after
 * five seconds through a main-thread Handler. The header, switch and exit label read the database
 * on RxJava's io scheduler and apply results on the main thread. The switch writes the user's
 * sharing flag and drives location work in the host HomeActivity, and a nested dialog confirms
 * leaving or disbanding depending on whether the user owns the group.
 */
package com.group.organizer.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.wildfirechat.remote.GeneralCallback;

import com.renrafen.lib.net.NetUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.group.organizer.R;
import com.group.organizer.activity.CreateJoinGroupActivity;
import com.group.organizer.activity.GoProActivity;
import com.group.organizer.activity.GroupEditActivity;
import com.group.organizer.activity.GroupListActivity;
import com.group.organizer.activity.HomeActivity;
import com.group.organizer.activity.InviteActivity;
import com.group.organizer.adapter.GroupMemberAdapter;
import com.group.organizer.bean.BeanConvert;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.dialog.BaseDialog;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.sp.AppSp;
import com.group.organizer.utils.StringUtil;
import com.group.organizer.utils.SystemUtil;
import com.group.organizer.utils.ToastUtil;
import com.im.e2ee.E2EEChatManager;
import com.im.e2ee.bean.GroupMemberInfo;
import com.im.e2ee.callback.GetGroupMemberCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives taps on the header, the action buttons and the switch through onClick, and switch state
 * changes through onCheckedChanged. The switch is registered with both, so a tap on it reaches
 * both handlers. onCheckedChanged also runs whenever setChecked changes the state.
 */
public class GroupFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "amber-" + GroupFragment.class.getSimpleName();

    private ConstraintLayout mLayoutGroupName;
    private ImageView mImgGroupHead, mImgArrow;
    private TextView mTvGroupName;

    private RecyclerView mRecyclerView;
    private GroupMemberAdapter mAdapter;

    private Switch mSwitchSharing;

    private TextView mTvExitGroup;

    /**
     * Assigned in onCreate only when the host is a HomeActivity. Almost every method below uses it
     * as the Context for preferences and the database, and calls HomeActivity methods on it, so
     * the fragment assumes that host.
     */
    private HomeActivity mHostActivity;

    /**
     * Bound to the main looper. It holds the delayed member retries posted by tryOnceLater, which
     * onDestroy clears.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the host reference is already set when initViews builds the
        // layout manager and adapter with it.
        FragmentActivity activity = getActivity();
        if (activity instanceof HomeActivity) {
            mHostActivity = (HomeActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);

        // Views and the adapter must exist before the loads, because updateMembers and the other
        // refreshes write into them. The network fetch is asynchronous, so updateSelectedGroup
        // first fills the screen from whatever is already stored locally.
        initViews(view);
        loadCurrGroupMembers();
        loadOtherGroupMembers();
        updateSelectedGroup();
        return view;
    }

    private void initViews(View view) {
        mLayoutGroupName = f(view, R.id.layout_group_name);
        mImgGroupHead = f(view, R.id.iv_group_head);
        mTvGroupName = f(view, R.id.tv_group_name);
        mImgArrow = f(view, R.id.iv_arrow);

        mRecyclerView = f(view, R.id.recyclerView);

        mSwitchSharing = f(view, R.id.switch_share_location);

        mTvExitGroup = f(view, R.id.tv_exit_group);

        mLayoutGroupName.setOnClickListener(this);
        // These clickable views are not kept as fields. onClick tells them apart by view id.
        f(view, R.id.iv_create_or_join).setOnClickListener(this);
        f(view, R.id.tv_invite).setOnClickListener(this);
        f(view, R.id.cardView_exit_group).setOnClickListener(this);
        f(view, R.id.layout_group_edit).setOnClickListener(this);

        mSwitchSharing.setOnCheckedChangeListener(this);
        // onCheckedChanged applies the sharing change. onClick on the same switch only shows the
        // low-battery warning and sends the stats event.
        mSwitchSharing.setOnClickListener(this);

        // Vertical scrolling is turned off in the layout manager, so the list never scrolls by
        // itself.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mHostActivity, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(layoutManager);
        // 1.使用固定的高度
        // 2.也可用于减少RecyclerView多次requestLayout带来的不必要的开销
        mRecyclerView.setHasFixedSize(true);
        // Change animations are disabled first, and then the animator is removed entirely on the
        // next step, so list updates appear without any animation.
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        mRecyclerView.setItemAnimator(null);

        // The adapter starts with an empty list, and updateMembers fills it. Tapping a member logs
        // an event and asks the host to move to that member; the go-pro callback opens
        // GoProActivity with "from" set to "member".
        mAdapter = new GroupMemberAdapter(mHostActivity, new ArrayList<>(), new GroupMemberAdapter.OnCallback() {
            @Override
            public void onGroupMember(String userId) {
                StatsManager.sendEvent(mHostActivity, "group_user_click");
                mHostActivity.moveToGroupMember(userId);
            }

            @Override
            public void onGoPro(String userId) {
                Intent intent = new Intent(mHostActivity, GoProActivity.class);
                intent.putExtra("from", "member");
                startActivity(intent);
            }
        });
        // With stable ids, the adapter must return a fixed id for each member. This lets
        // RecyclerView keep row views when onFragmentShow calls notifyDataSetChanged.
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);
    }

    /***************************Group Name*******************************/
    public void updateGroupInfo() {
        // Returns when the fragment isn't attached to an activity. Otherwise it resolves the
        // selected group on the io thread and shows its name and portrait on the main thread. When
        // no group can be resolved, the name is cleared and the default portrait is shown.
        if (!isAdded()) return;
        Observable.create(new ObservableOnSubscribe<Groupp>() {
                    @Override
                    public void subscribe(ObservableEmitter<Groupp> emitter) throws Exception {
                        String groupId = SpManager.getGroupId(mHostActivity);
                        Groupp groupp = null;
                        if (!TextUtils.isEmpty(groupId)) {
                            groupp = DaoManager.getInstance(mHostActivity).queryGroup(groupId);
                        } else {// 本地没存本次选中的groupId，把自己参与的第一个组取出来作为选中的组
                            String userId = SpManager.getUserId(mHostActivity);
                            List<Groupp> groupList = DaoManager.getInstance(mHostActivity).queryGroupList(userId);
                            if (groupList != null && groupList.size() > 0) {
                                // Sorts by name, ignoring case. For example, groups named "beta"
                                // and "Alpha" give "Alpha" first, and that group's target id is
                                // saved as the selection, so later reads of getGroupId find it.
                                Collections.sort(groupList, new Comparator<Groupp>() {
                                    @Override
                                    public int compare(Groupp o1, Groupp o2) {
                                        return o1.getName().compareToIgnoreCase(o2.getName());
                                    }
                                });
                                groupp = groupList.get(0);
                                SpManager.setGroupId(mHostActivity, groupp.getTarget());
                            }
                        }
                        if (groupp != null) {
                            emitter.onNext(groupp);
                        } else {
                            // A plain Exception sends control to the error consumer below, which
                            // blanks the name and shows the default head image.
                            emitter.onError(new Exception());
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Groupp>() {
                               @Override
                               public void accept(Groupp groupp) throws Throwable {
                                   mTvGroupName.setText(groupp.getName());
                                   String groupPortrait = groupp.getPortrait();
                                   if (!TextUtils.isEmpty(groupPortrait)) {
                                       // The Glide request is tied to this fragment's lifecycle.
                                       // The bitmap is cropped to a circle and set from the target
                                       // callback, and the default head image is the error
                                       // fallback.
                                       Glide.with(GroupFragment.this)
                                               .asBitmap()
                                               .load(groupPortrait)
                                               .error(R.mipmap.icon_group_head_default)
                                               .circleCrop()
                                               .into(new SimpleTarget<Bitmap>() {
                                                   @Override
                                                   public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                       mImgGroupHead.setImageBitmap(bitmap);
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
                           }
                ).isDisposed();

        // Runs right away, before the asynchronous header load above has finished.
        mImgArrow.setImageResource(R.mipmap.icon_arrow_down);
    }

    /***************************Group Members*******************************/
    public void updateSelectedGroup() {
        // Unlike updateMembersChange, this also reloads the header, so it is the call to use when
        // the selected group itself changes.
        updateGroupInfo();
        updateMembers();
        updateSwitchStatus();
        updateQuitGroupButton();
    }

    /**
     * For a change in membership of the same group, the header is left untouched.
     */
    public void updateMembersChange() {
        updateMembers();
        updateSwitchStatus();
        updateQuitGroupButton();
    }

    /**
     * Only the stored current group is fetched, with needRequest true, so one delayed retry is
     * allowed.
     */
    public void loadCurrGroupMembers() {
        String currGroupId = SpManager.getGroupId(mHostActivity);
        if (!TextUtils.isEmpty(currGroupId)) {
            loadGroupMembers(currGroupId, true, true);
        }
    }

    public void loadOtherGroupMembers() {
        // Each call creates a new single-thread executor, shut down once its task is done. The
        // group query and the member requests run on it, not on the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The user id, the group list and the current group id are all read on the executor
        // thread.
        executor.submit(() -> {
            String userId = SpManager.getUserId(mHostActivity);
            if (!TextUtils.isEmpty(userId)) {
                List<Groupp> groupList = DaoManager.getInstance(mHostActivity).queryGroupList(userId);
                if (groupList != null) {
                    String currGroupId = SpManager.getGroupId(mHostActivity);
                    for (int i = 0; i < groupList.size(); i++) {
                        Groupp group = groupList.get(i);
                        String groupId = group.getTarget();
                        // Every group except the current one is fetched with isCurrGroup false, so
                        // members are stored but the list isn't redrawn. When no current group id
                        // is stored, this test fails for every group and nothing is fetched.
                        if (!TextUtils.isEmpty(currGroupId) && !currGroupId.equals(groupId)) {
                            loadGroupMembers(groupId, false, true);
                        }
                    }
                }
            }
        });
        // Shutting down stops new tasks from being accepted. The task already submitted still runs
        // to the end.
        executor.shutdown();
    }

    /**
     * Fetches a group's members from the chat service and stores them in the database. With
     * needRequest true, an empty result or a failure schedules one retry with needRequest false,
     * so each call makes at most two attempts. An empty groupId makes no request.
     */
    private void loadGroupMembers(final String groupId, final boolean isCurrGroup, boolean needRequest) {
        if (!TextUtils.isEmpty(groupId)) {
            E2EEChatManager.getGroupMembers(groupId, false, new GetGroupMemberCallback() {
                @Override
                public void onSuccess(List<GroupMemberInfo> members) {
                    Log.d(TAG, "loadGroupMembers().. onSuccess().. members.size() = " + members.size());
                    // An empty member list is treated the same as a failure and goes to the retry
                    // path.
                    if (members.size() > 0) {
                        // The members are converted into GroupMember rows tagged with this groupId
                        // and inserted. The list is redrawn only when the group is the current
                        // one.
                        List<GroupMember> list = BeanConvert.convertGroupMember(mHostActivity, members, groupId);
                        DaoManager.getInstance(mHostActivity).insertGroupMemberList(list);
                        if (isCurrGroup) {
                            updateMembers();
                        }
                    } else {
                        tryOnceLater(groupId, isCurrGroup, needRequest);
                    }
                }

                @Override
                public void onFail(int errorCode, String message) {
                    Log.e(TAG, "loadGroupMembers().. onFail().. code = " + errorCode + ", msg = " + message);
                    tryOnceLater(groupId, isCurrGroup, needRequest);
                }
            });
        }
    }

    private void tryOnceLater(final String groupId, final boolean isCurrGroup, boolean needRequest) {
        if (needRequest) {
            // The retry runs on the main looper after 5000 ms. Because it passes needRequest
            // false, a second failure doesn't schedule another attempt.
            mHandler.postDelayed(() -> {
                loadGroupMembers(groupId, isCurrGroup, false);
            }, 5000);
        }
    }

    public void updateMembers() {
        // When the user has no group at all, the adapter is emptied and the switch and exit label
        // are refreshed. Both refreshes then fall to their empty branches.
        if (!hasGroup()) {
            if (mAdapter != null) {
                mAdapter.updateDatas(new ArrayList<>());
                updateSwitchStatus();
                updateQuitGroupButton();
            }
            return;
        }

        // An empty stored group id leaves the list as it is.
        String groupId = SpManager.getGroupId(mHostActivity);
        if (!TextUtils.isEmpty(groupId)) {
            List<GroupMember> list = DaoManager.getInstance(mHostActivity).queryGroupMemberList(groupId);
            if (list != null && list.size() > 0) {
                if (mAdapter != null) {
                    mAdapter.updateDatas(list);
                    updateSwitchStatus();
                    updateQuitGroupButton();
                }
            } else {
                // When no members are stored yet, they are fetched. A non-empty result calls
                // updateMembers again, which then finds the stored rows and shows them.
                loadGroupMembers(groupId, true, true);
            }
        }
    }

    /**
     * True when the database lists at least one group for the current user; a null or empty list
     * means no group. The query runs on the calling thread, which is the main thread in the click
     * and switch handlers.
     */
    private boolean hasGroup() {
        String currUserId = SpManager.getUserId(mHostActivity);
        List<Groupp> list = DaoManager.getInstance(mHostActivity).queryGroupList(currUserId);
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }

    /*******************************Button Listener*********************************/
    @Override
    public void onClick(View v) {
        // Each action first requires hasGroup(); without a group, the host opens group creation
        // instead. The exit action checks for a network connection even before that.
        int id = v.getId();
        if (id == R.id.layout_group_name) {
            if (hasGroup()) {
                Intent intent = new Intent(mHostActivity, GroupListActivity.class);
                intent.putExtra("className", GroupFragment.class.getSimpleName());

                // The header's tag must be set, because its string becomes the shared-element
                // transition name for the GroupListActivity animation.
                ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(mHostActivity,
                        mLayoutGroupName, mLayoutGroupName.getTag().toString());
                mHostActivity.startActivity(intent, optionsCompat.toBundle());
            } else {
                mHostActivity.jumpCreateGroup();
            }
        } else if (id == R.id.iv_create_or_join) {
            if (hasGroup()) {
                StatsManager.sendEvent(mHostActivity, "group_add_click");
                Intent intent = new Intent(mHostActivity, CreateJoinGroupActivity.class);
                intent.putExtra("className", GroupFragment.class.getSimpleName());
                intent.putExtra("stats", "group");
                startActivity(intent);
            } else {
                mHostActivity.jumpCreateGroup();
            }
        } else if (id == R.id.tv_invite) {
            if (hasGroup()) {
                StatsManager.sendEvent(mHostActivity, "group_invite_click");
                String currGroupId = SpManager.getGroupId(mHostActivity);
                Intent intent = new Intent(mHostActivity, InviteActivity.class);
                intent.putExtra("className", GroupFragment.class.getSimpleName());
                intent.putExtra("groupId", currGroupId);
                intent.putExtra("stats", "invite");
                startActivity(intent);
            } else {
                mHostActivity.jumpCreateGroup();
            }
        } else if (id == R.id.layout_group_edit) {
            if (hasGroup()) {
                StatsManager.sendEvent(mHostActivity, "group_edit_click");
                startActivity(new Intent(mHostActivity, GroupEditActivity.class));
            } else {
                mHostActivity.jumpCreateGroup();
            }
        } else if (id == R.id.cardView_exit_group) {
            if (!NetUtil.hasNetWork(mHostActivity)) {
                ToastUtil.showBottom(mHostActivity, R.string.check_net_connection);
                return;
            }
            if (hasGroup()) {
                // The dialog opens only when the exit label has text. updateQuitGroupButton clears
                // the label when the user has no member row in the current group, so in that case
                // the tap does nothing.
                if (!TextUtils.isEmpty(mTvExitGroup.getText().toString()))
                    new ExitGroupDialog(mHostActivity, R.style.NewDialogStyle).show();
            } else {
                mHostActivity.jumpCreateGroup();
            }
        } else if (id == R.id.switch_share_location) {
            if (hasGroup()) {
                // This handler only warns about low battery when keep-location is off. Refusing to
                // turn sharing on happens in onCheckedChanged.
                int batteryLevel = SystemUtil.getBatteryLevel(mHostActivity);
                if (!SpManager.getKeepLocation(mHostActivity)) {// 未开启Keep Running
                    if (batteryLevel <= AppConstant.BATTERY_LOW_VALUE)
                        ToastUtil.showBottom(mHostActivity, R.string.battery_low_stop_share);
                }
                statsSwitchShareLocation();
            } else {
                mHostActivity.jumpCreateGroup();
                // Without a group, the user is sent to group creation and also shown a hint
                // explaining why.
                ToastUtil.showBottom(mHostActivity, R.string.no_group_tips);
            }
        }
    }

    /**
     * Sends the switch statistics from the io thread with the group name (when the group row
     * exists), the group id, the count of members sharing and the count of all members. For
     * example, 2 sharing out of 5 gives on_count "2" and group_member "5". Nothing is emitted; the
     * Observable only moves this work off the main thread.
     */
    private void statsSwitchShareLocation() {
        Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                String currGroupId = SpManager.getGroupId(mHostActivity);
                if (!TextUtils.isEmpty(currGroupId)) {
                    Map<String, String> map = new HashMap<>();
                    Groupp groupp = DaoManager.getInstance(mHostActivity).queryGroup(currGroupId);
                    List<GroupMember> memberList = DaoManager.getInstance(mHostActivity).queryGroupMemberList(currGroupId);
                    List<GroupMember> shareMemberList = DaoManager.getInstance(mHostActivity).queryShareMemberList(currGroupId, true);
                    if (groupp != null) {
                        map.put("group_name", groupp.getName());
                    }
                    map.put("group_id", currGroupId);
                    map.put("on_count", "" + shareMemberList.size());
                    map.put("group_member", "" + memberList.size());
                    StatsManager.sendEvent(mHostActivity, "locator_share_switch", map);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // setChecked calls from updateSwitchStatus and from this method also land here, but only
        // when the state actually changes.
        Log.d(TAG, "isChecked = " + isChecked);
        if (hasGroup()) {
            int batteryLevel = SystemUtil.getBatteryLevel(mHostActivity);
            // Without keep-running mode and with a battery level of 20 or below, turning sharing on
            // is refused: the switch is forced off. That setChecked re-enters this method with
            // false, which passes this check and turns sharing off below.
            if (isChecked && !SpManager.getKeepLocation(mHostActivity)) {// 未开启Keep Running
                if (batteryLevel <= AppConstant.BATTERY_LOW_VALUE) {
                    mSwitchSharing.setChecked(false);
                    return;
                }
            }

            // The stored flag is written first, so the updateMembers redraw that follows already
            // shows the user's new sharing state.
            updateShareStatus(isChecked);
            updateMembers();
            // Turning sharing on refreshes the user's location, requests an update at once, and
            // binds the host's service. Turning it off sends a close-share message and unbinds the
            // service.
            if (isChecked) {
                mHostActivity.updateMyLocation();
                mHostActivity.updateLocationImmediately();
                mHostActivity.bindToService();
            } else {// 关闭分享，停止获取位置
                mHostActivity.updateMyLocation();
                mHostActivity.sendCloseShareMessage();
                mHostActivity.unbindService();
            }
            // The host's location button is refreshed in both cases.
            mHostActivity.updateLocationButton();
        } else {
            // Without a group the switch is forced off. That re-enters this method with false,
            // reaches this same branch, and setChecked(false) then causes no further change.
            mSwitchSharing.setChecked(false);
        }
    }

    /**
     * Sets the sharing flag on the user's own row in the current group and writes it back through
     * insertGroupMember. When the row doesn't exist, nothing is written.
     */
    private void updateShareStatus(boolean isShare) {
        String currGroupId = SpManager.getGroupId(mHostActivity);
        String currUserId = SpManager.getUserId(mHostActivity);
        GroupMember member = DaoManager.getInstance(mHostActivity).queryGroupMember(currGroupId, currUserId);
        if (member != null) {
            member.setIsShare(isShare);
            DaoManager.getInstance(mHostActivity).insertGroupMember(member);
        }
    }

    public void updateSwitchStatus() {
        if (!isAdded()) return;
        Observable.create(new ObservableOnSubscribe<List<GroupMember>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<GroupMember>> emitter) throws Exception {
                        String userId = SpManager.getUserId(mHostActivity);
                        // Returns the user's member rows with sharing on, across all of the user's
                        // groups, not only the current one.
                        List<GroupMember> list = DaoManager.getInstance(mHostActivity).queryShareGroupList(userId, true);
                        if (list != null && list.size() > 0) {
                            emitter.onNext(list);
                        } else {
                            emitter.onError(new Exception());
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<GroupMember>>() {
                               @Override
                               public void accept(List<GroupMember> members) throws Throwable {
                                   String currGroupId = SpManager.getGroupId(mHostActivity);
                                   for (int i = 0; i < members.size(); i++) {
                                       GroupMember member = members.get(i);
                                       // The switch is on only if one of the sharing rows belongs
                                       // to the current group. For example, sharing in groups A
                                       // and B while C is selected leaves it off. An empty result
                                       // reaches the error consumer, which also turns it off.
                                       if (TextUtils.equals(currGroupId, member.getGroupId())) {
                                           mSwitchSharing.setChecked(true);
                                           return;
                                       }
                                   }
                                   mSwitchSharing.setChecked(false);
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Throwable {
                                   mSwitchSharing.setChecked(false);
                               }
                           }
                ).isDisposed();
    }

    private void updateQuitGroupButton() {
        // Sets the exit label from the user's role in the current group: owners get the dismiss
        // text and everyone else the exit text. A missing member row takes the error path and
        // empties the label, which onClick treats as "no dialog".
        if (!isAdded()) return;

        Observable.create(new ObservableOnSubscribe<GroupMember>() {
                    @Override
                    public void subscribe(ObservableEmitter<GroupMember> emitter) throws Exception {
                        String currGroupId = SpManager.getGroupId(mHostActivity);
                        String currUserId = SpManager.getUserId(mHostActivity);
                        GroupMember member = DaoManager.getInstance(mHostActivity).queryGroupMember(currGroupId, currUserId);
                        if (member != null) {
                            emitter.onNext(member);
                        } else {
                            emitter.onError(new NullPointerException());
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<GroupMember>() {
                               @Override
                               public void accept(GroupMember member) throws Throwable {
                                   // The label field is checked for null before it is written.
                                   if (mTvExitGroup == null) return;
                                   if (member.getType() == GroupMember.GroupMemberType.Owner.value()) {
                                       mTvExitGroup.setText(R.string.dismiss_group);
                                   } else {
                                       mTvExitGroup.setText(R.string.exit_group);
                                   }
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Throwable {
                                   mTvExitGroup.setText("");
                               }
                           }
                ).isDisposed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A delayed member retry still pending would run on the destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the rows only when the fragment is visible. onHiddenChanged covers the case
        // where the fragment is shown again after being hidden.
        if (!isHidden()) {
            onFragmentShow();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("onHiddenChanged", hidden + "");
        if (!hidden) {
            onFragmentShow();
        }
    }

    private void onFragmentShow() {
        if (mAdapter != null) {
            // Rebinds the rows from the adapter's current data without querying the database.
            mAdapter.notifyDataSetChanged();
        }
    }

    /***************************Dialog*********************************/
    static class ExitGroupDialog extends BaseDialog {
        /**
         * This nested class is static and holds no reference to the fragment. It reaches
         * preferences and the database through mContext. tvExitTips is kept because the cancel
         * handler reads its text.
         */
        private TextView tvTitle, tvExitTips;

        public ExitGroupDialog(AppCompatActivity context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreateView(Context context) {
            // Both buttons are routed to this dialog's onClick. The title and tips are filled in
            // asynchronously after the layout is set.
            View view = View.inflate(context, R.layout.dialog_exit, null);
            setContentView(view);

            TextView tvExit = view.findViewById(R.id.tv_exit);
            TextView tvCancel = view.findViewById(R.id.tv_cancel);

            tvExit.setOnClickListener(this);
            tvCancel.setOnClickListener(this);

            tvTitle = view.findViewById(R.id.tv_exit_title);
            tvExitTips = view.findViewById(R.id.tv_exit_tips);
            setTitleAndTips();

            tvExit.setText(mContext.getResources().getString(R.string.confirm));
            tvExit.setTextColor(mContext.getResources().getColor(R.color.color_blue));
        }

        @Override
        protected void onSetWindowAttributes(Context context) {
            Window window = getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);

                View decorView = window.getDecorView();
                int padding = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20f, mContext.getResources().getDisplayMetrics());
                decorView.setPadding(padding, 0, padding, 0);
            }
            setCanceledOnTouchOutside(true);
        }

        @Override
        public void onClick(View v) {
            // The dialog is dismissed before either button's action runs.
            dismiss();
            int id = v.getId();
            if (id == R.id.tv_exit) {
                // Looks up the user's own row in the current group. When the row is missing,
                // nothing is emitted and the confirm tap has no further effect.
                Observable.create(new ObservableOnSubscribe<GroupMember>() {
                            @Override
                            public void subscribe(ObservableEmitter<GroupMember> emitter) throws Exception {
                                String currUserId = SpManager.getUserId(mContext);
                                String currGroupId = SpManager.getGroupId(mContext);
                                GroupMember member = DaoManager.getInstance(mContext).queryGroupMember(currGroupId, currUserId);
                                if (member != null) {
                                    emitter.onNext(member);
                                }
                            }
                        }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                           .subscribe(new Consumer<GroupMember>() {
                               @Override
                               public void accept(GroupMember member) throws Throwable {
                                   if (member != null) {
                                       // An owner deletes the whole group; any other member only
                                       // leaves it.
                                       if (member.getType() == GroupMember.GroupMemberType.Owner.value()) {
                                           dismissGroup(member.getGroupId());
                                       } else {
                                           quitGroup(member.getGroupId());
                                       }
                                   }
                               }
                            }
                ).isDisposed();
            } else if (id == R.id.tv_cancel) {
                Map<String, String> map = new HashMap<>();
                // The cancel event's type is "disband" only when the displayed tips text contains
                // the word DISBAND, so it depends on the wording of the tips strings. Anything
                // else counts as "leave".
                if (tvExitTips.getText().toString().contains("DISBAND")) {
                    map.put("type", "disband");
                } else {
                    map.put("type", "leave");
                }
                map.put("result", "cancel");
                StatsManager.sendEvent(mContext, "group_leave_click", map);
            }
        }

        private void setTitleAndTips() {
            // Loads the group and the user's member row on the io thread into a two-slot array:
            // slot 0 for the group, slot 1 for the member. If either is missing, the title and
            // tips keep their layout defaults.
            Observable.create(new ObservableOnSubscribe<Object[]>() {
                        @Override
                        public void subscribe(ObservableEmitter<Object[]> emitter) throws Exception {
                            String currGroupId = SpManager.getGroupId(mContext);
                            Groupp groupp = DaoManager.getInstance(mContext).queryGroup(currGroupId);
                            String currUserId = SpManager.getUserId(mContext);
                            GroupMember member = DaoManager.getInstance(mContext).queryGroupMember(currGroupId, currUserId);
                            Object[] infos = new Object[2];
                            if (groupp != null) {
                                infos[0] = groupp;
                            }
                            if (member != null) {
                                infos[1] = member;
                            }
                            emitter.onNext(infos);
                        }
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object[]>() {
                       @Override
                       public void accept(Object[] objects) throws Throwable {
                           if (objects[0] == null || objects[1] == null) {
                               return;
                           }
                           String groupName = mContext.getResources().getString(R.string.no_value);
                           Groupp groupp = (Groupp) objects[0];
                           if (groupp != null) {
                               groupName = groupp.getName();
                           }

                           GroupMember member = (GroupMember) objects[1];
                           if (member != null) {
                               String tvTitleStr = "";
                               String keyWords = "";
                               // Owners see the dismiss title and tips with the keyword DISBAND;
                               // other members see the exit title and tips with EXIT.
                               if (member.getType() == GroupMember.GroupMemberType.Owner.value()) {
                                   tvTitleStr = String.format(mContext.getResources().getString(R.string.dismiss_group_title), groupName);
                                   tvExitTips.setText(mContext.getResources().getString(R.string.dismiss_group_tips));
                                   keyWords = "DISBAND";
                               } else {
                                   tvTitleStr = String.format(mContext.getResources().getString(R.string.exit_group_title), groupName);
                                   tvExitTips.setText(mContext.getResources().getString(R.string.exit_group_tips));
                                   keyWords = "EXIT";
                               }

                               // Finds the keyword in the formatted title and colours that range
                               // with the warning red. For example, if EXIT starts at index 8, the
                               // coloured range is 8 to 12.
                               int start = tvTitleStr.indexOf(keyWords);
                               int end = start + keyWords.length();

                               int exitTextColor = mContext.getResources().getColor(R.color.color_red_warning);
                               SpannableStringBuilder builder = StringUtil.getSpannableStringBuilder(mContext,
                                       new SpannableStringBuilder(), null, tvTitleStr, exitTextColor, start, end);
                               tvTitle.setText(builder);
                               // Lets any clickable span in the title receive taps. The
                               // transparent highlight colour means a tap leaves no coloured
                               // background.
                               tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
                               tvTitle.setHighlightColor(mContext.getResources().getColor(android.R.color.transparent));
                           }
                       }
                    }
                 ).isDisposed();
        }

        /**
         * Leaves the group through the chat service; an empty id does nothing. Both outcomes show
         * a toast through the UI-thread helper and log a "leave" event with the result.
         */
        private void quitGroup(String groupId) {
            if (TextUtils.isEmpty(groupId)) {
                return;
            }

            E2EEChatManager.quitGroup(groupId, new GeneralCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "quitGroup().. onSuccess()..");
                    ToastUtil.showBottomOnUIThread(mContext, R.string.quit_group_toast);
                    Map<String, String> map = new HashMap<>();
                    map.put("type", "leave");
                    map.put("result", "success");
                    StatsManager.sendEvent(mContext, "group_leave_click", map);

                    // On success, the per-user, per-group tips key is removed from the
                    // "locator.sp" preferences. For user u1 and group g9 the key is
                    // "addMembersTips_u1_g9".
                    String addMembersTipsKey = "addMembersTips_" + SpManager.getUserId(mContext) + "_" + groupId;
                    AppSp.remove(mContext, "locator.sp", addMembersTipsKey);
                }

                @Override
                public void onFail(int errorCode) {
                    Log.d(TAG, "quitGroup().. onFail() errorCode = " + errorCode);
                    ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
                    Map<String, String> map = new HashMap<>();
                    map.put("type", "leave");
                    map.put("result", "fail");
                    StatsManager.sendEvent(mContext, "group_leave_click", map);
                }
            });
        }

        /**
         * Deletes the group through the chat service; an empty id does nothing. It mirrors
         * quitGroup with the "disband" type, but removes no preference key.
         */
        private void dismissGroup(String groupId) {
            if (TextUtils.isEmpty(groupId)) {
                return;
            }

            E2EEChatManager.deleteGroup(groupId, new GeneralCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "dismissGroup().. onSuccess()..");
                    ToastUtil.showBottomOnUIThread(mContext, R.string.dismiss_group_toast);
                    Map<String, String> map = new HashMap<>();
                    map.put("type", "disband");
                    map.put("result", "success");
                    StatsManager.sendEvent(mContext, "group_leave_click", map);
                }

                @Override
                public void onFail(int errorCode) {
                    Log.d(TAG, "dismissGroup().. onFail() errorCode = " + errorCode);
                    ToastUtil.showBottomOnUIThread(mContext, R.string.went_wrong);
                    Map<String, String> map = new HashMap<>();
                    map.put("type", "disband");
                    map.put("result", "fail");
                    StatsManager.sendEvent(mContext, "group_leave_click", map);
                }
            });
        }
    }
}
