// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message;

import cn.wildfirechat.message.core.MessageDirection;
import cn.wildfirechat.message.core.MessageStatus;
import cn.wildfirechat.model.Conversation;

/**
 * A message of the signed-in user's store. messageId is the store's id (set when the message is
 * saved); serverTime is the save time while sending and the server's time once sent.
 */
public class Message {
    public long messageId;
    public Conversation conversation;
    public String sender;
    public MessageContent content;
    public MessageDirection direction = MessageDirection.Send;
    public MessageStatus status = MessageStatus.Sending;
    public long serverTime;
}
