// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

/**
 * Progress of one ChatManager.sendMessage, on the main thread: onPrepare when the message is saved,
 * for a file onProgress and onMediaUpload, then onSuccess or onFail.
 */
public interface SendMessageCallback {
    void onSuccess(long messageUid, long timestamp);

    void onFail(int errorCode);

    void onPrepare(long messageId, long savedTime);

    default void onProgress(long uploaded, long total) {
    }

    default void onMediaUpload(String remoteUrl) {
    }
}
