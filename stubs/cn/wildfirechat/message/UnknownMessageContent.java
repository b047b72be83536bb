// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message;

import cn.wildfirechat.message.core.MessagePayload;

/**
 * What a received payload becomes when no content class is registered for its type. It keeps the
 * payload, so encoding it again gives the same payload.
 */
public class UnknownMessageContent extends MessageContent {
    private MessagePayload payload;

    public UnknownMessageContent() {
    }

    @Override
    public MessagePayload encode() {
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        super.decode(payload);
        this.payload = payload;
    }

    @Override
    public String digest(Message message) {
        return "[unknown message type " + payload.type + "]";
    }
}
