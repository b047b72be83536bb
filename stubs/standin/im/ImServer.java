// Stands in for the IM server that the IM client SDK (cn.wildfirechat, also in stubs/) talks to. It runs
// in the same JVM, one per host name; uploaded files are served over HTTP on 127.0.0.1.
package standin.im;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import cn.wildfirechat.message.core.MessageDirection;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.MessageStatus;
import cn.wildfirechat.message.notification.AddGroupMemberNotificationContent;
import cn.wildfirechat.message.notification.CreateGroupNotificationContent;
import cn.wildfirechat.message.notification.DismissGroupNotificationContent;
import cn.wildfirechat.message.notification.GroupNotificationContent;
import cn.wildfirechat.message.notification.KickoffGroupMemberNotificationContent;
import cn.wildfirechat.message.notification.QuitGroupNotificationContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.GroupMember.GroupMemberType;
import cn.wildfirechat.model.ModifyGroupInfoType;
import cn.wildfirechat.model.ModifyMyInfoEntry;
import cn.wildfirechat.model.UserInfo;

/**
 * An IM server: users with tokens, groups with roles, one message store per user, uploaded files.
 * A test or the app's backend stand-in starts one with {@link #start(String)} and issues tokens with
 * {@link #issueToken}; ChatManager finds it by the host given to ChatManager.init and uses the rest.
 * Everything handed out is a copy. Refusals carry an error code: {@link #ERROR_NO_PERMISSION} (not
 * allowed: wrong token, not a member, not owner/manager) or {@link #ERROR_NOT_EXIST}.
 */
public final class ImServer {
    public static final int ERROR_NO_PERMISSION = 248;
    public static final int ERROR_NOT_EXIST = 253;

    private static final Map<String, ImServer> SERVERS = new HashMap<>();

    private final String host;
    private final Map<String, UserInfo> users = new HashMap<>();
    private final Map<String, String> tokenOwners = new HashMap<>();
    private final Map<String, Group> groups = new HashMap<>();
    private final Map<String, Set<String>> favGroups = new HashMap<>();
    private final Map<String, List<StoredMessage>> stores = new HashMap<>();
    private final Map<String, Client> sessions = new HashMap<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private long lastMessageId;
    private long lastUid;
    private long lastTime;
    private HttpServer http;

    private ImServer(String host) {
        this.host = host;
    }

    /**
     * The server for host, created if none runs yet.
     */
    public static synchronized ImServer start(String host) {
        return SERVERS.computeIfAbsent(host, ImServer::new);
    }

    /**
     * The server running for host, or null.
     */
    public static synchronized ImServer get(String host) {
        return SERVERS.get(host);
    }

    /**
     * Shuts the server down: it leaves the registry (its data with it) and stops serving files.
     */
    public void stop() {
        synchronized (ImServer.class) {
            SERVERS.remove(host, this);
        }
        synchronized (this) {
            sessions.clear();
            if (http != null) {
                http.stop(0);
                http = null;
            }
        }
    }

    // ---- users ----

    /**
     * Registers the user if new (display name = name) and issues a new token for it. A non-null name
     * or mobile replaces the stored one.
     */
    public synchronized String issueToken(String userId, String name, String mobile) {
        UserInfo user = users.get(userId);
        if (user == null) {
            user = new UserInfo();
            user.uid = userId;
            user.displayName = name;
            users.put(userId, user);
        }
        if (name != null) {
            user.name = name;
        }
        if (mobile != null) {
            user.mobile = mobile;
        }
        String token = UUID.randomUUID().toString();
        tokenOwners.put(token, userId);
        return token;
    }

    public synchronized UserInfo getUserInfo(String userId) {
        UserInfo user = users.get(userId);
        return user == null ? null : copy(user);
    }

    /**
     * Applies the changes to the user's info and tells the user and everyone sharing a group with it.
     */
    public synchronized void modifyUserInfo(String userId, List<ModifyMyInfoEntry> entries) throws Refused {
        UserInfo user = requireUser(userId);
        for (ModifyMyInfoEntry entry : entries) {
            switch (entry.type) {
                case Modify_DisplayName:
                    user.displayName = entry.value;
                    break;
                case Modify_Portrait:
                    user.portrait = entry.value;
                    break;
                case Modify_Mobile:
                    user.mobile = entry.value;
                    break;
                case Modify_Email:
                    user.email = entry.value;
                    break;
                case Modify_Extra:
                    user.extra = entry.value;
                    break;
            }
        }
        Set<String> peers = new HashSet<>(Collections.singleton(userId));
        for (Group group : groups.values()) {
            if (group.members.containsKey(userId)) {
                peers.addAll(group.members.keySet());
            }
        }
        List<UserInfo> changed = Collections.singletonList(copy(user));
        for (String peer : peers) {
            Client client = sessions.get(peer);
            if (client != null) {
                client.onUserInfoUpdate(changed);
            }
        }
    }

    // ---- sessions ----

    /**
     * Opens the user's session if the token was issued for this user; returns the messages stored
     * for the user while no session was open (from now on they are delivered to client).
     */
    public synchronized List<StoredMessage> connect(String userId, String token, Client client) throws Refused {
        if (userId == null || !userId.equals(tokenOwners.get(token))) {
            throw new Refused(ERROR_NO_PERMISSION);
        }
        sessions.put(userId, client);
        List<StoredMessage> pending = new ArrayList<>();
        for (StoredMessage message : store(userId)) {
            if (!message.delivered) {
                message.delivered = true;
                pending.add(message.copy());
            }
        }
        return pending;
    }

    public synchronized void disconnect(String userId, Client client) {
        sessions.remove(userId, client);
    }

    // ---- groups ----

    /**
     * Creates a group owned by operator with the given members (groupId null or empty: a new id) and
     * returns its id.
     */
    public synchronized String createGroup(String operator, String groupId, String name, String portrait,
                                           GroupInfo.GroupType type, List<String> members,
                                           MessagePayload notify) throws Refused {
        requireUser(operator);
        for (String member : members) {
            requireUser(member);
        }
        if (groupId == null || groupId.isEmpty()) {
            do {
                groupId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            } while (groups.containsKey(groupId));
        } else if (groups.containsKey(groupId)) {
            throw new Refused(ERROR_NO_PERMISSION);
        }
        Group group = new Group();
        group.info.target = groupId;
        group.info.name = name;
        group.info.portrait = portrait;
        group.info.owner = operator;
        group.info.type = type;
        group.members.put(operator, GroupMemberType.Owner);
        for (String member : members) {
            group.members.putIfAbsent(member, GroupMemberType.Normal);
        }
        groups.put(groupId, group);
        postNotice(groupId, operator, notify, new CreateGroupNotificationContent(), group.members.keySet());
        pushGroupInfo(group);
        pushMembers(group, group.members.keySet());
        return groupId;
    }

    /**
     * Adds members (anyone may add, e.g. a user joining by invite code adds itself); those already in
     * the group are skipped.
     */
    public synchronized void addGroupMembers(String operator, String groupId, List<String> members,
                                             MessagePayload notify) throws Refused {
        Group group = requireGroup(groupId);
        requireUser(operator);
        List<String> added = new ArrayList<>();
        for (String member : members) {
            requireUser(member);
            if (!group.members.containsKey(member) && !added.contains(member)) {
                added.add(member);
            }
        }
        if (added.isEmpty()) {
            return;
        }
        for (String member : added) {
            group.members.put(member, GroupMemberType.Normal);
        }
        AddGroupMemberNotificationContent content = new AddGroupMemberNotificationContent();
        content.invitees.addAll(added);
        postNotice(groupId, operator, notify, content, group.members.keySet());
        pushMembers(group, group.members.keySet());
    }

    /**
     * operator leaves the group. The owner cannot leave (it dismisses the group instead).
     */
    public synchronized void quitGroup(String operator, String groupId, MessagePayload notify) throws Refused {
        Group group = requireGroup(groupId);
        GroupMemberType role = group.members.get(operator);
        if (role == null || role == GroupMemberType.Owner) {
            throw new Refused(ERROR_NO_PERMISSION);
        }
        Set<String> before = new LinkedHashSet<>(group.members.keySet());
        group.members.remove(operator);
        postNotice(groupId, operator, notify, new QuitGroupNotificationContent(), before);
        pushMembers(group, before);
    }

    /**
     * Deletes the group; only its owner may.
     */
    public synchronized void dismissGroup(String operator, String groupId, MessagePayload notify) throws Refused {
        Group group = requireGroup(groupId);
        if (!group.info.owner.equals(operator)) {
            throw new Refused(ERROR_NO_PERMISSION);
        }
        groups.remove(groupId);
        for (Set<String> favs : favGroups.values()) {
            favs.remove(groupId);
        }
        postNotice(groupId, operator, notify, new DismissGroupNotificationContent(), group.members.keySet());
    }

    /**
     * Removes members; only the owner or a manager may, nobody may remove the owner and only the owner
     * may remove a manager. Users not in the group are skipped.
     */
    public synchronized void removeGroupMembers(String operator, String groupId, List<String> members,
                                                MessagePayload notify) throws Refused {
        Group group = requireGroup(groupId);
        GroupMemberType role = requireAdmin(group, operator);
        List<String> kicked = new ArrayList<>();
        for (String member : members) {
            GroupMemberType type = group.members.get(member);
            if (type == GroupMemberType.Owner || (type == GroupMemberType.Manager && role != GroupMemberType.Owner)) {
                throw new Refused(ERROR_NO_PERMISSION);
            }
            if (type != null && !kicked.contains(member)) {
                kicked.add(member);
            }
        }
        if (kicked.isEmpty()) {
            return;
        }
        Set<String> before = new LinkedHashSet<>(group.members.keySet());
        group.members.keySet().removeAll(kicked);
        KickoffGroupMemberNotificationContent content = new KickoffGroupMemberNotificationContent();
        content.kickedMembers.addAll(kicked);
        postNotice(groupId, operator, notify, content, before);
        pushMembers(group, before);
    }

    /**
     * Makes members managers (isSet) or normal members; only the owner or a manager may. The owner's
     * role and users not in the group are left alone.
     */
    public synchronized void setGroupManager(String operator, String groupId, boolean isSet, List<String> members,
                                             MessagePayload notify) throws Refused {
        Group group = requireGroup(groupId);
        requireAdmin(group, operator);
        for (String member : members) {
            GroupMemberType type = group.members.get(member);
            if (type != null && type != GroupMemberType.Owner) {
                group.members.put(member, isSet ? GroupMemberType.Manager : GroupMemberType.Normal);
            }
        }
        if (notify != null) {
            postNotice(groupId, operator, notify, null, group.members.keySet());
        }
        pushMembers(group, group.members.keySet());
    }

    /**
     * Changes the group's name or portrait; only the owner or a manager may.
     */
    public synchronized void modifyGroupInfo(String operator, String groupId, ModifyGroupInfoType type, String value,
                                             MessagePayload notify) throws Refused {
        Group group = requireGroup(groupId);
        requireAdmin(group, operator);
        if (type == ModifyGroupInfoType.Modify_Group_Name) {
            group.info.name = value;
        } else {
            group.info.portrait = value;
        }
        if (notify != null) {
            postNotice(groupId, operator, notify, null, group.members.keySet());
        }
        pushGroupInfo(group);
    }

    /**
     * Adds the group to (or removes it from) the user's saved groups.
     */
    public synchronized void setFavGroup(String userId, String groupId, boolean fav) throws Refused {
        requireGroup(groupId);
        Set<String> favs = favGroups.computeIfAbsent(userId, k -> new HashSet<>());
        if (fav) {
            favs.add(groupId);
        } else {
            favs.remove(groupId);
        }
    }

    public synchronized GroupInfo getGroupInfo(String groupId) {
        Group group = groups.get(groupId);
        return group == null ? null : copy(group.info);
    }

    /**
     * The members, owner first then in joining order; empty for a group that does not exist.
     */
    public synchronized List<GroupMember> getGroupMembers(String groupId) {
        Group group = groups.get(groupId);
        return group == null ? new ArrayList<>() : group.memberList();
    }

    public synchronized GroupMember getGroupMember(String groupId, String userId) {
        Group group = groups.get(groupId);
        GroupMemberType type = group == null ? null : group.members.get(userId);
        return type == null ? null : member(userId, type);
    }

    /**
     * The groups the user is a member of.
     */
    public synchronized List<GroupInfo> getUserGroups(String userId) {
        List<GroupInfo> list = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.members.containsKey(userId)) {
                list.add(copy(group.info));
            }
        }
        return list;
    }

    // ---- messages ----

    /**
     * Stores a message the user is about to send (status Sending, serverTime = the save time).
     */
    public synchronized StoredMessage save(String userId, Conversation conversation, MessagePayload payload,
                                           boolean counted) {
        StoredMessage message = store(userId, conversation, userId, MessageDirection.Send, payload, counted);
        message.status = MessageStatus.Sending;
        message.serverTime = nextTime();
        message.delivered = true;
        return message.copy();
    }

    /**
     * Sends a saved message with its final payload: a copy goes into the store of the peer (Single) or
     * of every other member (Group) and is delivered at once to those with a session. The sender must
     * be a group member, and the peer must exist; a refused message is marked Send_Failure.
     */
    public synchronized StoredMessage send(String userId, long messageId, MessagePayload payload) throws Refused {
        StoredMessage message = find(userId, messageId);
        if (message == null) {
            throw new Refused(ERROR_NOT_EXIST);
        }
        message.payload = payload;
        Conversation conversation = message.conversation;
        List<String> recipients = new ArrayList<>();
        Conversation theirs = conversation;
        if (conversation.type == Conversation.ConversationType.Group) {
            Group group = groups.get(conversation.target);
            if (group == null || !group.members.containsKey(userId)) {
                message.status = MessageStatus.Send_Failure;
                throw new Refused(group == null ? ERROR_NOT_EXIST : ERROR_NO_PERMISSION);
            }
            recipients.addAll(group.members.keySet());
            recipients.remove(userId);
        } else {
            if (!users.containsKey(conversation.target)) {
                message.status = MessageStatus.Send_Failure;
                throw new Refused(ERROR_NOT_EXIST);
            }
            if (!conversation.target.equals(userId)) {
                recipients.add(conversation.target);
            }
            theirs = new Conversation(Conversation.ConversationType.Single, userId);
        }
        message.uid = ++lastUid;
        message.serverTime = nextTime();
        message.status = MessageStatus.Sent;
        MessagePayload received = copy(payload);
        received.localMediaPath = null;
        for (String recipient : recipients) {
            StoredMessage copy = store(recipient, theirs, userId, MessageDirection.Receive, received, message.counted);
            copy.uid = message.uid;
            copy.serverTime = message.serverTime;
            deliver(recipient, copy);
        }
        return message.copy();
    }

    /**
     * Marks a saved message as failed (e.g. its file could not be uploaded).
     */
    public synchronized void fail(String userId, long messageId) {
        StoredMessage message = find(userId, messageId);
        if (message != null) {
            message.status = MessageStatus.Send_Failure;
        }
    }

    /**
     * The user's stored messages of one conversation (null: all), oldest first.
     */
    public synchronized List<StoredMessage> getMessages(String userId, Conversation conversation) {
        List<StoredMessage> list = new ArrayList<>();
        for (StoredMessage message : store(userId)) {
            if (conversation == null || conversation.equals(message.conversation)) {
                list.add(message.copy());
            }
        }
        return list;
    }

    public synchronized StoredMessage getMessage(String userId, long messageId) {
        StoredMessage message = find(userId, messageId);
        return message == null ? null : message.copy();
    }

    /**
     * Marks the user's messages of the conversation read.
     */
    public synchronized void clearUnread(String userId, Conversation conversation) {
        for (StoredMessage message : store(userId)) {
            if (conversation.equals(message.conversation)) {
                message.read = true;
            }
        }
    }

    public synchronized boolean deleteMessage(String userId, long messageId) {
        return store(userId).removeIf(m -> m.messageId == messageId);
    }

    // ---- files ----

    /**
     * Keeps the bytes and returns the http://127.0.0.1 URL that serves them.
     */
    public synchronized String storeMedia(int mediaType, byte[] bytes) throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/media/", exchange -> {
                byte[] body = media.get(exchange.getRequestURI().getPath().substring("/media/".length()));
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            http.start();
        }
        String key = mediaType + "/" + UUID.randomUUID();
        media.put(key, bytes);
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/media/" + key;
    }

    // ---- inside ----

    private UserInfo requireUser(String userId) throws Refused {
        UserInfo user = users.get(userId);
        if (user == null) {
            throw new Refused(ERROR_NOT_EXIST);
        }
        return user;
    }

    private Group requireGroup(String groupId) throws Refused {
        Group group = groups.get(groupId);
        if (group == null) {
            throw new Refused(ERROR_NOT_EXIST);
        }
        return group;
    }

    private static GroupMemberType requireAdmin(Group group, String userId) throws Refused {
        GroupMemberType role = group.members.get(userId);
        if (role != GroupMemberType.Owner && role != GroupMemberType.Manager) {
            throw new Refused(ERROR_NO_PERMISSION);
        }
        return role;
    }

    private List<StoredMessage> store(String userId) {
        return stores.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private StoredMessage store(String userId, Conversation conversation, String sender, MessageDirection direction,
                                MessagePayload payload, boolean counted) {
        StoredMessage message = new StoredMessage(++lastMessageId,
                new Conversation(conversation.type, conversation.target), sender, direction, counted);
        message.payload = copy(payload);
        store(userId).add(message);
        return message;
    }

    private StoredMessage find(String userId, long messageId) {
        for (StoredMessage message : store(userId)) {
            if (message.messageId == messageId) {
                return message;
            }
        }
        return null;
    }

    /**
     * A clock that never repeats, so messages sort by time.
     */
    private long nextTime() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private void deliver(String userId, StoredMessage message) {
        Client client = sessions.get(userId);
        if (client != null) {
            message.delivered = true;
            client.onMessages(Collections.singletonList(message.copy()));
        }
    }

    /**
     * Stores a group notice (the client's own, or else the server's content) for each recipient and
     * delivers it; the operator's copy reads as sent by it.
     */
    private void postNotice(String groupId, String operator, MessagePayload notify, GroupNotificationContent content,
                            Collection<String> recipients) {
        MessagePayload payload = notify;
        if (payload == null) {
            content.groupId = groupId;
            content.operator = operator;
            payload = content.encode();
        }
        Conversation conversation = new Conversation(Conversation.ConversationType.Group, groupId);
        long uid = ++lastUid;
        long time = nextTime();
        for (String recipient : new ArrayList<>(recipients)) {
            MessageDirection direction = recipient.equals(operator) ? MessageDirection.Send : MessageDirection.Receive;
            StoredMessage message = store(recipient, conversation, operator, direction, payload, false);
            message.uid = uid;
            message.serverTime = time;
            deliver(recipient, message);
        }
    }

    private void pushGroupInfo(Group group) {
        List<GroupInfo> changed = Collections.singletonList(copy(group.info));
        for (String member : group.members.keySet()) {
            Client client = sessions.get(member);
            if (client != null) {
                client.onGroupInfoUpdate(changed);
            }
        }
    }

    private void pushMembers(Group group, Collection<String> recipients) {
        for (String recipient : recipients) {
            Client client = sessions.get(recipient);
            if (client != null) {
                client.onGroupMembersUpdate(group.info.target, group.memberList());
            }
        }
    }

    private static UserInfo copy(UserInfo user) {
        UserInfo copy = new UserInfo();
        copy.uid = user.uid;
        copy.name = user.name;
        copy.displayName = user.displayName;
        copy.portrait = user.portrait;
        copy.mobile = user.mobile;
        copy.email = user.email;
        copy.extra = user.extra;
        return copy;
    }

    private static GroupInfo copy(GroupInfo info) {
        GroupInfo copy = new GroupInfo();
        copy.target = info.target;
        copy.name = info.name;
        copy.portrait = info.portrait;
        copy.owner = info.owner;
        copy.extra = info.extra;
        copy.type = info.type;
        return copy;
    }

    private static MessagePayload copy(MessagePayload payload) {
        MessagePayload copy = new MessagePayload();
        copy.type = payload.type;
        copy.content = payload.content;
        copy.searchableContent = payload.searchableContent;
        copy.binaryContent = payload.binaryContent == null ? null : payload.binaryContent.clone();
        copy.mediaType = payload.mediaType;
        copy.remoteMediaUrl = payload.remoteMediaUrl;
        copy.localMediaPath = payload.localMediaPath;
        copy.extra = payload.extra;
        return copy;
    }

    private static GroupMember member(String userId, GroupMemberType type) {
        GroupMember member = new GroupMember();
        member.memberId = userId;
        member.type = type;
        return member;
    }

    private static final class Group {
        final GroupInfo info = new GroupInfo();
        final Map<String, GroupMemberType> members = new LinkedHashMap<>();

        List<GroupMember> memberList() {
            List<GroupMember> list = new ArrayList<>();
            for (Map.Entry<String, GroupMemberType> entry : members.entrySet()) {
                list.add(member(entry.getKey(), entry.getValue()));
            }
            return list;
        }
    }

    /**
     * One message in one user's store. uid is shared by the copies of one sent message.
     */
    public static final class StoredMessage {
        public final long messageId;
        public final Conversation conversation;
        public final String sender;
        public final MessageDirection direction;
        /** Whether it counts as unread for a receiver (PersistFlag.Persist_And_Count). */
        public final boolean counted;
        public MessagePayload payload;
        public MessageStatus status = MessageStatus.Sent;
        public long uid;
        public long serverTime;
        /** Whether the receiver has read it (ChatManager.clearUnreadStatus). */
        public boolean read;
        boolean delivered;

        StoredMessage(long messageId, Conversation conversation, String sender, MessageDirection direction,
                      boolean counted) {
            this.messageId = messageId;
            this.conversation = conversation;
            this.sender = sender;
            this.direction = direction;
            this.counted = counted;
        }

        StoredMessage copy() {
            StoredMessage copy = new StoredMessage(messageId,
                    new Conversation(conversation.type, conversation.target), sender, direction, counted);
            copy.payload = ImServer.copy(payload);
            copy.status = status;
            copy.uid = uid;
            copy.serverTime = serverTime;
            copy.read = read;
            copy.delivered = delivered;
            return copy;
        }
    }

    /**
     * A connected client. The server calls it while holding its lock: hand the work to another thread.
     */
    public interface Client {
        void onMessages(List<StoredMessage> messages);

        void onUserInfoUpdate(List<UserInfo> users);

        void onGroupInfoUpdate(List<GroupInfo> groups);

        void onGroupMembersUpdate(String groupId, List<GroupMember> members);
    }

    /**
     * A call the server refused, with its error code.
     */
    public static final class Refused extends Exception {
        public final int code;

        Refused(int code) {
            super("IM server refused the call: " + code);
            this.code = code;
        }
    }
}
