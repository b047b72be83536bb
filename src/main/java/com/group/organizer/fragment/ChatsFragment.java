/*
 * Shows the signed-in user's groups in a horizontal strip and their decrypted conversations in a
 * vertical list. Groups come from the local database and conversations from the E2EE chat helper.
 * onCreateView wires both RecyclerViews, registers this fragment for six kinds of group, message
 * and conversation events, and runs both refreshes. Group and member events rebuild both lists;
 * message and unread-clear events rebuild only the conversation list. onDestroyView removes the
 * same six registrations. The conversation refresh also keeps a conversation count in shared
 * preferences and sends stats events when that count grows.
 */
package com.group.organizer.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.model.ConversationInfo;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.OnConversationInfoUpdateListener;
import cn.wildfirechat.remote.OnGroupInfoUpdateListener;
import cn.wildfirechat.remote.OnSendMessageListener;

import com.group.organizer.R;
import com.group.organizer.adapter.ChatGroupsAdapter;
import com.group.organizer.adapter.ConversationListAdapter;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.sp.AppSp;
import com.im.e2ee.E2EEChatHelper;
import com.im.e2ee.E2EEChatManager;
import com.im.e2ee.bean.DecryptConversationInfo;
import com.im.e2ee.bean.DecryptMessage;
import com.im.e2ee.bean.GroupAction;
import com.im.e2ee.bean.GroupMemberInfo;
import com.im.e2ee.callback.GetConversationsCallback;
import com.im.e2ee.callback.OnGroupActionListener;
import com.im.e2ee.callback.OnGroupMemberInfosUpdateListener;
import com.im.e2ee.callback.OnReceiveDecryMessageListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatsFragment extends BaseFragment implements OnGroupActionListener, OnGroupInfoUpdateListener, OnGroupMemberInfosUpdateListener, OnReceiveDecryMessageListener, OnSendMessageListener, OnConversationInfoUpdateListener {
    private FragmentActivity mActivity;
    private LinearLayout llNoChats;
    private RecyclerView rvFriend, rvConversation;
    private ChatGroupsAdapter adapterGroup;
    /**
     * Replaced on each successful refreshGroup; the DAO list is sorted in place and then handed to
     * the group adapter.
     */
    private List<Groupp> groupInfos;
    private ConversationListAdapter adapterConversation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here and used as the context for toasts, the DAO, preferences and stats,
        // including inside the asynchronous conversation callback.
        mActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chats, container, false);
        // initView must run before initData, because both refreshes write into the adapters and
        // views assigned there.
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        llNoChats = f(view, R.id.ll_no_chats);
        rvFriend = f(view, R.id.rv_friends);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rvFriend.setLayoutManager(linearLayoutManager);
        adapterGroup = new ChatGroupsAdapter();
        rvFriend.setAdapter(adapterGroup);


        rvConversation = f(view, R.id.rv_conversation);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(mActivity);
        linearLayoutManager2.setOrientation(RecyclerView.VERTICAL);
        // Both adapters exist before any data arrives, so the refresh methods can always call
        // their setters.
        adapterConversation = new ConversationListAdapter();
        rvConversation.setLayoutManager(linearLayoutManager2);
        rvConversation.setAdapter(adapterConversation);
    }

    private void initData() {
        // Listeners are registered from onCreateView rather than onCreate, so their lifetime
        // matches the view that every callback updates.
        E2EEChatManager.addGroupActionListener(this);
        E2EEChatManager.addGroupInfoUpdateListener(this);
        E2EEChatManager.addGroupMembersUpdateListener(this);
        E2EEChatHelper.addReceiveDecryMessageListener(this);
        E2EEChatHelper.addOnSendMessageListener(this);
        ChatManager.Instance().addConversationInfoUpdateListener(this);
        refreshGroup();
        refreshConversation();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Mirrors each registration in initData; without these, callbacks would keep refreshing
        // views that no longer exist.
        E2EEChatManager.removeGroupActionListener(this);
        E2EEChatManager.removeGroupInfoUpdateListener(this);
        E2EEChatManager.removeGroupMembersUpdateListener(this);
        E2EEChatHelper.removeReceiveDecryMessageListener(this);
        E2EEChatHelper.removeOnSendMessageListener(this);
        ChatManager.Instance().removeConversationInfoUpdateListener(this);
        super.onDestroyView();
    }

    private void refreshGroup() {
        String userUid = SpManager.getUserId(mActivity);
        // With no stored user id the method returns early, so groupInfos and the strip keep
        // whatever they held before.
        if (TextUtils.isEmpty(userUid)) {
            Toast.makeText(mActivity, "You need to log in first", Toast.LENGTH_SHORT).show();
            return;
        } else {
            groupInfos = DaoManager.getInstance(mActivity).queryGroupList(userUid);
        }
        // An empty result shows a toast and clears the group strip.
        if (groupInfos == null || groupInfos.size() == 0) {
            Toast.makeText(mActivity, "No groups", Toast.LENGTH_SHORT).show();
            adapterGroup.setGroups(groupInfos);
        } else {
            // Case-insensitive order by name, e.g. "beta", "Alpha", "gamma" becomes "Alpha",
            // "beta", "gamma".
            Collections.sort(groupInfos, (lhs, rhs) -> lhs.getName().compareToIgnoreCase(rhs.getName()));
            adapterGroup.setGroups(groupInfos);
        }
    }

    private void refreshConversation() {
        // The result arrives asynchronously, and only inside the callback are the list and the
        // empty placeholder toggled.
        E2EEChatHelper.getConversations(new GetConversationsCallback() {
            @Override
            public void onSuccess(List<DecryptConversationInfo> decryptConversationInfos) {
                if (decryptConversationInfos != null && decryptConversationInfos.size() > 0) {
                    adapterConversation.setConversations(decryptConversationInfos);
                    llNoChats.setVisibility(View.GONE);
                    rvConversation.setVisibility(View.VISIBLE);
                    // A value of -1 means no count has been stored yet.
                    int chatConversationCount = AppSp.get(mActivity, "statistic.sp", "chatConversationCount", -1);
                    // Example: stored 3, now 5 sends a count event with "5" and stores 5. Stored
                    // -1, now 2 also sends the first-message event. Stored 5, now 4 sends nothing
                    // and leaves 5 stored.
                    if (chatConversationCount < decryptConversationInfos.size()) {//logic for chat conversation event.
                        if (chatConversationCount == -1) {//first message reminder
                            StatsManager.sendEvent(mActivity, "chats_message_have_first");
                        }
                        Map<String, String> map = new HashMap<>();
                        map.put("count", String.valueOf(decryptConversationInfos.size()));
                        StatsManager.sendEvent(mActivity, "chats_coversation_count", map);
                        AppSp.put(mActivity, "statistic.sp", "chatConversationCount", decryptConversationInfos.size());
                    }
                } else {
                    llNoChats.setVisibility(View.VISIBLE);
                    rvConversation.setVisibility(View.GONE);

                }
            }

            @Override
            public void onFailed(int error) {
                // The numeric error code is appended to the toast, and the empty placeholder
                // replaces the list.
                Toast.makeText(mActivity, "Get conversations error：" + error, Toast.LENGTH_SHORT).show();
                llNoChats.setVisibility(View.VISIBLE);
                rvConversation.setVisibility(View.GONE);

            }
        });
    }


    @Override
    public void onGroupAction(GroupAction groupAction, String s, String s1, List<String> list) {
        // Any group action rebuilds both the group strip and the conversation list.
        refreshGroup();
        refreshConversation();
    }

    @Override
    public void onGroupInfoUpdate(List<GroupInfo> list) {
        refreshGroup();
        refreshConversation();
    }

    @Override
    public void onGroupMembersUpdate(String s, List<GroupMemberInfo> list) {
        refreshGroup();
        refreshConversation();

    }

    @Override
    public void onReceiveMessage(List<DecryptMessage> list, boolean hasMore) {
        // Incoming messages rebuild only the conversation list; the group strip is left alone.
        refreshConversation();
    }

    @Override
    public void onSendSuccess(Message message) {
        refreshConversation();

    }

    @Override
    public void onSendFail(Message message, int i) {
        refreshConversation();

    }

    /**
     * The list is rebuilt at prepare time and again on success or failure, so one sent message
     * triggers two refreshes.
     */
    @Override
    public void onSendPrepare(Message message, long l) {
        refreshConversation();

    }

    @Override
    public void onConversationUnreadStatusClear(ConversationInfo conversationInfo) {
        refreshConversation();
    }

    /**
     * Draft, silent and top updates are ignored; the list is not refreshed for them.
     */
    @Override
    public void onConversationDraftUpdate(ConversationInfo conversationInfo, String s) {

    }

    @Override
    public void onConversationSilentUpdate(ConversationInfo conversationInfo, boolean b) {

    }

    @Override
    public void onConversationTopUpdate(ConversationInfo conversationInfo, boolean b) {

    }
}
