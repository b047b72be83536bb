package com.group.organizer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GetGroupInfoCallback;
import cn.wildfirechat.remote.OnSendMessageListener;
import cn.wildfirechat.remote.SendMessageCallback;

import com.group.organizer.R;
import com.group.organizer.adapter.ChatMessageAdapter;
import com.group.organizer.bean.UIMessage;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.FileUtil;
import com.group.organizer.utils.ToastUtil;
import com.im.e2ee.E2EEChatHelper;
import com.im.e2ee.E2EEChatManager;
import com.im.e2ee.bean.DecryptMessage;
import com.im.e2ee.callback.GetEncryptMessageCallback;
import com.im.e2ee.callback.OnReceiveDecryMessageListener;
import com.im.e2ee.content.TextMessageBean;
import com.im.e2ee.message.EncryptImageMessageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One end-to-end encrypted conversation, a group or a single peer: its decrypted messages (older
 * pages when scrolled to the top, local ones first, then the server's), sending text and gallery
 * pictures, and resending a failed message. New and sent messages arrive live through
 * E2EEChatHelper's listeners. What is shown here is read: the chat list shows no unread count for it.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener,
        OnReceiveDecryMessageListener, OnSendMessageListener, ChatMessageAdapter.OnResendListener {
    private static final String EXTRA_TYPE = "conversationType";
    private static final String EXTRA_TARGET = "target";
    private static final String EXTRA_FROM = "from";
    private static final int REQUEST_PICK_IMAGE = 18;
    /** The most characters of a text message (the input's maxLength in activity_chat). */
    private static final int MAX_TEXT_LENGTH = 500;
    /** A longer gap than this between two messages shows the time again. */
    private static final long TIME_GAP = 5 * 60 * 1000L;

    private Context mContext;
    private Conversation mConversation;
    private RecyclerView mRvMessage;
    private EditText mEtMessage;
    private ChatMessageAdapter mAdapter;
    /**
     * Sorted by server time, then by message id, so index 0 is the oldest. The adapter shows this
     * same list object.
     */
    private final List<UIMessage> mMessages = new ArrayList<>();
    /**
     * Only one page request at a time. Every success and every failure resets it.
     */
    private boolean mLoading;
    /**
     * mHasMoreLocal comes from the store. mHasMoreRemote goes false on the first empty server
     * page. Paging back ends when both are false.
     */
    private boolean mHasMoreLocal = true;
    private boolean mHasMoreRemote = true;
    /** Messages sent successfully while this screen is open. */
    private int mSentCount;

    /**
     * The intent that opens the conversation with target (a group id or a user id); from ("group"
     * or "conversation") tells the statistics where it was opened.
     */
    public static Intent buildConversationIntent(Context context, Conversation.ConversationType type, String target, String from) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TARGET, target);
        intent.putExtra(EXTRA_FROM, from);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        CompatUtil.compat(this, Color.TRANSPARENT);
        CompatUtil.setStatusTextColor(true, this);
        mContext = this;
        Conversation.ConversationType type = (Conversation.ConversationType) getIntent().getSerializableExtra(EXTRA_TYPE);
        String target = getIntent().getStringExtra(EXTRA_TARGET);
        // Without both values there is no conversation. Finishing here leaves mAdapter null, which
        // onDestroy checks for.
        if (type == null || TextUtils.isEmpty(target)) {
            finish();
            return;
        }
        mConversation = new Conversation(type, target);
        initViews();
        showTitle();

        // Listeners are added before the first load, so a message that arrives during the load is
        // not lost. One that also comes with the page ends up in the same entry through
        // addMessages.
        E2EEChatHelper.addReceiveDecryMessageListener(this);
        E2EEChatHelper.addOnSendMessageListener(this);
        loadMessages();
        // Opening the conversation marks it read for the chat list.
        ChatManager.Instance().clearUnreadStatus(mConversation);

        Map<String, String> map = new HashMap<>();
        map.put(StatsManager.FROM, getIntent().getStringExtra(EXTRA_FROM));
        StatsManager.sendEvent(mContext, StatsManager.CHATS_DETAIL_PV, map);
    }

    private void initViews() {
        f(R.id.iv_back).setOnClickListener(this);
        f(R.id.btn_send).setOnClickListener(this);
        f(R.id.iv_image).setOnClickListener(this);

        mEtMessage = f(R.id.et_message);
        mEtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing (not deleting) up to the limit tells the user that no more fits.
                if (count > before && s.length() >= MAX_TEXT_LENGTH) {
                    StatsManager.sendEvent(mContext, StatsManager.CHATS_WORD_LIMIT);
                    ToastUtil.showBottom(mContext, getString(R.string.chat_word_limit, MAX_TEXT_LENGTH));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mRvMessage = f(R.id.rv_message);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        // A short conversation sits at the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        mRvMessage.setLayoutManager(layoutManager);
        mAdapter = new ChatMessageAdapter(mMessages, this);
        mRvMessage.setAdapter(mAdapter);
        mRvMessage.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Scrolling up to the top loads the page before the oldest message shown.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) {
                    loadOlderMessages();
                }
            }
        });
    }

    /**
     * The group's name, or the peer's display name.
     */
    private void showTitle() {
        TextView tvTitle = f(R.id.tv_title);
        if (mConversation.type == Conversation.ConversationType.Group) {
            E2EEChatManager.getGroupInfo(mConversation.target, false, new GetGroupInfoCallback() {
                @Override
                public void onSuccess(GroupInfo groupInfo) {
                    tvTitle.setText(groupInfo.name);
                }

                @Override
                public void onFail(int errorCode) {
                }
            });
        } else {
            // Without local user info, the title keeps what the layout gives it.
            UserInfo userInfo = ChatManager.Instance().getUserInfo(mConversation.target, false);
            if (userInfo != null) {
                tvTitle.setText(userInfo.displayName);
            }
        }
    }

    /**
     * The newest page of the conversation.
     */
    private void loadMessages() {
        // Set so that a scroll to the top cannot start an older page before the first page is in.
        mLoading = true;
        E2EEChatHelper.getEncryptMessages(mConversation, new GetEncryptMessageCallback() {
            @Override
            public void onSuccess(@NonNull List<DecryptMessage> decryMessages, boolean hasMore) {
                mLoading = false;
                mHasMoreLocal = hasMore;
                addMessages(decryMessages);
                scrollToBottom();
            }

            @Override
            public void onFail(int errorCode) {
                onLoadFailed();
            }
        });
    }

    /**
     * The page before the oldest message shown: from the local store while it has more, then from
     * the server until it answers an empty page.
     */
    private void loadOlderMessages() {
        // An empty list has no oldest id to page back from. The first load fills it.
        if (mLoading || mMessages.isEmpty() || (!mHasMoreLocal && !mHasMoreRemote)) {
            return;
        }
        mLoading = true;
        // Local pages come first. Only after the store reports no more do requests go to the
        // server.
        boolean local = mHasMoreLocal;
        // Index 0 is the oldest message after updateMessages' sort.
        long oldestId = mMessages.get(0).getMessage().getMessageId();
        GetEncryptMessageCallback callback = new GetEncryptMessageCallback() {
            @Override
            public void onSuccess(@NonNull List<DecryptMessage> decryMessages, boolean hasMore) {
                mLoading = false;
                if (local) {
                    mHasMoreLocal = hasMore;
                } else {
                    // The server's hasMore is not used. Only an empty page ends remote paging.
                    mHasMoreRemote = !decryMessages.isEmpty();
                }
                int before = mMessages.size();
                // before counts only new entries. With 20 shown and 15 older added, 35 − 20 = 15
                // is the position of the former top message. Replaced duplicates make the
                // difference smaller.
                addMessages(decryMessages);
                // Keep the message that was at the top in place.
                mRvMessage.scrollToPosition(Math.max(0, mMessages.size() - before));
            }

            @Override
            public void onFail(int errorCode) {
                onLoadFailed();
            }
        };
        if (local) {
            E2EEChatHelper.getEncryptMessages(mConversation, oldestId, callback);
        } else {
            E2EEChatHelper.getRemoteEncryptMessages(mConversation, oldestId, callback);
        }
    }

    /**
     * Failures may come on the SDK's thread.
     */
    private void onLoadFailed() {
        // A failed page leaves the has-more flags as they were, so the next scroll to the top asks
        // for the same page again.
        runOnUiThread(() -> {
            mLoading = false;
            ToastUtil.showBottom(mContext, R.string.chat_load_failed);
        });
    }

    /**
     * Puts the messages into the list (replacing the entry of the same message id), in time
     * order, and sets which ones head a time section or a run of one sender.
     */
    private void addMessages(List<DecryptMessage> decryMessages) {
        // The whole batch goes in first, then one sort and one refresh.
        for (DecryptMessage decryMessage : decryMessages) {
            UIMessage uiMessage = new UIMessage(decryMessage);
            int index = mMessages.indexOf(uiMessage);
            if (index >= 0) {
                mMessages.set(index, uiMessage);
            } else {
                mMessages.add(uiMessage);
            }
        }
        updateMessages();
    }

    private void updateMessages() {
        // Messages with the same server time are ordered by message id, so the order never changes
        // between refreshes.
        Collections.sort(mMessages, (lhs, rhs) -> {
            int byTime = Long.compare(lhs.getMessage().getServerTime(), rhs.getMessage().getServerTime());
            return byTime != 0 ? byTime : Long.compare(lhs.getMessage().getMessageId(), rhs.getMessage().getMessageId());
        });
        DecryptMessage previous = null;
        for (UIMessage uiMessage : mMessages) {
            DecryptMessage message = uiMessage.getMessage();
            // With messages at 0, 4 and 10 minutes, the first and the third show the time. The gap
            // of 4 minutes is not over the 5-minute limit, but the gap of 6 minutes is.
            uiMessage.setShowTime(previous == null || message.getServerTime() - previous.getServerTime() > TIME_GAP);
            // previous is null only for the first message, where isShowTime() is already true. The
            // || therefore never calls getSender() on null.
            uiMessage.setUserFirst(uiMessage.isShowTime() || !TextUtils.equals(previous.getSender(), message.getSender()));
            previous = message;
        }
        // The whole list is refreshed because sorting can move any entry.
        mAdapter.notifyDataSetChanged();
    }

    private void scrollToBottom() {
        if (!mMessages.isEmpty()) {
            mRvMessage.scrollToPosition(mMessages.size() - 1);
        }
    }

    /**
     * Decrypts the stored message on the SDK's work thread and shows it in its current state.
     * A message that is gone (resent under a new id) is left out.
     */
    private void refreshMessage(long messageId) {
        ChatManager.Instance().getWorkHandler().post(() -> {
            DecryptMessage decryMessage;
            try {
                decryMessage = E2EEChatHelper.getEncryptMessage(messageId);
            } catch (RuntimeException e) {
                return;
            }
            if (decryMessage == null) {
                return;
            }
            runOnUiThread(() -> {
                // The screen may have closed while the work thread ran.
                if (isDestroyed()) {
                    return;
                }
                addMessages(Collections.singletonList(decryMessage));
                scrollToBottom();
            });
        });
    }

    /** The outcome of one send; only a failure is shown here, the list follows the listeners. */
    private final SendMessageCallback mSendCallback = new SendMessageCallback() {
        @Override
        public void onSuccess(long messageUid, long timestamp) {
        }

        @Override
        public void onFail(int errorCode) {
            ToastUtil.showBottomOnUIThread(mContext, R.string.chat_send_failed);
        }

        @Override
        public void onPrepare(long messageId, long savedTime) {
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_send:
                // A blank or all-whitespace message is not sent.
                String text = mEtMessage.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                StatsManager.sendEvent(mContext, StatsManager.CHATS_TEXT_SEND_CLICK);
                TextMessageBean bean = new TextMessageBean();
                bean.setText(text);
                // The list is not touched here. The send listener's prepare and success calls
                // bring the message in.
                E2EEChatHelper.sendEncryptMessage(mConversation, bean, null, mSendCallback);
                // The input is cleared once the text is handed over, whether or not the send
                // succeeds later.
                mEtMessage.setText("");
                break;
            case R.id.iv_image:
                StatsManager.sendEvent(mContext, StatsManager.CHATS_IMAGE_CLICK);
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick sends nothing.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // The picture is sent by file path, so a uri that resolves to no path cannot be sent.
        String path = FileUtil.getPath(mContext, uri);
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showBottom(mContext, R.string.chat_image_unreadable);
            return;
        }
        StatsManager.sendEvent(mContext, StatsManager.CHATS_IMAGE_SEND);
        E2EEChatHelper.sendImageEncryptMessage(mConversation, path, mSendCallback);
    }

    @Override
    public void onResend(UIMessage message) {
        // The stored message is sent again under a new id, which the send listener adds.
        mMessages.remove(message);
        // The old entry leaves the list before the resend, so it is not still shown when the new
        // id arrives.
        updateMessages();
        E2EEChatHelper.resendMsg(message.getMessage().getMessageId());
    }

    @Override
    public void onReceiveMessage(@NonNull List<DecryptMessage> messages, boolean hasMore) {
        List<DecryptMessage> ours = new ArrayList<>();
        for (DecryptMessage message : messages) {
            // The listeners serve every conversation, so only this one's messages are taken.
            if (mConversation.equals(message.getConversation())) {
                ours.add(message);
            }
        }
        if (!ours.isEmpty()) {
            // seen here: not unread in the chat list
            ChatManager.Instance().clearUnreadStatus(mConversation);
            addMessages(ours);
            scrollToBottom();
        }
    }

    @Override
    public void onSendPrepare(Message message, long savedTime) {
        // At prepare the message is already stored. Refreshing shows it before the server answers.
        if (mConversation.equals(message.conversation)) {
            refreshMessage(message.messageId);
        }
    }

    @Override
    public void onSendSuccess(Message message) {
        if (!mConversation.equals(message.conversation)) {
            return;
        }
        refreshMessage(message.messageId);
        boolean group = mConversation.type == Conversation.ConversationType.Group;
        // Counts only successful sends in this conversation while the screen is open.
        mSentCount++;
        if (mSentCount == 1) {
            // the first message of this visit makes it a chat
            Map<String, String> map = new HashMap<>();
            map.put(StatsManager.TYPE, group ? "group" : "single");
            StatsManager.sendEvent(mContext, StatsManager.CHAT_COUNT, map);
        }
        Map<String, String> map = new HashMap<>();
        // Anything that is not an encrypted image counts as text.
        map.put(StatsManager.TYPE, message.content instanceof EncryptImageMessageContent ? "image" : "text");
        StatsManager.sendEvent(mContext, StatsManager.MESSAGE_COUNT, map);
    }

    @Override
    public void onSendFail(Message message, int errorCode) {
        // A message that was never stored has nothing to show or resend.
        if (mConversation.equals(message.conversation) && message.messageId != 0) {
            refreshMessage(message.messageId);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed first, so no callback reaches a destroyed screen.
        E2EEChatHelper.removeReceiveDecryMessageListener(this);
        E2EEChatHelper.removeOnSendMessageListener(this);
        // mAdapter is null when onCreate finished early.
        if (mAdapter != null) {
            mAdapter.release();
        }
        if (mSentCount > 0) {
            // how many messages one visit sent
            Map<String, String> map = new HashMap<>();
            map.put(StatsManager.COUNT, String.valueOf(mSentCount));
            StatsManager.sendEvent(mContext, StatsManager.CHATS_FREQUENCY, map);
        }
        super.onDestroy();
    }
}
