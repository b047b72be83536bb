// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

import cn.wildfirechat.message.Message;

/**
 * Progress of every message the signed-in user sends, on the main thread.
 */
public interface OnSendMessageListener {
    void onSendSuccess(Message message);

    void onSendFail(Message message, int errorCode);

    void onSendPrepare(Message message, long savedTime);

    default void onProgress(Message message, long uploaded, long total) {
    }

    default void onMediaUpload(Message message, String remoteUrl) {
    }
}
