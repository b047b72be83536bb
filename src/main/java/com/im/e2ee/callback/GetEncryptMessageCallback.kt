package com.im.e2ee.callback

import com.im.e2ee.bean.DecryptMessage

/**
 * 获取消息回调
 */
interface GetEncryptMessageCallback {

    /**
     * 获取消息列表成功
     */
    fun onSuccess(decryMessages: List<DecryptMessage>,hasMore:Boolean)

    /**
     * 获取消息列表失败
     */
    fun onFail(errorCode:Int)
}
