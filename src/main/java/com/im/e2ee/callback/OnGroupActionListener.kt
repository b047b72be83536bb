/*
 * Receives group actions with the operator and affected member IDs.
 */
package com.im.e2ee.callback

import com.im.e2ee.bean.GroupAction

/**
 * 监听群组操作
 */
interface OnGroupActionListener {
    fun onGroupAction(action: GroupAction, groupId: String, operatorId: String, memberIds: List<String>)
}
