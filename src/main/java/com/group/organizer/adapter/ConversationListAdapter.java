/*
 * Renders DecryptConversationInfo entries as item_chat_conversation rows. Group conversations take
 * their title and portrait from the local group table through DaoManager, and other types take
 * them from ChatManager user info. Each row also shows a preview built from the last message's
 * sender and MessageBean, its time, its send status and the unread count. setConversations swaps
 * in a new list and redraws everything. Each holder owns a looping spinner animation that runs
 * only while its row is attached.
 */
package com.group.organizer.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.message.core.MessageDirection;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.group.organizer.R;
import com.group.organizer.activity.ChatActivity;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.utils.DateUtil;
import com.im.e2ee.bean.DecryptConversationInfo;
import com.im.e2ee.content.ImageMessageBean;
import com.im.e2ee.content.MessageBean;
import com.im.e2ee.content.TextMessageBean;

import java.util.List;

public class ConversationListAdapter extends RecyclerView.Adapter<ConversationListAdapter.ConversationViewHolder> {

    /**
     * Null until setConversations runs, and getItemCount returns 0 then.
     */
    private List<DecryptConversationInfo> conversationInfos;

    public void setConversations(List<DecryptConversationInfo> conversationInfos) {
        this.conversationInfos = conversationInfos;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_conversation, parent, false);
        return new ConversationViewHolder(view);
    }

    @SuppressLint({"CheckResult", "NotifyDataSetChanged"})
    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        DecryptConversationInfo info = conversationInfos.get(position);
        // Group rows query the local database on every bind. When a lookup returns null, the head
        // and name are not set on this bind.
        if (info.getConversation().type == Conversation.ConversationType.Group) {
            Groupp groupp = DaoManager.getInstance(holder.itemView.getContext()).queryGroup(info.getConversation().target);
            if (groupp != null) {
                Glide.with(holder.itemView.getContext()).load(groupp.getPortrait()).apply(new RequestOptions().placeholder(R.mipmap.icon_group_head_default).error(R.mipmap.icon_group_head_default)).circleCrop().into(holder.ivHead);
                holder.tvName.setText(groupp.getName());
            }
        } else {
            UserInfo userInfo = ChatManager.Instance().getUserInfo(info.getConversation().target, false);
            if (userInfo != null) {
                Glide.with(holder.itemView.getContext()).load(userInfo.portrait).apply(new RequestOptions().placeholder(R.mipmap.icon_head_default).error(R.mipmap.icon_head_default)).circleCrop().into(holder.ivHead);
                holder.tvName.setText(userInfo.displayName);
            }
        }
        // The sender's display name is always fetched, but it is used only for received messages.
        // Outgoing ones show the sender_self string, so the preview reads like "<sender_self>:
        // hello" or "<name>: <image_message>".
        String name = ChatManager.Instance().getUserInfo(info.getLastMessage().getSender(), true).displayName;
        String sender;
        if (info.getLastMessage().getDirection() == MessageDirection.Send) {
            sender = holder.itemView.getContext().getString(R.string.sender_self);
        } else {
            sender = name;
        }
        MessageBean messageBean = info.getLastMessage().getMessageBean();
        String content;
        // Text messages preview their own text and images show the image_message string. Any other
        // subtype, or a null bean, falls through to unknown_message_type.
        if (messageBean instanceof TextMessageBean) {
            content = ((TextMessageBean) messageBean).getText();
        } else if (messageBean instanceof ImageMessageBean) {
            content = holder.itemView.getContext().getString(R.string.image_message);
        } else {
            content = holder.itemView.getContext().getString(R.string.unknown_message_type);
        }
        holder.tvContent.setText(sender + ": " + content);
        holder.tvTime.setText(DateUtil.getLastUpdateTime(info.getLastMessage().getServerTime()));
        // Both status icons are set in every branch so a recycled row never keeps an old icon.
        // Sending shows only the spinner, Send_Failure shows only the failure icon, and Sent or
        // any other status hides both.
        switch (info.getLastMessage().getStatus()) {
            case Sending:
                holder.ivLoading.setVisibility(View.VISIBLE);
                holder.ivFailed.setVisibility(View.GONE);
                break;
            case Send_Failure:
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivFailed.setVisibility(View.VISIBLE);
                break;
            case Sent:
            default:
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivFailed.setVisibility(View.GONE);
                break;
        }

        // Counts above 99 are capped: 150 shows "99+", while 42 shows "42". Zero hides the badge
        // with INVISIBLE, which keeps its space in the layout, unlike GONE.
        if (info.getUnreadCount().unread > 0) {
            if (info.getUnreadCount().unread > 99) {
                holder.tvUnread.setText("99+");
            } else {
                holder.tvUnread.setText(String.valueOf(info.getUnreadCount().unread));
            }
            holder.tvUnread.setVisibility(View.VISIBLE);
        } else {
            holder.tvUnread.setVisibility(View.INVISIBLE);
        }

        // The lambda captures this bind's info, so a recycled row opens the conversation it
        // currently shows.
        holder.itemView.setOnClickListener(view -> holder.itemView.getContext().startActivity(ChatActivity.buildConversationIntent(holder.itemView.getContext(), info.getConversation().type, info.getConversation().target, "conversation")));

        // Only the last row gets decoration1. Because setConversations redraws all rows, a row
        // that stops being last is rebound with decoration2.
        holder.ivDecoration.setImageResource(position == conversationInfos.size() - 1 ? R.drawable.ic_conversation_list_decoration1 : R.drawable.ic_conversation_list_decoration2);
    }

    @Override
    public int getItemCount() {
        return conversationInfos != null ? conversationInfos.size() : 0;
    }

    static class ConversationViewHolder extends RecyclerView.ViewHolder {

        ImageView ivHead;
        TextView tvName;
        TextView tvContent;
        TextView tvTime;
        TextView tvUnread;
        ImageView ivLoading;
        ImageView ivFailed;
        ImageView ivDecoration;

        public ConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            ivHead = itemView.findViewById(R.id.iv_head);
            tvName = itemView.findViewById(R.id.tv_name);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvUnread = itemView.findViewById(R.id.tv_unread);
            ivLoading = itemView.findViewById(R.id.iv_loading);
            // The spinner rotates from 0 to 359 degrees every 800 ms and repeats while the row is
            // attached to the window, whether or not the icon is visible; a detached row (recycled,
            // or its screen closed) cancels it.
            ivLoading.setImageResource(R.drawable.ic_send_msg_loading);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(ivLoading, "rotation", 0f, 359f);
            objectAnimator.setDuration(800);
            objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(@NonNull View v) {
                    objectAnimator.start();
                }

                @Override
                public void onViewDetachedFromWindow(@NonNull View v) {
                    objectAnimator.cancel();
                }
            });
            // The failure image is set once per holder, and onBindViewHolder only toggles its
            // visibility.
            ivFailed = itemView.findViewById(R.id.iv_failed);
            ivFailed.setImageResource(R.drawable.ic_send_msg_failed);

            ivDecoration = itemView.findViewById(R.id.iv_decoration);
        }

    }
}
