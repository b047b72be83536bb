// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message.notification;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * Posted into a group when operator left it.
 */
@ContentTag(type = 104, flag = PersistFlag.Persist)
public class QuitGroupNotificationContent extends GroupNotificationContent {

    @Override
    public String digest(Message message) {
        return operator + " left the group";
    }
}
