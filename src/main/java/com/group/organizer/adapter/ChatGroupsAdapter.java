/*
 * Binds a list of Groupp records to item_chat_group rows, each showing the group's portrait
 * cropped to a circle and its name, with a tap opening ChatActivity on that group's conversation.
 * setGroups replaces the whole list and redraws every row, and until it is called the adapter
 * reports no items.
 */
package com.group.organizer.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.model.Conversation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.group.organizer.R;
import com.group.organizer.activity.ChatActivity;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.utils.SystemUtil;

import java.util.List;

public class ChatGroupsAdapter extends RecyclerView.Adapter<ChatGroupsAdapter.GroupViewHolder> {

    /**
     * The caller's list itself is stored, not a copy. It is null until setGroups runs, and
     * getItemCount treats that as empty.
     */
    private List<Groupp> groups;

    public void setGroups(List<Groupp> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_group, parent, false);
        return new GroupViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        // Horizontal padding is set on every bind because a recycled view keeps the previous row's
        // padding, while top and bottom are kept as they are. The first row gets 20 on the left
        // and 10 on the right, the last row the reverse, and the others 10 on both sides, each
        // converted by SystemUtil.dip2px. Neighbouring rows therefore sit 10 + 10 apart. A
        // single-item list matches position 0 first, so it gets 20 left and 10 right.
        if (position == 0) {
            holder.itemView.setPadding(SystemUtil.dip2px(holder.itemView.getContext(), 20), holder.itemView.getPaddingTop(), SystemUtil.dip2px(holder.itemView.getContext(), 10), holder.itemView.getPaddingBottom());
        } else if (position == groups.size() - 1) {
            holder.itemView.setPadding(SystemUtil.dip2px(holder.itemView.getContext(), 10), holder.itemView.getPaddingTop(), SystemUtil.dip2px(holder.itemView.getContext(), 20), holder.itemView.getPaddingBottom());
        } else {
            holder.itemView.setPadding(SystemUtil.dip2px(holder.itemView.getContext(), 10), holder.itemView.getPaddingTop(), SystemUtil.dip2px(holder.itemView.getContext(), 10), holder.itemView.getPaddingBottom());
        }
        Groupp groupp = groups.get(position);
        // The default group icon shows while the portrait loads and also replaces it if the load
        // fails.
        Glide.with(holder.itemView.getContext()).load(groupp.getPortrait()).apply(new RequestOptions().placeholder(R.mipmap.icon_group_head_default).error(R.mipmap.icon_group_head_default)).circleCrop().into(holder.ivHead);
        holder.tvName.setText(groupp.getName());

        // The listener is replaced on every bind, so a recycled row opens the group it now shows.
        holder.itemView.setOnClickListener(view -> holder.itemView.getContext().startActivity(ChatActivity.buildConversationIntent(holder.itemView.getContext(), Conversation.ConversationType.Group, groupp.getTarget(), "group")));
    }

    @Override
    public int getItemCount() {
        return groups != null ? groups.size() : 0;
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {

        ImageView ivHead;
        TextView tvName;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            // Despite the friend-style ids, these are the group row's head image and name.
            ivHead = itemView.findViewById(R.id.iv_friend_head);
            tvName = itemView.findViewById(R.id.tv_friend_name);
        }

    }

}
