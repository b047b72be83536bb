// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message.notification;

import java.util.ArrayList;
import java.util.List;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * Posted into a group when operator removed kickedMembers.
 */
@ContentTag(type = 103, flag = PersistFlag.Persist)
public class KickoffGroupMemberNotificationContent extends MembersNotificationContent {
    public List<String> kickedMembers = new ArrayList<>();

    @Override
    List<String> members() {
        return kickedMembers;
    }

    @Override
    public String digest(Message message) {
        return operator + " removed " + String.join(", ", kickedMembers);
    }
}
