package com.im.e2ee.callback

import com.im.e2ee.bean.GroupMemberInfo

/**
 *  获取群组成员回调
 */
interface GetGroupMemberCallback {
    /**
     * 获取群成员列表成功
     */
    fun onSuccess(members: MutableList<GroupMemberInfo>)

    /**
     * 获取群成员列表失败
     */
    fun onFail(code: Int, msg: String)
}
