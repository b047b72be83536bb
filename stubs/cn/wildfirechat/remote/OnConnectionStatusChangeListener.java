// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

/**
 * Connection state of ChatManager, on the main thread: CONNECTED after connect, UNCONNECTED after
 * disconnect or when no IM server answers for the host, TOKEN_INCORRECT when the server refuses the
 * token.
 */
public interface OnConnectionStatusChangeListener {
    int CONNECTED = 1;
    int UNCONNECTED = 0;
    int TOKEN_INCORRECT = -1;

    void onConnectionStatusChange(int status);
}
