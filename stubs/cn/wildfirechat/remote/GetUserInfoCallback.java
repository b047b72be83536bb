// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

import cn.wildfirechat.model.UserInfo;

/**
 * Result of ChatManager.getUserInfo. Called on the main thread.
 */
public interface GetUserInfoCallback {
    void onSuccess(UserInfo userInfo);

    void onFail(int errorCode);
}
