// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message.core;

/**
 * Send state of a message. Received messages are Sent.
 */
public enum MessageStatus {
    Sending(0),
    Sent(1),
    Send_Failure(2);

    private final int value;

    MessageStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
