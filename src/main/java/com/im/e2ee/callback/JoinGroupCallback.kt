package com.im.e2ee.callback

/**
 *  加入群组
 */
interface JoinGroupCallback {
    /**
     * 成功
     */
    fun onSuccess()

    /**
     * 失败
     */
    fun onFail(code: Int, msg: String)
}
