// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

/**
 * Result of a call that returns nothing. Called on the main thread.
 */
public interface GeneralCallback {
    void onSuccess();

    void onFail(int errorCode);
}
