// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message.notification;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * Posted into a new group: operator created it.
 */
@ContentTag(type = 101, flag = PersistFlag.Persist)
public class CreateGroupNotificationContent extends GroupNotificationContent {

    @Override
    public String digest(Message message) {
        return operator + " created the group";
    }
}
