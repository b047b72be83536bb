package com.im.e2ee.callback

/**
 *  创建群组
 */
interface CreateGroupCallback {
    /**
     * 创建成功
     */
    fun onSuccess(groupId: String)

    /**
     * 创建失败
     */
    fun onFail(code: Int, msg: String)
}
