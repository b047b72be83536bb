/*
 * Holds one conversation-list entry: a Conversation, its last DecryptMessage, draft text,
 * timestamp, unread counts and two mutable flags, isTop and isSilent.
 */
package com.im.e2ee.bean

import cn.wildfirechat.model.Conversation
import cn.wildfirechat.model.UnreadCount

data class DecryptConversationInfo(
    var lastMessage: DecryptMessage,
    var conversation: Conversation,
    var timestamp: Long,
    var draft: String,
    var unreadCount: UnreadCount,
    var isTop: Boolean,
    var isSilent: Boolean
)
