// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message;

import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * A plain text message. The app sends its data in extra only, so that is all it carries.
 */
@ContentTag(type = 1, flag = PersistFlag.Persist_And_Count)
public class TextMessageContent extends MessageContent {

    public TextMessageContent() {
    }

    /**
     * digest is always empty in this stub, while the SDK's text content returns its text.
     */
    @Override
    public String digest(Message message) {
        return "";
    }
}
