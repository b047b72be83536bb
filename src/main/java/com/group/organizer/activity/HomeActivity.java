package com.group.organizer.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.remote.OnGroupInfoUpdateListener;

import com.google.gson.Gson;
import com.group.organizer.bean.BeanConvert;
import com.group.organizer.bean.RespUserGroups;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.manager.SpManager;
import com.group.organizer.map.MapData;
import com.group.organizer.net.NetConstant;
import com.group.organizer.net.NetWorkManager;
import com.group.organizer.service.LocationShareService;
import com.im.e2ee.bean.DecryptMessage;
import com.im.e2ee.bean.GroupAction;
import com.im.e2ee.bean.GroupMemberInfo;
import com.im.e2ee.callback.GetGroupMemberCallback;
import com.im.e2ee.callback.OnGroupActionListener;
import com.im.e2ee.callback.OnReceiveDecryMessageListener;
import com.renrafen.lib.net.Method;
import com.renrafen.lib.net.NetManager;
import com.renrafen.lib.net.Params;
import com.renrafen.lib.net.SecurityController;
import com.im.e2ee.E2EEChatManager;

import java.util.Collections;
import java.util.List;

/**
 * The hub: the four tabs of HomeUIActivity, the user's groups, the location service and the members' incoming
 * locations, and members leaving. Other screens talk to it through the broadcasts in AppConstant.
 */
public class HomeActivity extends HomeUIActivity implements OnReceiveDecryMessageListener, OnGroupActionListener,
        OnGroupInfoUpdateListener {

    private static final String TAG = TAG_PREFIX + "HomeActivity";

    /**
     * mService is null until the service connects and again after unbinding, so every use checks
     * it. isBound is true from a successful bindService until unbindService.
     */
    private LocationShareService mService;
    private boolean isBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((LocationShareService.MyBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AppConstant.ACTION_UPDATE_GROUP_LIST.equals(action)) {
                getUserGroups(true);
            } else if (AppConstant.ACTION_POSITIONING_INTERVAL.equals(action)) {
                // Before the service connects there is nothing to tell.
                if (mService != null) mService.setPositioningInterval();
            } else if (AppConstant.ACTION_POSITIONING_TIME.equals(action) || AppConstant.ACTION_IS_KEEP_LOCATION.equals(action)) {
                updateLocationImmediately();
            } else if (AppConstant.ACTION_UPDATE_MY_LOCATION_INFO.equals(action)) {
                updateMyLocation();
                // A fragment has a view only once its tab has been created, so fragment calls
                // check getView() first.
                if (mGroupFragment.getView() != null) mGroupFragment.updateMembersChange();
            } else if (AppConstant.ACTION_TRY_STOP_SERVICE.equals(action)) {
                // the service goes on while the user still shares in a group
                String userId = SpManager.getUserId(context);
                if (DaoManager.getInstance(context).queryShareGroupList(userId, true).isEmpty()) {
                    stopLocationService();
                }
            } else if (AppConstant.ACTION_FORCE_STOP_SERVICE.equals(action)) {
                // Stops the service even while groups still share.
                stopLocationService();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstant.ACTION_UPDATE_GROUP_LIST);
        filter.addAction(AppConstant.ACTION_POSITIONING_INTERVAL);
        filter.addAction(AppConstant.ACTION_POSITIONING_TIME);
        filter.addAction(AppConstant.ACTION_IS_KEEP_LOCATION);
        filter.addAction(AppConstant.ACTION_UPDATE_MY_LOCATION_INFO);
        filter.addAction(AppConstant.ACTION_TRY_STOP_SERVICE);
        filter.addAction(AppConstant.ACTION_FORCE_STOP_SERVICE);
        // From Android 13 the export flag can be given. With NOT_EXPORTED, other apps cannot send
        // to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        E2EEChatManager.addReceiveMessageListener(this);
        E2EEChatManager.addGroupActionListener(this);
        E2EEChatManager.addGroupInfoUpdateListener(this);
    }

    /** Back from the account screens (edit, phone change): the Mine tab shows the new name and photo. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mMineFragment.updateUserInfo();
    }

    @Override
    protected void onDestroy() {
        E2EEChatManager.removeReceiveMessageListener(this);
        E2EEChatManager.removeGroupActionListener(this);
        E2EEChatManager.removeGroupInfoUpdateListener(this);
        unregisterReceiver(mReceiver);
        // Unbinding does not stop the service: it was also started, so it runs on until
        // stopLocationService.
        unbindService();
        super.onDestroy();
    }

    /**
     * Loads the user's groups from the backend into the local database, keeps the selected group (the first one when
     * none is selected) and refreshes the tabs; with updateMembers the members of the groups are loaded again too.
     */
    public void getUserGroups(boolean updateMembers) {
        getUserGroups(updateMembers, true);
    }

    /** On the first request an expired or refused id token is renewed and the request sent once more. */
    private void getUserGroups(boolean updateMembers, boolean isFirstReq) {
        String userId = SpManager.getUserId(this);
        Params params = Params.create("user_id", userId, "id_token", SpManager.getToken(this));
        NetManager.getInstance().fastRequestStringAsync(this, NetConstant.GET_USER_GROUPS_URL, Method.POST, null, params,
                SecurityController.SIGN_V2 | SecurityController.REQUEST_V2 | SecurityController.RESPONSE_V2,
                new NetManager.FastCallback<String>() {
                    @Override
                    public void onSuccess(Context context, String s) {
                        // An empty body counts as a failure.
                        RespUserGroups resp = TextUtils.isEmpty(s) ? null : new Gson().fromJson(s, RespUserGroups.class);
                        // The retry passes isFirstReq false, so a second token error ends there
                        // instead of renewing again.
                        if (resp != null && isFirstReq && (resp.getCode() == NetConstant.StatusCode.TOKEN_OUT.getValue()
                                || resp.getCode() == NetConstant.StatusCode.TOKEN_FAIL.getValue())) {
                            NetWorkManager.updateFirebaseToken(context, () -> getUserGroups(updateMembers, false));
                            return;
                        }
                        if (resp == null || resp.getCode() != NetConstant.StatusCode.SUCCESS.getValue()) {
                            return;
                        }
                        List<Groupp> groups = BeanConvert.convertGroup(userId, resp);
                        // The stored selection is kept while the user is still in that group.
                        // Otherwise the first group is selected, or with no groups the selection
                        // is removed.
                        String groupId = SpManager.getGroupId(context);
                        boolean found = false;
                        for (Groupp group : groups) {
                            if (TextUtils.equals(groupId, group.getTarget())) {
                                group.setSelected(1);
                                found = true;
                            }
                        }
                        if (!found) {
                            if (groups.isEmpty()) {
                                SpManager.removeGroupId(context);
                            } else {
                                groups.get(0).setSelected(1);
                                SpManager.setGroupId(context, groups.get(0).getTarget());
                            }
                        }
                        // Groups are stored before the UI work, so the fragments read the new
                        // list.
                        DaoManager.getInstance(context).insertGroupList(userId, groups);
                        // Fragment updates run on the UI thread, and a closed screen skips them.
                        runOnUiThread(() -> {
                            if (isDestroyed()) return;
                            if (mLocatorFragment.getView() != null) {
                                mLocatorFragment.updateSelectedGroup();
                                if (groups.isEmpty()) {
                                    // the last group is gone: nobody is left to show
                                    mLocatorFragment.clearMap();
                                }
                            }
                            if (mGroupFragment.getView() != null) {
                                mGroupFragment.updateSelectedGroup();
                            }
                            // Members load for every group, not only the selected one.
                            if (updateMembers) {
                                for (Groupp group : groups) {
                                    loadGroupMembers(group.getTarget());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(Context context, int errCode, String msg) {
                        Log.e(TAG, "getUserGroups().. errCode = " + errCode + ", msg = " + msg);
                    }

                    @Override
                    public void onComplete(Context context) {
                    }
                });
    }

    /** Stores the group's members; for the selected group the tabs are refreshed and my location goes out. */
    private void loadGroupMembers(String groupId) {
        E2EEChatManager.getGroupMembers(groupId, false, new GetGroupMemberCallback() {
            @Override
            public void onSuccess(List<GroupMemberInfo> members) {
                DaoManager.getInstance(HomeActivity.this).insertGroupMemberList(
                        BeanConvert.convertGroupMember(HomeActivity.this, members, groupId));
                // Rows are stored even when the screen has closed or another group is selected.
                // Only the selected group refreshes the tabs and sends my location.
                if (isDestroyed() || !TextUtils.equals(groupId, SpManager.getGroupId(HomeActivity.this))) return;
                if (mLocatorFragment.getView() != null) mLocatorFragment.updateAddMembersTips(false);
                if (mGroupFragment.getView() != null) mGroupFragment.updateMembersChange();
                // My location goes out once the selected group's members are known.
                updateLocationImmediately();
            }

            @Override
            public void onFail(int errorCode, String message) {
                Log.e(TAG, "loadGroupMembers().. errCode = " + errorCode + ", msg = " + message);
            }
        });
    }

    @Override
    public void jumpCreateGroup() {
        Intent intent = new Intent(this, CreateJoinGroupActivity.class);
        intent.putExtra("className", "HomeActivity");
        startActivity(intent);
    }

    public void moveToGroupMember(String userId) {
        // Switches to tab 0 before the map moves to the member.
        mBottomNavBar.setCurrentPosition(0);
        mLocatorFragment.moveToGroupMember(userId);
    }

    public void updateMyLocation() {
        mLocatorFragment.updateMyLocation();
    }

    public void updateLocationButton() {
        mLocatorFragment.updateLocationButton();
    }

    public void updateLocationImmediately() {
        if (mService != null) {
            mService.updateLocationImmediately();
        }
    }

    public void sendCloseShareMessage() {
        if (mService != null) {
            mService.sendCloseShareMessage();
        }
    }

    /** Starts the location service and binds to it, when location may be used. */
    public void bindToService() {
        // isBound stops a second bind. Without location permission nothing starts.
        if (!isBound && MapData.checkLocationPermissions(this)) {
            Intent intent = new Intent(this, LocationShareService.class);
            // Started as well as bound, so it keeps running after this screen unbinds.
            startService(intent);
            // Holds bindService's result: when binding fails it stays false, so a later call tries
            // again.
            isBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindService() {
        if (isBound) {
            // The flag and reference are cleared first, so nothing here uses the service once
            // unbinding begins.
            isBound = false;
            mService = null;
            unbindService(mConnection);
        }
    }

    private void stopLocationService() {
        // Unbind first: a started service stops on stopService only when no bound client is left.
        unbindService();
        stopService(new Intent(this, LocationShareService.class));
    }

    /** Other members' location shares: stored, added to the history and shown. */
    @Override
    public void onReceiveMessage(List<DecryptMessage> messages, boolean hasMore) {
        // Messages that give no member are left out. With none at all, nothing is stored or shown.
        List<GroupMember> members = BeanConvert.convertGroupMember(this, messages);
        if (members.isEmpty()) return;
        DaoManager.getInstance(this).insertGroupMemberList(members);
        MapData.saveHistoryTrack(this, members);
        mLocatorFragment.receiveShareMsg(members);
        if (mGroupFragment.getView() != null) mGroupFragment.updateMembersChange();
    }

    /** A group's name or photo changed (here or on another member's phone): the stored groups are loaded again. */
    @Override
    public void onGroupInfoUpdate(List<GroupInfo> groupInfos) {
        // Groups only. Their members are not loaded again.
        getUserGroups(false);
    }

    /** A member left or was removed, or the group was disbanded: their rows go, and the groups are loaded again. */
    @Override
    public void onGroupAction(GroupAction action, String groupId, String operatorId, List<String> memberIds) {
        DaoManager dao = DaoManager.getInstance(this);
        // On disband, every stored member of the group is deleted.
        if (action == GroupAction.DISMISS) {
            for (GroupMember member : dao.queryGroupMemberList(groupId)) {
                dao.deleteGroupMember(groupId, member.getUserId());
            }
        } else {
            // On QUIT the operator is the one who left. Otherwise the listed member ids were
            // removed.
            for (String userId : action == GroupAction.QUIT ? Collections.singletonList(operatorId) : memberIds) {
                dao.deleteGroupMember(groupId, userId);
            }
        }
        // Groups and members are loaded again, so a disbanded group drops out and the selection
        // moves on.
        getUserGroups(true);
    }
}
