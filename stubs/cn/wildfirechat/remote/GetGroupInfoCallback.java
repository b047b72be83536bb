// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

import cn.wildfirechat.model.GroupInfo;

/**
 * Result of ChatManager.getGroupInfo. Called on the main thread.
 */
public interface GetGroupInfoCallback {
    void onSuccess(GroupInfo groupInfo);

    void onFail(int errorCode);
}
