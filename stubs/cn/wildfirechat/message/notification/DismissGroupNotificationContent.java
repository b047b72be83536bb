// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message.notification;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * Posted to every member when the owner (operator) dismissed the group.
 */
@ContentTag(type = 105, flag = PersistFlag.Persist)
public class DismissGroupNotificationContent extends GroupNotificationContent {

    @Override
    public String digest(Message message) {
        return operator + " dismissed the group";
    }
}
