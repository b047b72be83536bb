// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.remote;

import java.util.List;

import cn.wildfirechat.model.GroupInfo;

/**
 * Groups of the signed-in user that were created or changed. Called on the main thread.
 */
public interface OnGroupInfoUpdateListener {
    void onGroupInfoUpdate(List<GroupInfo> groupInfos);
}
