// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

import cn.wildfirechat.model.ConversationInfo;

/**
 * Changes to a conversation's unread state, draft, silent or top flag. Nothing this SDK offers
 * changes them, so it never calls these.
 */
public interface OnConversationInfoUpdateListener {
    void onConversationUnreadStatusClear(ConversationInfo conversationInfo);

    void onConversationDraftUpdate(ConversationInfo conversationInfo, String draft);

    void onConversationSilentUpdate(ConversationInfo conversationInfo, boolean silent);

    void onConversationTopUpdate(ConversationInfo conversationInfo, boolean top);
}
