// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.model;

import cn.wildfirechat.message.Message;

/**
 * One row of the conversation list: the latest message and the unread count. Nothing here sets a
 * draft, top or silent flag, so they stay empty / false.
 */
public class ConversationInfo {
    public Conversation conversation;
    public Message lastMessage;
    public long timestamp;
    public String draft = "";
    public UnreadCount unreadCount = new UnreadCount();
    public boolean isTop;
    public boolean isSilent;
}
