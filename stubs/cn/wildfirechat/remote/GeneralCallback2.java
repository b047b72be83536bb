// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

/**
 * Result of a call that returns a string (e.g. the new group id). Called on the main thread.
 */
public interface GeneralCallback2 {
    void onSuccess(String result);

    void onFail(int errorCode);
}
