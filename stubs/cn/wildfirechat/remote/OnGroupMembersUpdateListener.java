// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

import java.util.List;

import cn.wildfirechat.model.GroupMember;

/**
 * The whole member list of a group whose membership or roles changed. Called on the main thread.
 */
public interface OnGroupMembersUpdateListener {
    void onGroupMembersUpdate(String groupId, List<GroupMember> members);
}
