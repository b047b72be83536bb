// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message.notification;

import java.util.ArrayList;
import java.util.List;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * Posted into a group when members join: operator added invitees (operator itself when joining).
 */
@ContentTag(type = 102, flag = PersistFlag.Persist)
public class AddGroupMemberNotificationContent extends MembersNotificationContent {
    public List<String> invitees = new ArrayList<>();

    @Override
    List<String> members() {
        return invitees;
    }

    @Override
    public String digest(Message message) {
        return operator + " added " + String.join(", ", invitees);
    }
}
