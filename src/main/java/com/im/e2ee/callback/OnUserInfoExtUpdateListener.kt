/*
 * Receives a batch of updated UserInfoExt entries at once.
 */
package com.im.e2ee.callback

import com.im.e2ee.bean.UserInfoExt

/**
 *  监听user变化
 */
interface OnUserInfoExtUpdateListener {
    fun onUserInfoExtUpdate(userInfos: MutableList<UserInfoExt>)
}
