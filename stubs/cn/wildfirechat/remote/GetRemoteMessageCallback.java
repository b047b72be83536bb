// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

import java.util.List;

import cn.wildfirechat.message.Message;

/**
 * Result of ChatManager.getRemoteMessages, oldest first. Called on the main thread.
 */
public interface GetRemoteMessageCallback {
    void onSuccess(List<Message> messages);

    void onFail(int errorCode);
}
