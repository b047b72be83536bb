/*
 * Receives a group's updated member list, keyed by group ID.
 */
package com.im.e2ee.callback

import com.im.e2ee.bean.GroupMemberInfo

/*
 * 更新群成员信息监听
 */
interface OnGroupMemberInfosUpdateListener {
    fun onGroupMembersUpdate(groupId: String, groupMembers: MutableList<GroupMemberInfo>)
}
