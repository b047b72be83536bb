// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message.core;

/**
 * Send: the signed-in user sent the message; Receive: someone else did.
 */
public enum MessageDirection {
    Send,
    Receive
}
