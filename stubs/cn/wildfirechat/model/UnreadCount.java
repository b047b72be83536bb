// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.model;

/**
 * Unread messages of a conversation: received messages whose content counts (Persist_And_Count).
 */
public class UnreadCount {
    public int unread;
}
