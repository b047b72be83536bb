/*
 * Lists group members on the edit screen in the order owners, the signed-in user, managers, normal
 * members and other types. A more-menu icon appears only on rows the user may act on. sortList
 * reorders the given list in place and records the user's own member type in mMyMemberType.
 * onBindViewHolder compares that type with each member's type to show or hide the menu icon, and
 * passes both types to the holder. The holder also measures its own height once; a tap on the menu
 * icon sends these values, with the row's user id and name, to OnAdapterCallback.
 */
package com.group.organizer.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.group.organizer.R;
import com.group.organizer.activity.GroupEditActivity;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.manager.SpManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemberManagementAdapter extends RecyclerView.Adapter<MemberManagementAdapter.ViewHolder> {

    private GroupEditActivity mActivity;

    private List<GroupMember> mMemberList;

    private LayoutInflater mInflater;

    private OnAdapterCallback mOnAdapterCallback;

    /**
     * Set only by sortList when the signed-in user is found in the list; otherwise it keeps its
     * previous value, starting at 0.
     */
    private int mMyMemberType;

    /**
     * A null list skips sorting and leaves mMemberList null, which getItemCount reports as 0 rows.
     */
    public MemberManagementAdapter(GroupEditActivity activity, List<GroupMember> data, OnAdapterCallback onAdapterCallback) {
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        if (data != null) {
            mMemberList = data;
            sortList();
        }
        mOnAdapterCallback = onAdapterCallback;
    }

    /**
     * Null is ignored and the old rows stay; otherwise the list is sorted in place and all rows
     * are rebound.
     */
    public void updateDatas(List<GroupMember> members) {
        if (members != null) {
            mMemberList = members;
            sortList();
            notifyDataSetChanged();
        }
    }

    /**
     * The user id is tested first, so the user's row gets its own bucket whatever its type. Owner,
     * manager and normal types follow, and any other type falls to others.
     */
    private void sortList() {
        // Owner | User | Managers | Normal | Others
        String userId = SpManager.getUserId(mActivity);
        List<GroupMember> owners = new ArrayList<>();
        List<GroupMember> managers = new ArrayList<>();
        List<GroupMember> normals = new ArrayList<>();
        List<GroupMember> others = new ArrayList<>();
        List<GroupMember> users = new ArrayList<>();
        for (int i = 0; i < mMemberList.size(); i++){
            GroupMember member = mMemberList.get(i);

            if (TextUtils.equals(userId, member.getUserId())) {
                users.add(member);

                mMyMemberType = member.getType();
            } else if (member.getType() == GroupMember.GroupMemberType.Owner.value()) {
                owners.add(member);
            } else if (member.getType() == GroupMember.GroupMemberType.Manager.value()) {
                managers.add(member);
            } else if (member.getType() == GroupMember.GroupMemberType.Normal.value()) {
                normals.add(member);
            } else {
                others.add(member);
            }
        }
        // A member without a name sorts as an empty name, before the named ones. Owners and the
        // user's own row are not sorted.
        Collections.sort(normals, (p1, p2) -> {
            // Null names become empty, so "bob", null and "Ann" sort as the null-named member,
            // "Ann", "bob".
            String names1 = p1.getUserName() == null ? "" : p1.getUserName();
            String names2 = p2.getUserName() == null ? "" : p2.getUserName();
            return names1.compareToIgnoreCase(names2);
        });
        Collections.sort(managers, (p1, p2) -> {
            String names1 = p1.getUserName() == null ? "" : p1.getUserName();
            String names2 = p2.getUserName() == null ? "" : p2.getUserName();
            return names1.compareToIgnoreCase(names2);
        });
        Collections.sort(others, (p1, p2) -> {
            String names1 = p1.getUserName() == null ? "" : p1.getUserName();
            String names2 = p2.getUserName() == null ? "" : p2.getUserName();
            return names1.compareToIgnoreCase(names2);
        });
        // Refilling the same list object reorders the caller's list as well.
        mMemberList.clear();
        mMemberList.addAll(owners);
        mMemberList.addAll(users);
        mMemberList.addAll(managers);
        mMemberList.addAll(normals);
        mMemberList.addAll(others);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_group_member_management, parent, false);
        return new ViewHolder(mActivity, mOnAdapterCallback, view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        GroupMember member = mMemberList.get(position);
        String url = member.getPhotoUrl();
        // The request is bound to the row's image view, so binding the row again cancels the
        // request of the member it showed before.
        if (!TextUtils.isEmpty(url)) {
            Glide.with(mActivity)
                    .asBitmap()
                    .load(url)
                    .error(R.mipmap.icon_group_head_default)
                    .circleCrop()
                    .into(holder.imgUserHead);
        } else {
            // Clearing stops a load still running for the row's previous member from replacing the
            // default avatar.
            Glide.with(mActivity).clear(holder.imgUserHead);
            holder.imgUserHead.setImageResource(R.mipmap.icon_head_default);
        }

        if (member.getType() == GroupMember.GroupMemberType.Owner.value()) {
            holder.imgAdmin.setVisibility(View.VISIBLE);
            holder.imgAdmin.setImageResource(R.mipmap.icon_owner);
        } else if (member.getType() == GroupMember.GroupMemberType.Manager.value()) {
            holder.imgAdmin.setVisibility(View.VISIBLE);
            holder.imgAdmin.setImageResource(R.mipmap.icon_administrator);
        } else {
            holder.imgAdmin.setVisibility(View.GONE);
        }
        // An owner sees the menu on every row except owners' rows, a manager only on rows that are
        // neither owner nor manager, and anyone else on no row. A manager's list, for example,
        // shows it on normal and other-type rows only.
        if (mMyMemberType == GroupMember.GroupMemberType.Owner.value()) {
            if (member.getType() == GroupMember.GroupMemberType.Owner.value()) {
                holder.imgMenuMore.setVisibility(View.GONE);
            } else {
                holder.imgMenuMore.setVisibility(View.VISIBLE);
            }
        } else if (mMyMemberType == GroupMember.GroupMemberType.Manager.value()) {
            if (member.getType() == GroupMember.GroupMemberType.Owner.value()
                    || member.getType() == GroupMember.GroupMemberType.Manager.value()) {
                holder.imgMenuMore.setVisibility(View.GONE);
            } else {
                holder.imgMenuMore.setVisibility(View.VISIBLE);
            }
        } else {
            holder.imgMenuMore.setVisibility(View.GONE);
        }

        holder.tvUserName.setText(member.getUserName());

        // The tag holds the user id that onClick passes to the callback.
        holder.itemView.setId(position);
        holder.itemView.setTag(member.getUserId());
        // Stored so the menu tap can report both types without asking the adapter.
        holder.setMyAndMemberType(member.getType(), mMyMemberType);
    }

    @Override
    public int getItemCount() {
        return mMemberList != null ? mMemberList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private GroupEditActivity activity;

        private View itemView;

        private ImageView imgUserHead;

        private ImageView imgAdmin;

        private TextView tvUserName;

        private ImageView imgMenuMore;

        private OnAdapterCallback onAdapterCallback;

        private int itemHeight;

        private int memberType;

        private int myMemberType;

        public ViewHolder(GroupEditActivity activity, OnAdapterCallback onAdapterCallback, View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.activity = activity;
            // Copied at creation, so a later setOnAdapterCallback does not reach this holder.
            this.onAdapterCallback = onAdapterCallback;
            imgUserHead = itemView.findViewById(R.id.iv_user_head);
            imgAdmin = itemView.findViewById(R.id.iv_admin_flag);
            tvUserName = itemView.findViewById(R.id.tv_user_name);
            imgMenuMore = itemView.findViewById(R.id.iv_menu_more);
            imgMenuMore.setOnClickListener(this);
            itemView.setOnClickListener(this);
            // Read from a posted runnable because the freshly inflated row has not been measured
            // yet; itemHeight stays 0 until it runs.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    itemHeight = itemView.getHeight();
                }
            });
        }

        public void setMyAndMemberType(int memberType, int myMemberType){
            this.memberType = memberType;
            this.myMemberType = myMemberType;
        }

        @Override
        public void onClick(View view) {
            // Only the menu icon acts; the row is registered as a listener too, but a row tap does
            // nothing here.
            if (view.getId() == R.id.iv_menu_more) {
                if (itemView != null) {
                    Object tag = itemView.getTag();
                    if (tag != null) {
                        if (onAdapterCallback != null) {
                            onAdapterCallback.onCallback(view, itemHeight, tag.toString(), tvUserName.getText().toString(), memberType, myMemberType);
                        }
                    }
                }
            }
        }
    }

    public interface OnAdapterCallback{
        /**
         * Receives the tapped menu view, the row height, the member's user id and displayed name,
         * the member's type and the signed-in user's type.
         */
        void onCallback(View view, int itemHeight, String userId, String userName, int memberType, int myMemberType);
    }

    /**
     * Only holders created after this call get the new callback.
     */
    public void setOnAdapterCallback(OnAdapterCallback onAdapterCallback) {
        mOnAdapterCallback = onAdapterCallback;
    }
}
