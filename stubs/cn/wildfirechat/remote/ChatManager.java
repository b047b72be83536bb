// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only. It works against
// the IM server stand-in standin.im.ImServer that runs in this JVM for the host given to init.
package cn.wildfirechat.remote;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.wildfirechat.message.MediaMessageContent;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.message.UnknownMessageContent;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessageDirection;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.MessageStatus;
import cn.wildfirechat.message.core.PersistFlag;
import cn.wildfirechat.message.notification.AddGroupMemberNotificationContent;
import cn.wildfirechat.message.notification.CreateGroupNotificationContent;
import cn.wildfirechat.message.notification.DismissGroupNotificationContent;
import cn.wildfirechat.message.notification.KickoffGroupMemberNotificationContent;
import cn.wildfirechat.message.notification.QuitGroupNotificationContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.ConversationInfo;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.ModifyGroupInfoType;
import cn.wildfirechat.model.ModifyMyInfoEntry;
import cn.wildfirechat.model.UserInfo;
import standin.im.ImServer;

/**
 * The IM client: one per app (init), signed in as one user at a time (connect / disconnect). The
 * signed-in user's messages live in the server's store for that user, so users can take turns on one
 * device. Callbacks and listeners run on the main thread. Error codes are the server's
 * (ImServer.ERROR_*) or -1 (not connected / no server for the host) and -2 (file unreadable).
 * The lines arguments (message lines) are not used: there is one line.
 */
public class ChatManager {
    private static final String TAG = "ChatManager";
    private static final int ERROR_NOT_CONNECTED = -1;
    private static final int ERROR_FILE = -2;

    private static ChatManager instance;

    private final Application application;
    private final String host;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread workThread = new HandlerThread("ChatManager-work");
    private final Handler workHandler;
    private final Map<Integer, Class<? extends MessageContent>> contentClasses = new ConcurrentHashMap<>();
    private final ImServer.Client client = new Session();
    private final List<OnReceiveMessageListener> receiveListeners = new CopyOnWriteArrayList<>();
    private final List<OnSendMessageListener> sendListeners = new CopyOnWriteArrayList<>();
    private final List<OnGroupInfoUpdateListener> groupInfoListeners = new CopyOnWriteArrayList<>();
    private final List<OnGroupMembersUpdateListener> groupMembersListeners = new CopyOnWriteArrayList<>();
    private final List<OnUserInfoUpdateListener> userInfoListeners = new CopyOnWriteArrayList<>();
    private final List<OnConnectionStatusChangeListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<OnConversationInfoUpdateListener> conversationListeners = new CopyOnWriteArrayList<>();
    private volatile ImServer server;
    private volatile String userId;
    private volatile boolean logging;

    private ChatManager(Application application, String host) {
        this.application = application;
        this.host = host;
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        registerMessageContent(TextMessageContent.class);
        registerMessageContent(CreateGroupNotificationContent.class);
        registerMessageContent(AddGroupMemberNotificationContent.class);
        registerMessageContent(KickoffGroupMemberNotificationContent.class);
        registerMessageContent(QuitGroupNotificationContent.class);
        registerMessageContent(DismissGroupNotificationContent.class);
    }

    /**
     * Sets up the client for the IM server of imServerHost. Called again with another application or
     * host, it replaces the previous client (which is disconnected).
     */
    public static synchronized void init(Application application, String imServerHost) {
        if (instance != null) {
            if (instance.application == application && instance.host.equals(imServerHost)) {
                return;
            }
            instance.disconnect(true, false);
            instance.workThread.quitSafely();
        }
        instance = new ChatManager(application, imServerHost);
    }

    public static synchronized ChatManager Instance() {
        if (instance == null) {
            throw new IllegalStateException("ChatManager.init has not been called");
        }
        return instance;
    }

    /**
     * Logs connections and messages to logcat from now on.
     */
    public void startLog() {
        logging = true;
    }

    public Handler getWorkHandler() {
        return workHandler;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Context getApplicationContext() {
        return application;
    }

    /**
     * The signed-in user, or null.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * This installation's id, made once and kept in the app's preferences.
     */
    public synchronized String getClientId() {
        SharedPreferences sp = application.getSharedPreferences("im_client", Context.MODE_PRIVATE);
        String id = sp.getString("client_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("client_id", id).apply();
        }
        return id;
    }

    // ---- connection ----

    /**
     * Signs in as userId (signing out whoever was signed in). The status goes to the connection
     * listeners; messages kept for the user while away then go to the receive listeners.
     */
    public void connect(String userId, String token) {
        if (server != null) {
            disconnect(false, false);
        }
        ImServer target = ImServer.get(host);
        int status = OnConnectionStatusChangeListener.UNCONNECTED;
        if (target != null) {
            try {
                List<ImServer.StoredMessage> pending = target.connect(userId, token, client);
                this.userId = userId;
                this.server = target;
                status = OnConnectionStatusChangeListener.CONNECTED;
                if (!pending.isEmpty()) {
                    workHandler.post(() -> receive(pending));
                }
            } catch (ImServer.Refused e) {
                status = OnConnectionStatusChangeListener.TOKEN_INCORRECT;
            }
        }
        log("connect " + userId + ": " + status);
        int result = status;
        mainHandler.post(() -> {
            for (OnConnectionStatusChangeListener listener : connectionListeners) {
                listener.onConnectionStatusChange(result);
            }
        });
    }

    /**
     * Signs out. There is no push service and no local store here, so both flags change nothing.
     */
    public void disconnect(boolean disablePush, boolean cleanSession) {
        ImServer current = server;
        if (current == null) {
            return;
        }
        current.disconnect(userId, client);
        log("disconnect " + userId);
        server = null;
        userId = null;
        mainHandler.post(() -> {
            for (OnConnectionStatusChangeListener listener : connectionListeners) {
                listener.onConnectionStatusChange(OnConnectionStatusChangeListener.UNCONNECTED);
            }
        });
    }

    // ---- listeners ----

    public void addOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListeners.add(listener);
    }

    public void removeOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListeners.remove(listener);
    }

    public void addSendMessageListener(OnSendMessageListener listener) {
        sendListeners.add(listener);
    }

    public void removeSendMessageListener(OnSendMessageListener listener) {
        sendListeners.remove(listener);
    }

    public void addGroupInfoUpdateListener(OnGroupInfoUpdateListener listener) {
        groupInfoListeners.add(listener);
    }

    public void removeGroupInfoUpdateListener(OnGroupInfoUpdateListener listener) {
        groupInfoListeners.remove(listener);
    }

    public void addGroupMembersUpdateListener(OnGroupMembersUpdateListener listener) {
        groupMembersListeners.add(listener);
    }

    public void removeGroupMembersUpdateListener(OnGroupMembersUpdateListener listener) {
        groupMembersListeners.remove(listener);
    }

    public void addUserInfoUpdateListener(OnUserInfoUpdateListener listener) {
        userInfoListeners.add(listener);
    }

    public void removeUserInfoUpdateListener(OnUserInfoUpdateListener listener) {
        userInfoListeners.remove(listener);
    }

    public void addConnectionChangeListener(OnConnectionStatusChangeListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionChangeListener(OnConnectionStatusChangeListener listener) {
        connectionListeners.remove(listener);
    }

    public void addConversationInfoUpdateListener(OnConversationInfoUpdateListener listener) {
        conversationListeners.add(listener);
    }

    public void removeConversationInfoUpdateListener(OnConversationInfoUpdateListener listener) {
        conversationListeners.remove(listener);
    }

    // ---- messages ----

    /**
     * Makes received payloads of this class's ContentTag type decode into it.
     */
    public void registerMessageContent(Class<? extends MessageContent> contentClass) {
        ContentTag tag = contentClass.getAnnotation(ContentTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(contentClass + " has no @ContentTag");
        }
        contentClasses.put(tag.type(), contentClass);
    }

    /**
     * Saves the message (onPrepare with its new messageId), uploads the file of a media content that
     * has no remoteUrl yet, and sends it; the outcome goes to callback (may be null) and the send
     * listeners.
     */
    public void sendMessage(Message message, SendMessageCallback callback) {
        ImServer current = server;
        String me = userId;
        message.sender = me;
        message.direction = MessageDirection.Send;
        message.status = MessageStatus.Sending;
        if (current == null) {
            sendFailed(message, callback, ERROR_NOT_CONNECTED);
            return;
        }
        ContentTag tag = message.content.getClass().getAnnotation(ContentTag.class);
        boolean counted = tag != null && tag.flag() == PersistFlag.Persist_And_Count;
        ImServer.StoredMessage saved = current.save(me, message.conversation, encode(message.content), counted);
        message.messageId = saved.messageId;
        message.serverTime = saved.serverTime;
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onPrepare(saved.messageId, saved.serverTime);
            }
            for (OnSendMessageListener listener : sendListeners) {
                listener.onSendPrepare(message, saved.serverTime);
            }
        });
        workHandler.post(() -> finishSend(current, me, message, callback));
    }

    public Message getMessage(long messageId) {
        ImServer current = server;
        ImServer.StoredMessage message = current == null ? null : current.getMessage(userId, messageId);
        return message == null ? null : toMessage(message);
    }

    public void deleteMessage(Message message) {
        ImServer current = server;
        if (current != null) {
            current.deleteMessage(userId, message.messageId);
        }
    }

    /**
     * Up to count messages of the conversation next to fromIndex (a messageId; 0: from the newest),
     * older ones when before, oldest first; only the given content types (null or empty: all) and,
     * when withUser is given, only those it sent.
     */
    public void getMessages(Conversation conversation, List<Integer> contentTypes, long fromIndex, boolean before,
                            int count, String withUser, GetMessageCallback callback) {
        ImServer current = server;
        if (current == null) {
            mainHandler.post(() -> callback.onFail(ERROR_NOT_CONNECTED));
            return;
        }
        List<ImServer.StoredMessage> matching = new ArrayList<>();
        for (ImServer.StoredMessage message : current.getMessages(userId, conversation)) {
            if ((contentTypes == null || contentTypes.isEmpty() || contentTypes.contains(message.payload.type))
                    && (withUser == null || withUser.equals(message.sender))
                    && (fromIndex == 0 || (before ? message.messageId < fromIndex : message.messageId > fromIndex))) {
                matching.add(message);
            }
        }
        int size = matching.size();
        List<ImServer.StoredMessage> page = before
                ? matching.subList(Math.max(0, size - count), size) : matching.subList(0, Math.min(count, size));
        List<Message> messages = toMessages(page);
        boolean hasMore = size > page.size();
        mainHandler.post(() -> callback.onSuccess(messages, hasMore));
    }

    /**
     * Up to count messages of the conversation from the server, older than the message
     * beforeMessageId (0: the newest ones), oldest first.
     */
    public void getRemoteMessages(Conversation conversation, long beforeMessageId, int count,
                                  GetRemoteMessageCallback callback) {
        getMessages(conversation, null, beforeMessageId, true, count, null, new GetMessageCallback() {
            @Override
            public void onSuccess(List<Message> messages, boolean hasMore) {
                callback.onSuccess(messages);
            }

            @Override
            public void onFail(int errorCode) {
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * The signed-in user's conversations of the given types, newest first.
     */
    public List<ConversationInfo> getConversationList(List<Conversation.ConversationType> types, List<Integer> lines) {
        List<ConversationInfo> list = new ArrayList<>();
        ImServer current = server;
        if (current == null) {
            return list;
        }
        Map<Conversation, List<ImServer.StoredMessage>> byConversation = new LinkedHashMap<>();
        for (ImServer.StoredMessage message : current.getMessages(userId, null)) {
            if (types.contains(message.conversation.type)) {
                byConversation.computeIfAbsent(message.conversation, k -> new ArrayList<>()).add(message);
            }
        }
        for (Map.Entry<Conversation, List<ImServer.StoredMessage>> entry : byConversation.entrySet()) {
            list.add(conversationInfo(entry.getKey(), entry.getValue()));
        }
        list.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        return list;
    }

    /**
     * The conversation's row, or null when the signed-in user has no message in it.
     */
    public ConversationInfo getConversation(Conversation conversation) {
        ImServer current = server;
        List<ImServer.StoredMessage> messages =
                current == null ? Collections.emptyList() : current.getMessages(userId, conversation);
        return messages.isEmpty() ? null : conversationInfo(conversation, messages);
    }

    /**
     * Marks the conversation's received messages read; the conversation listeners hear of it.
     */
    public void clearUnreadStatus(Conversation conversation) {
        ImServer current = server;
        if (current == null) {
            return;
        }
        current.clearUnread(userId, conversation);
        ConversationInfo info = getConversation(conversation);
        if (info != null) {
            mainHandler.post(() -> {
                for (OnConversationInfoUpdateListener listener : conversationListeners) {
                    listener.onConversationUnreadStatusClear(info);
                }
            });
        }
    }

    // ---- users ----

    /**
     * The user as the server has it; for an unknown user an info holding only the uid.
     */
    public UserInfo getUserInfo(String userId, boolean refresh) {
        // The refresh argument is ignored in this stub, and the server's current record is always
        // read directly. In the Wildfire SDK, refresh asks the server for a newer copy and reports
        // it later through the user info listeners.
        ImServer current = ImServer.get(host);
        UserInfo info = current == null ? null : current.getUserInfo(userId);
        if (info == null) {
            info = new UserInfo();
            info.uid = userId;
        }
        return info;
    }

    /**
     * As getUserInfo(userId, refresh); there are no per-group names here.
     */
    public UserInfo getUserInfo(String userId, String groupId, boolean refresh) {
        return getUserInfo(userId, refresh);
    }

    /**
     * refresh is ignored here as well, and the callback gets the server's current record. In the
     * SDK, refresh fetches the user again from the server.
     */
    public void getUserInfo(String userId, boolean refresh, GetUserInfoCallback callback) {
        ImServer current = ImServer.get(host);
        UserInfo info = current == null ? null : current.getUserInfo(userId);
        int error = current == null ? ERROR_NOT_CONNECTED : ImServer.ERROR_NOT_EXIST;
        mainHandler.post(() -> {
            if (callback == null) {
                return;
            }
            if (info != null) {
                callback.onSuccess(info);
            } else {
                callback.onFail(error);
            }
        });
    }

    public void modifyMyInfo(List<ModifyMyInfoEntry> entries, GeneralCallback callback) {
        call(callback, (current, me) -> current.modifyUserInfo(me, entries));
    }

    /**
     * Uploads the file and answers the URL it can be downloaded from.
     */
    public void uploadMediaFile(String path, int mediaType, UploadMediaCallback callback) {
        ImServer current = server;
        workHandler.post(() -> {
            int error = ERROR_NOT_CONNECTED;
            if (current != null) {
                try {
                    byte[] bytes = Files.readAllBytes(Paths.get(path));
                    String url = current.storeMedia(mediaType, bytes);
                    mainHandler.post(() -> {
                        if (callback != null) {
                            callback.onProgress(bytes.length, bytes.length);
                            callback.onSuccess(url);
                        }
                    });
                    return;
                } catch (IOException e) {
                    error = ERROR_FILE;
                }
            }
            int result = error;
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onFail(result);
                }
            });
        });
    }

    // ---- groups ----

    /**
     * Creates a group owned by the signed-in user; callback gets the group id (a new one when groupId
     * is null or empty). notify replaces the server's notice when not null.
     */
    public void createGroup(String groupId, String groupName, String groupPortrait, GroupInfo.GroupType type,
                            List<String> members, List<Integer> lines, MessageContent notify,
                            GeneralCallback2 callback) {
        ImServer current = server;
        String result = null;
        int error = ERROR_NOT_CONNECTED;
        if (current != null) {
            try {
                result = current.createGroup(userId, groupId, groupName, groupPortrait, type, members, encode(notify));
            } catch (ImServer.Refused e) {
                error = e.code;
            }
        }
        String id = result;
        int code = error;
        mainHandler.post(() -> {
            if (callback == null) {
                return;
            }
            if (id != null) {
                callback.onSuccess(id);
            } else {
                callback.onFail(code);
            }
        });
    }

    public void addGroupMembers(String groupId, List<String> members, List<Integer> lines, MessageContent notify,
                                GeneralCallback callback) {
        call(callback, (current, me) -> current.addGroupMembers(me, groupId, members, encode(notify)));
    }

    /**
     * Adds the group to (fav) or removes it from the signed-in user's saved groups.
     */
    public void setFavGroup(String groupId, boolean fav, GeneralCallback callback) {
        call(callback, (current, me) -> current.setFavGroup(me, groupId, fav));
    }

    /**
     * Deletes the group; only its owner may (else ImServer.ERROR_NO_PERMISSION).
     */
    public void dismissGroup(String groupId, List<Integer> lines, MessageContent notify, GeneralCallback callback) {
        call(callback, (current, me) -> current.dismissGroup(me, groupId, encode(notify)));
    }

    public void quitGroup(String groupId, List<Integer> lines, MessageContent notify, GeneralCallback callback) {
        call(callback, (current, me) -> current.quitGroup(me, groupId, encode(notify)));
    }

    public void removeGroupMembers(String groupId, List<String> members, List<Integer> lines, MessageContent notify,
                                   GeneralCallback callback) {
        call(callback, (current, me) -> current.removeGroupMembers(me, groupId, members, encode(notify)));
    }

    public void setGroupManager(String groupId, boolean isSet, List<String> members, List<Integer> lines,
                                MessageContent notify, GeneralCallback callback) {
        call(callback, (current, me) -> current.setGroupManager(me, groupId, isSet, members, encode(notify)));
    }

    public void modifyGroupInfo(String groupId, ModifyGroupInfoType type, String newValue, List<Integer> lines,
                                MessageContent notify, GeneralCallback callback) {
        call(callback, (current, me) -> current.modifyGroupInfo(me, groupId, type, newValue, encode(notify)));
    }

    /**
     * refresh is ignored in this stub, and the group is read directly from the in-JVM server. In
     * the SDK, refresh asks the server again and reports the new info to the group info listeners.
     */
    public void getGroupInfo(String groupId, boolean refresh, GetGroupInfoCallback callback) {
        ImServer current = ImServer.get(host);
        GroupInfo info = current == null ? null : current.getGroupInfo(groupId);
        int error = current == null ? ERROR_NOT_CONNECTED : ImServer.ERROR_NOT_EXIST;
        mainHandler.post(() -> {
            if (callback == null) {
                return;
            }
            if (info != null) {
                callback.onSuccess(info);
            } else {
                callback.onFail(error);
            }
        });
    }

    /**
     * The group's members from the server (empty when the group does not exist).
     */
    public List<GroupMember> getGroupMembers(String groupId, boolean refresh) {
        // refresh is ignored here, and the list always comes from the server. In the SDK, refresh
        // reloads the members from the server and reports them to the group members listeners.
        ImServer current = ImServer.get(host);
        return current == null ? new ArrayList<>() : current.getGroupMembers(groupId);
    }

    /**
     * The member, or null when the user is not in the group.
     */
    public GroupMember getGroupMember(String groupId, String memberId) {
        ImServer current = ImServer.get(host);
        return current == null ? null : current.getGroupMember(groupId, memberId);
    }

    // ---- inside ----

    private interface ServerCall {
        void run(ImServer server, String userId) throws ImServer.Refused;
    }

    /**
     * Runs a call as the signed-in user and answers callback (may be null) on the main thread.
     */
    private void call(GeneralCallback callback, ServerCall call) {
        ImServer current = server;
        int error = ERROR_NOT_CONNECTED;
        if (current != null) {
            try {
                call.run(current, userId);
                error = 0;
            } catch (ImServer.Refused e) {
                error = e.code;
            }
        }
        int code = error;
        mainHandler.post(() -> {
            if (callback == null) {
                return;
            }
            if (code == 0) {
                callback.onSuccess();
            } else {
                callback.onFail(code);
            }
        });
    }

    private void finishSend(ImServer current, String me, Message message, SendMessageCallback callback) {
        try {
            if (message.content instanceof MediaMessageContent) {
                upload(current, message, callback);
            }
            ImServer.StoredMessage sent = current.send(me, message.messageId, encode(message.content));
            message.status = MessageStatus.Sent;
            message.serverTime = sent.serverTime;
            log("sent " + message.messageId + " to " + message.conversation.target);
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onSuccess(sent.uid, sent.serverTime);
                }
                for (OnSendMessageListener listener : sendListeners) {
                    listener.onSendSuccess(message);
                }
            });
        } catch (IOException e) {
            current.fail(me, message.messageId);
            sendFailed(message, callback, ERROR_FILE);
        } catch (ImServer.Refused e) {
            sendFailed(message, callback, e.code);
        }
    }

    private void upload(ImServer current, Message message, SendMessageCallback callback) throws IOException {
        MediaMessageContent media = (MediaMessageContent) message.content;
        if ((media.remoteUrl != null && !media.remoteUrl.isEmpty()) || media.localPath == null) {
            return;
        }
        byte[] bytes = Files.readAllBytes(Paths.get(media.localPath));
        String url = current.storeMedia(media.mediaType.getValue(), bytes);
        media.remoteUrl = url;
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onProgress(bytes.length, bytes.length);
                callback.onMediaUpload(url);
            }
            for (OnSendMessageListener listener : sendListeners) {
                listener.onProgress(message, bytes.length, bytes.length);
                listener.onMediaUpload(message, url);
            }
        });
    }

    private void sendFailed(Message message, SendMessageCallback callback, int errorCode) {
        message.status = MessageStatus.Send_Failure;
        log("send failed: " + errorCode);
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onFail(errorCode);
            }
            for (OnSendMessageListener listener : sendListeners) {
                listener.onSendFail(message, errorCode);
            }
        });
    }

    /**
     * Hands messages from the server to the receive listeners.
     */
    private void receive(List<ImServer.StoredMessage> stored) {
        List<Message> messages = toMessages(stored);
        log("received " + messages.size());
        mainHandler.post(() -> {
            for (OnReceiveMessageListener listener : receiveListeners) {
                listener.onReceiveMessage(messages, false);
            }
        });
    }

    private MessagePayload encode(MessageContent content) {
        if (content == null) {
            return null;
        }
        MessagePayload payload = content.encode();
        ContentTag tag = content.getClass().getAnnotation(ContentTag.class);
        if (tag != null) {
            payload.type = tag.type();
        }
        return payload;
    }

    private MessageContent decode(MessagePayload payload) {
        Class<? extends MessageContent> contentClass = contentClasses.get(payload.type);
        if (contentClass != null) {
            try {
                MessageContent content = contentClass.getDeclaredConstructor().newInstance();
                content.decode(payload);
                return content;
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(TAG, "cannot decode content type " + payload.type, e);
            }
        }
        UnknownMessageContent unknown = new UnknownMessageContent();
        unknown.decode(payload);
        return unknown;
    }

    private List<Message> toMessages(List<ImServer.StoredMessage> stored) {
        List<Message> messages = new ArrayList<>();
        for (ImServer.StoredMessage message : stored) {
            messages.add(toMessage(message));
        }
        return messages;
    }

    private Message toMessage(ImServer.StoredMessage stored) {
        Message message = new Message();
        message.messageId = stored.messageId;
        message.conversation = stored.conversation;
        message.sender = stored.sender;
        message.direction = stored.direction;
        message.status = stored.status;
        message.serverTime = stored.serverTime;
        message.content = decode(stored.payload);
        return message;
    }

    /**
     * The row of a conversation from its messages: the newest one, and the received unread ones that count.
     */
    private ConversationInfo conversationInfo(Conversation conversation, List<ImServer.StoredMessage> messages) {
        ImServer.StoredMessage last = Collections.max(messages, Comparator
                .comparingLong((ImServer.StoredMessage m) -> m.serverTime).thenComparingLong(m -> m.messageId));
        ConversationInfo info = new ConversationInfo();
        info.conversation = conversation;
        info.lastMessage = toMessage(last);
        info.timestamp = last.serverTime;
        for (ImServer.StoredMessage message : messages) {
            if (message.counted && !message.read && message.direction == MessageDirection.Receive) {
                info.unreadCount.unread++;
            }
        }
        return info;
    }

    private void log(String text) {
        if (logging) {
            Log.d(TAG, text);
        }
    }

    /**
     * What the server pushes while the user is signed in; handed on to the listeners.
     */
    private class Session implements ImServer.Client {
        @Override
        public void onMessages(List<ImServer.StoredMessage> messages) {
            workHandler.post(() -> receive(messages));
        }

        @Override
        public void onUserInfoUpdate(List<UserInfo> users) {
            mainHandler.post(() -> {
                for (OnUserInfoUpdateListener listener : userInfoListeners) {
                    listener.onUserInfoUpdate(users);
                }
            });
        }

        @Override
        public void onGroupInfoUpdate(List<GroupInfo> groups) {
            mainHandler.post(() -> {
                for (OnGroupInfoUpdateListener listener : groupInfoListeners) {
                    listener.onGroupInfoUpdate(groups);
                }
            });
        }

        @Override
        public void onGroupMembersUpdate(String groupId, List<GroupMember> members) {
            mainHandler.post(() -> {
                for (OnGroupMembersUpdateListener listener : groupMembersListeners) {
                    listener.onGroupMembersUpdate(groupId, members);
                }
            });
        }
    }
}
