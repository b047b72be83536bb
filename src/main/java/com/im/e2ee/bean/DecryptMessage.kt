/*
 * Immutable record of one message with readable content text, plus sender, group id, direction,
 * status and server time; conversation and messageBean default to null, so they may be left out.
 */
package com.im.e2ee.bean

import cn.wildfirechat.message.core.MessageDirection
import cn.wildfirechat.message.core.MessageStatus
import cn.wildfirechat.model.Conversation
import com.im.e2ee.content.MessageBean

data class DecryptMessage(
    val messageId: Long,
    val type: Conversation.ConversationType,
    val sender: String,
    val groupId: String,
    val direction: MessageDirection,
    val status: MessageStatus,
    val serverTime: Long,
    val content: String,
    val conversation: Conversation? = null,
    val messageBean: MessageBean? = null
)
