// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

/**
 * Progress of ChatManager.uploadMediaFile, on the main thread.
 */
public interface UploadMediaCallback {
    void onSuccess(String remoteUrl);

    void onProgress(long uploaded, long total);

    void onFail(int errorCode);
}
