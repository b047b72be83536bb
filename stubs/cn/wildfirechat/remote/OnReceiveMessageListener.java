// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

import java.util.List;

import cn.wildfirechat.message.Message;

/**
 * Messages arriving for the signed-in user (also those kept for the user while away, on connect).
 * Called on the main thread.
 */
public interface OnReceiveMessageListener {
    void onReceiveMessage(List<Message> messages, boolean hasMore);
}
