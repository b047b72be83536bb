package com.im.e2ee.callback

import com.im.e2ee.bean.DecryptConversationInfo

/**
 * 获取会话列表回调
 */
interface GetConversationsCallback {
    /**
     * 获取会话列表成功
     */
    fun onSuccess(conversationInfos: MutableList<DecryptConversationInfo>)

    /**
     * 获取会话列表失败
     */
    fun onFailed(code:Int)
}
