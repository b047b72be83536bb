package com.im.e2ee.callback

import com.im.e2ee.bean.UserInfoExt

/**
 *  获取用户信息回调
 */
interface GetUserInfoExtCallback {
    /**
     * 获取用户信息成功
     */
    fun onSuccess(userInfo: UserInfoExt)

    /**
     * 获取用户信息失败
     */
    fun onFail(errorCode: Int)

}
