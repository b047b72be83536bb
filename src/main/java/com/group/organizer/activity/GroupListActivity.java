/*
 * Shows the stored user's groups in a panel that slides in from the top, lets the user switch the
 * current group, and offers buttons to join or create a group. onCreate wires the views, then
 * loadDatas reads the groups off the main thread and passes them to MyGroupsAdapter.updateDatas.
 * That method sorts them by name and calls back into updateGroupSelected, which marks the current
 * group, fills the header and slides the panel in. A tap on a row goes from the adapter's onClick
 * to onGroupSelected, which saves the new group id, broadcasts a list update and closes the screen
 * after a short delay.
 */
package com.group.organizer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.group.organizer.R;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.fragment.LocatorFragment;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.utils.CompatUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupListActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    /**
     * Simple class name from the caller's "className" extra. It is compared with LocatorFragment's
     * simple name to tag stats events as "locator"; any other value, including null, gives
     * "group".
     */
    private String mWhereFrom;
    /**
     * Bound to the main looper in the constructor, so it exists before onCreate runs; it carries
     * the delayed close posted by onGroupSelected.
     */
    private Handler mHandler;
    /**
     * Subscription from loadDatas, disposed in onDestroy so a late result does not update a
     * destroyed screen.
     */
    private Disposable mDisposable;
    private ProgressBar mProgressbar;
    private ViewGroup mRootView;
    private ViewGroup mLayoutMain;
    private ViewGroup mLayoutGroupName;
    private ImageView mImgGroupHead;
    private ImageView mImgArrow;
    private TextView mTvGroupName;
    private RecyclerView mRecyclerView;
    /**
     * Starts with an empty list and is filled by updateDatas once loadDatas delivers.
     */
    private MyGroupsAdapter mAdapter;

    public GroupListActivity() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);
        mContext = this;
        // Null when the caller put no extra; TextUtils.equals then fails and events are tagged
        // "group".
        mWhereFrom = getIntent().getStringExtra("className");
        initViews();
        loadDatas();
    }

    private void initViews() {
        mRootView = f(R.id.rootView);
        mLayoutMain = f(R.id.rl_main);
        mRecyclerView = f(R.id.recyclerView);
        mLayoutGroupName = f(R.id.layout_group_name);
        mImgGroupHead = f(R.id.iv_group_head);
        mProgressbar = f(R.id.progress_bar);
        mTvGroupName = f(R.id.tv_group_name);
        mImgArrow = f(R.id.iv_arrow);

        // The outer root, the panel and the group-name header all close the screen through
        // onClick.
        mRootView.setOnClickListener(this);
        mLayoutMain.setOnClickListener(this);
        mLayoutGroupName.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        List<Groupp> groupLists = new ArrayList<>();
        mAdapter = new MyGroupsAdapter(this, groupLists);
        mRecyclerView.setAdapter(mAdapter);

        f(R.id.btn_join_group).setOnClickListener(this);
        f(R.id.btn_create_group).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rootView || id == R.id.rl_main || id == R.id.layout_group_name) {
            onBackPressed();
        } else if (id == R.id.btn_join_group) {
            Map<String,String> params = new HashMap<>();
            if (TextUtils.equals(mWhereFrom, LocatorFragment.class.getSimpleName())) {
                params.put("type", "locator");
            } else {
                params.put("type", "group");
            }
            StatsManager.sendEvent(mContext, "group_drawer_join", params);

            // Both buttons log a stats event, open the next screen and then close this one, so the
            // panel slides out while the new screen starts.
            Intent intent = new Intent(mContext, InviteCodeActivity.class);
            intent.putExtra("className", GroupListActivity.class.getSimpleName());
            intent.putExtra("stats", "drawer");
            startActivity(intent);
            onBackPressed();
        } else if (id == R.id.btn_create_group) {
            Map<String,String> params = new HashMap<>();
            if (TextUtils.equals(mWhereFrom, LocatorFragment.class.getSimpleName())) {
                params.put("type", "locator");
            } else {
                params.put("type", "group");
            }
            StatsManager.sendEvent(mContext, "group_drawer_create", params);

            Intent intent = new Intent(mContext, CreateGroupActivity.class);
            intent.putExtra("className", GroupListActivity.class.getSimpleName());
            intent.putExtra("stats", "drawer");
            startActivity(intent);
            onBackPressed();
        }

    }

    @Override
    public void onBackPressed() {
        // The arrow points up only while the panel is shown (set in updateGroupSelected), so it is
        // reset before the slide-out.
        mImgArrow.setImageResource(R.mipmap.icon_arrow_down);
        animTopOut();
        // The slide-out animation is started on the panel just before the superclass finishes the
        // activity.
        super.onBackPressed();
    }

    private void animTopIn() {
        Animation anim_top_in = AnimationUtils.loadAnimation(this,R.anim.anim_top_in);
        mLayoutMain.startAnimation(anim_top_in);
    }

    private void animTopOut() {
        Animation anim_top_out = AnimationUtils.loadAnimation(this,R.anim.anim_top_out);
        mLayoutMain.startAnimation(anim_top_out);
    }

    private void loadDatas() {
        // The database query runs on an io thread; both outcomes are delivered on the main thread,
        // where the adapter and views are touched.
        mDisposable = Observable.create(new ObservableOnSubscribe<List<Groupp>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<Groupp>> emitter) throws Exception {
                String userId = SpManager.getUserId(mContext);
                List<Groupp> groupLists = DaoManager.getInstance(mContext).queryGroupList(userId);
                // A null or empty result becomes an error so the error consumer runs, and that
                // path still calls updateDatas with an empty list.
                if (groupLists != null && groupLists.size() > 0) {
                    emitter.onNext(groupLists);
                } else {
                    emitter.onError(new Exception());
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Groupp>>() {
                    @Override
                    public void accept(List<Groupp> groupLists) throws Throwable {
                        if (mAdapter != null) {
                            mAdapter.updateDatas(groupLists);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        if (mAdapter != null) {
                            // A fresh mutable list is passed because updateDatas sorts the list in
                            // place and the adapter reads its size.
                            mAdapter.updateDatas(new ArrayList<>());
                        }
                    }
                });
    }

    /**
     * Clears every selected flag, then sets the flag on the group whose target equals the stored
     * group id; that group's portrait and name go to the header, the arrow turns up and the panel
     * slides in. Example: stored id "g2" and groups g1, g2, g3 leave only g2 flagged. With no
     * match, the header is left as it was and no slide-in plays.
     */
    private void updateGroupSelected(List<Groupp> groupLists) {
        if (groupLists == null) {
            return;
        }
        String groupId = SpManager.getGroupId(mContext);
        for (int i = 0; i < groupLists.size(); i++) {
            Groupp groupp = groupLists.get(i);
            groupp.setSelected(0);
            if (TextUtils.equals(groupId, groupp.getTarget())) {
                groupp.setSelected(1);
                updateGroupHead(groupp.getPortrait());
                mTvGroupName.setText(groupp.getName());
                mImgArrow.setImageResource(R.mipmap.icon_arrow_up);
                animTopIn();
            }
        }
    }

    /**
     * A non-empty portrait URL is loaded as a circle-cropped bitmap, with the default head shown
     * on error. An empty or null URL first clears any Glide request on the view, so an earlier
     * load cannot replace the default image afterwards.
     */
    private void updateGroupHead(String portrait) {
        if (!TextUtils.isEmpty(portrait)) {
            Glide.with(this)
                    .asBitmap()
                    .load(portrait)
                    .error(R.mipmap.icon_group_head_default)
                    .circleCrop()
                    .into(mImgGroupHead);
        } else {
            Glide.with(this).clear(mImgGroupHead);
            mImgGroupHead.setImageResource(R.mipmap.icon_group_head_default);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed close from onGroupSelected so it cannot run after the activity
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    /**
     * Acts only when a group id is already stored and differs from the tapped group's target.
     * Tapping the current group, or tapping any group while no id is stored, does nothing here and
     * the screen stays open.
     */
    private void onGroupSelected(Groupp groupp) {
        if (groupp == null) {
            return;
        }
        String groupId = SpManager.getGroupId(mContext);
        if (!TextUtils.isEmpty(groupId) && !groupId.equals(groupp.getTarget())) {
            // send stats event
            Map<String,String> params = new HashMap<>();
            if (TextUtils.equals(mWhereFrom, LocatorFragment.class.getSimpleName())) {
                params.put("type", "locator");
            } else {
                params.put("type", "group");
            }
            StatsManager.sendEvent(mContext, "group_switch", params);

            // switch to the selected group
            mProgressbar.setVisibility(View.VISIBLE);

            // The id is saved before the broadcast goes out, so anything reading the stored group
            // id after receiving it gets the new value.
            SpManager.setGroupId(mContext, groupp.getTarget());
            mTvGroupName.setText(groupp.getName());
            updateGroupHead(groupp.getPortrait());
            mImgArrow.setImageResource(R.mipmap.icon_arrow_down);
            sendBroadcast(new Intent(AppConstant.ACTION_UPDATE_GROUP_LIST));
            if (mHandler != null) {
                // The progress bar stays visible for 500 ms, then onBackPressed plays the
                // slide-out and finishes the activity.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressbar.setVisibility(View.GONE);
                        onBackPressed();
                    }
                }, 500);
            }
        }
    }

    /**
     * Static nested adapter that reaches the activity through a field. It holds whichever list
     * updateDatas was last given, and rows read their selected flag from that list.
     */
    static class MyGroupsAdapter extends RecyclerView.Adapter<MyGroupsAdapter.MyViewHolder> implements View.OnClickListener {
        private GroupListActivity mActivity;
        private List<Groupp> mGroupLists;

        public MyGroupsAdapter(GroupListActivity activity, List<Groupp> groupLists) {
            mActivity = activity;
            mGroupLists = groupLists;
        }

        /**
         * Keeps the caller's list rather than a copy, sorts it in place, lets the activity mark
         * the current group, and redraws last so binding sees both the sorted order and the flags.
         */
        public void updateDatas(List<Groupp> groupLists) {
            mGroupLists = groupLists;
            sortList();
            mActivity.updateGroupSelected(mGroupLists);
            notifyDataSetChanged();
        }

        private void sortList() {
            Collections.sort(mGroupLists, new Comparator<Groupp>() {
                @Override
                public int compare(Groupp o1, Groupp o2) {
                    // Case-insensitive name order; for example "beta", "Alpha", "carol" becomes
                    // Alpha, beta, carol.
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_my_groups, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Every row shares this adapter as its click listener.
            holder.itemView.setOnClickListener(this);
            holder.itemView.setTag(holder);
            // the item view id holds its position for onClick
            holder.itemView.setId(position);

            Groupp groupp = mGroupLists.get(position);
            String portrait = groupp.getPortrait();
            if (!TextUtils.isEmpty(portrait)) {
                Glide.with(mActivity)
                        .asBitmap()
                        .load(portrait)
                        .error(R.mipmap.icon_group_head_default)
                        .circleCrop()
                        .into(holder.imgHead);
            } else {
                // Recycled rows can still hold an earlier group's image or a pending load, so the
                // request is cleared before the default head is set.
                Glide.with(mActivity).clear(holder.imgHead);
                holder.imgHead.setImageResource(R.mipmap.icon_group_head_default);
            }
            String groupName = groupp.getName();
            holder.tvGroupName.setText(groupName);

            // A flag of 1 shows the marker view and the right icon; otherwise they are INVISIBLE,
            // which keeps their space so rows do not shift.
            if (groupp.getSelected() == 1) {
                holder.itemView.setSelected(true);
                holder.view.setVisibility(View.VISIBLE);
                holder.imgRight.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setSelected(false);
                holder.view.setVisibility(View.INVISIBLE);
                holder.imgRight.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mGroupLists.size();
        }

        @Override
        public void onClick(View v) {
            // The list position is read back from the view id that onBindViewHolder assigned.
            int id = v.getId();
            // The activity handles the tap first; the flags are then updated here so the tapped
            // row shows as selected at once, even when onGroupSelected did nothing because the
            // group was already current.
            mActivity.onGroupSelected(mGroupLists.get(id));
            // update datas
            for (int i = 0; i < mGroupLists.size(); i++) {
                mGroupLists.get(i).setSelected(0);
            }
            mGroupLists.get(v.getId()).setSelected(1);
            notifyDataSetChanged();
        }

        /**
         * Caches the child views of one row layout so binding does not look them up again.
         */
        static class MyViewHolder extends RecyclerView.ViewHolder {
            View view;
            ImageView imgHead;
            TextView tvGroupName;
            ImageView imgRight;

            public MyViewHolder(View itemView) {
                super(itemView);
                view = itemView.findViewById(R.id.view);
                imgHead = itemView.findViewById(R.id.iv_group_head);
                tvGroupName = itemView.findViewById(R.id.tv_group_name);
                imgRight = itemView.findViewById(R.id.iv_right);
            }
        }
    }
}
