package com.im.e2ee.callback

import com.im.e2ee.bean.DecryptMessage

/**
 *  接收消息
 */
interface OnReceiveDecryMessageListener {
    /**
     * 监听消息接收
     */
    fun onReceiveMessage(messages: MutableList<DecryptMessage>, hasMore: Boolean)
}
