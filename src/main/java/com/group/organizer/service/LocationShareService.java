/*
 * Runs a foreground location-sharing service that polls the fused location provider on its own
 * handler thread and sends each fix as a JSON ShareMessage to every group the current user shares
 * with, through end-to-end encrypted group messages. onCreate reads the poll interval, starts the
 * handler thread, subscribes to location updates and posts the notification; each onStartCommand
 * then restarts the self-rescheduling poll runnable. A fix flows through handleShareMyLocation
 * into sendShareMessage, and each send's onPrepare callback writes the user's GroupMember row on a
 * worker pool; a missing fix only refreshes the stored battery level. Bound callers reach the
 * instance through MyBinder to change the interval, force a poll or announce that sharing stopped,
 * and broadcasts report state back to other components. A separate receiver toggles a per-minute
 * background-time counter kept in preferences.
 */
package com.group.organizer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cn.wildfirechat.remote.SendMessageCallback;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.group.organizer.BaseApplication;
import com.group.organizer.R;
import com.group.organizer.activity.HomeActivity;
import com.group.organizer.bean.ShareMessage;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dao.bean.User;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.map.MapData;
import com.group.organizer.sp.AppSp;
import com.group.organizer.utils.DateUtil;
import com.group.organizer.utils.SystemUtil;
import com.im.e2ee.E2EEChatManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LocationShareService extends Service {

    private static final String TAG = "amber-" + LocationShareService.class.getSimpleName();

    /**
     * Poll period in milliseconds, 15000 (15 s) until setPositioningInterval replaces it; volatile
     * because a bound caller may write it on one thread while the handler thread reads it when
     * rescheduling.
     */
    private volatile long mInterval = 15000L; // 定位间隔时间
    private Handler mHandler;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    /**
     * Start time in epoch ms of the current resolve-time measurement, set by onStartCommand;
     * statsLocationSuccess turns it into an elapsed duration and then sets it back to -1, which
     * means no measurement is pending.
     */
    private long mResolveTime = -1L;
    private ScheduledExecutorService mSchExecutor;
    private static final String CHANNEL_ID_STRING = LocationShareService.class.getSimpleName();
    private NotificationManager mNotificationManger;
    private NotificationCompat.Builder mBuilder;
    private static final int NOTIFICATION_ID = 16;
    /**
     * Set when a poll finds no location, cleared by a successful fix or a new start command; the
     * two-minute check posted in onStartCommand reads it.
     */
    private boolean isLocationFail = false;

    private final IBinder mMyBinder = new MyBinder();
    /**
     * Runs the database updates queued from message onPrepare callbacks; onDestroy shuts it down,
     * after which new submissions are skipped.
     */
    private final ExecutorService mExeService = Executors.newCachedThreadPool();

    // binder
    public class MyBinder extends Binder {
        /**
         * Returns the running instance so a client bound in the same process can call its public
         * methods directly.
         */
        public LocationShareService getService() {
            return LocationShareService.this;
        }
    }

    // Location callback
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
        }
    };

    // runnable，定时获取位置信息
    private final Runnable mRunnable = new Runnable() {
        // Asks the provider for its last known location, then reschedules itself mInterval ms
        // later; the SecurityException thrown without location permission is caught so the
        // rescheduling below still runs.
        @Override
        public void run() {
            try {
                if (mFusedLocationClient != null) {
                    // 请求获取位置信息
                    mFusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                        // Play Services Tasks deliver listeners registered without an executor on
                        // the main thread, so handleShareMyLocation and its database work run
                        // there. When Google Play services is unavailable the result is dropped
                        // and isLocationFail is left unchanged.
                        @Override
                        public void onComplete(Task<Location> task) {
                            int code = GoogleApiAvailability.getInstance()
                                    .isGooglePlayServicesAvailable(BaseApplication.mInstance);
                            if (code == ConnectionResult.SUCCESS) {
                                // getResult can be null when no fix is known yet, and a failed
                                // task gives null too; handleShareMyLocation treats null as a
                                // failed fix.
                                handleShareMyLocation(task.isSuccessful() ? task.getResult() : null);
                            }
                        }
                    });
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            // onDestroy quits the handler's looper and nulls mHandler, which is what stops the
            // self-rescheduling loop: a post to the quit looper is dropped.
            Handler handler = mHandler;
            if (handler != null) {
                handler.postDelayed(mRunnable, mInterval); // 定时执行
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mMyBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()..");

        // 设置定位间隔时间
        setPositioningInterval();

        // The handler thread is created after setPositioningInterval, so that call's
        // immediate-poll request finds mHandler null and does nothing; it still sets mInterval,
        // which requestLocation below reads. Polling starts only with onStartCommand.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        // 注册广播
        initReceiver();

        // Location updates are requested once, with the interval current at creation; later
        // setPositioningInterval calls change only the poll period, not this request.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(BaseApplication.mInstance);
        try {
            mFusedLocationClient.requestLocationUpdates(requestLocation(),
                    mLocationCallback, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // 获取当前群组list
        String userId = SpManager.getUserId(BaseApplication.mInstance);
        List<GroupMember> list = DaoManager.getInstance(BaseApplication.mInstance).queryShareGroupList(userId, true);
        // The notification is posted, and the service made foreground, only when the user has at
        // least one shared group row; its text uses the first row's update time.
        if (list != null && list.size() > 0) {
            GroupMember me = list.get(0);
            if (me != null) {
                createOrUpdateNotification(me.getUpdateTime());
            }
        }

        // Reports whether notifications are enabled as an on/off status event each time the
        // service is created.
        Map<String, String> params = new HashMap<>();
        boolean isNotifyOpen = checkNotifySetting(BaseApplication.mInstance);
        Log.d(TAG, "isNotifyOpen = " + isNotifyOpen);
        if (isNotifyOpen) {
            params.put("status", "on");
        } else {
            params.put("status", "off");
        }
        StatsManager.sendEvent(BaseApplication.mInstance,
                "notification_permission", params);
    }

    /**
     * Reads the app-level notification switch through NotificationManagerCompat, not the state of
     * this service's channel.
     */
    public static boolean checkNotifySetting(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Builds the channel and builder only on the first call after creation and afterwards just
     * swaps the content text; onDestroy nulls both so a recreated service builds them again. A
     * null update time shows the no_value text. Each call re-posts under the same NOTIFICATION_ID
     * and calls startForeground, so one notification is replaced in place rather than stacked.
     */
    private void createOrUpdateNotification(Long updateTime) {
        String text = getResources().getString(R.string.last_location_update_time);
        String content;
        if (updateTime != null) {
            content = String.format(text, DateUtil.getLastUpdateTime(updateTime));
        } else {
            content = String.format(text, getResources().getString(R.string.no_value));
        }
        if (mNotificationManger == null && mBuilder == null) {
            mNotificationManger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist from API 26; on older versions the builder ignores the
            // channel id.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID_STRING,
                        getString(R.string.app_name), importance);
                mNotificationManger.createNotificationChannel(channel);
            }

            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID_STRING)
                    .setSmallIcon(R.drawable.ic_notify_status_icon)
                    .setNotificationSilent()
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setShowWhen(false)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle(getResources().getString(R.string.location_notify_title))
                    .setContentText(content);
        }
        if (mBuilder != null) {
            if (mNotificationManger != null) {
                mBuilder.setContentText(content);

                Notification notification = mBuilder.build();

                notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
                // Tapping opens HomeActivity; FLAG_CANCEL_CURRENT replaces any earlier pending
                // intent for the same request each time the notification is refreshed.
                notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                        HomeActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
                mNotificationManger.notify(NOTIFICATION_ID, notification);
                startForeground(NOTIFICATION_ID, notification);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()..");

        if (mHandler != null) {
            // Each start command triggers an immediate poll and restarts the resolve-time
            // measurement, whether the service was already running or not. A pending poll is
            // removed first, so one poll chain runs however often the service is started.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 0); // 定时执行

            mResolveTime = System.currentTimeMillis(); // 记录启动服务时间

            // The failure flag is cleared, then checked again on the main looper after 120000 ms
            // (two minutes); locator_unrefresh is sent only if the latest poll by then found no
            // location. Every start command posts its own check.
            isLocationFail = false;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isLocationFail) {
                        StatsManager.sendEvent(BaseApplication.mInstance,
                                "locator_unrefresh");
                    }
                }
            }, 120_000L);
        }

        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()..");

        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()..");

        if (mHandler != null) {
            // Removes the polling runnable and any pending close-share task, and ends the handler
            // thread, before the handler reference is dropped.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
            mHandler = null;
        }
        // Stops the location updates requested in onCreate.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient = null;
        }
        mResolveTime = -1L;
        isLocationFail = false;
        mNotificationManger = null;
        mBuilder = null;

        // The receiver registered in onCreate is removed, and cancelStats stops the counter and
        // clears its stored minutes.
        unregisterReceiver(mReceiver);

        cancelStats();

        // shutdown lets already-submitted updates finish; onPrepare callbacks arriving later see
        // isShutdown and skip their database write.
        mExeService.shutdown();

    }

    /**
     * 设置定位间隔时间
     */
    public void setPositioningInterval() {
        String interval = SpManager.getPositioningInterval(BaseApplication.mInstance);
        // The stored value is a number with an 's' or 'min' suffix: '30s' gives 30 × 1000 = 30000
        // ms, '5min' gives 5 × 60 × 1000 = 300000 ms. An empty value keeps the current interval
        // and triggers no poll.
        if (!TextUtils.isEmpty(interval)) {
            long l = 0L;
            // Any value not ending in 's' is parsed as minutes, up to the first 'min'.
            if (interval.endsWith("s")) {
                l = Long.parseLong(interval.substring(0, interval.indexOf("s")));
                mInterval = l * 1000;
            } else {
                l = Long.parseLong(interval.substring(0, interval.indexOf("min")));
                mInterval = l * 60 * 1000;
            }

            updateLocationImmediately(); // 立即更新位置信息
        }
    }

    /**
     * 立即更新位置信息
     */
    public void updateLocationImmediately() {
        // Clears every pending message on the handler, including a queued close-share task, not
        // just the poll, then posts one poll to run at once; that poll reschedules itself with the
        // current mInterval.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(mRunnable, 0); // 即刻执行
        }
    }

    /**
     * Reuses one LocationRequest and sets both the normal and fastest interval to mInterval,
     * asking the provider for high-accuracy fixes at the poll period.
     */
    private LocationRequest requestLocation() {
        if (mLocationRequest == null) {
            mLocationRequest = new LocationRequest();
        }
        mLocationRequest.setInterval(mInterval);
        mLocationRequest.setFastestInterval(mInterval);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return mLocationRequest;
    }

    /**
     * 处理和发送当前位置信息
     * @param location
     */
    private void handleShareMyLocation(Location location) {
        // Outside the configured positioning time nothing is sent, and a forceStopService
        // broadcast asks for the service to be stopped.
        if (MapData.isInPositioningTime(BaseApplication.mInstance)) {
            String userId = SpManager.getUserId(BaseApplication.mInstance);
            List<GroupMember> list = DaoManager.getInstance(BaseApplication.mInstance).queryShareGroupList(userId, true);
            // When the user has no shared group rows this poll does nothing: no message, no
            // database write and no stop broadcast.
            if (list != null && list.size() > 0) {
                GroupMember me = list.get(0);
                if (me != null) {
                    // Shows the update time stored before this fix; the new time is written later
                    // on the onPrepare path, so the notification text lags one poll behind.
                    createOrUpdateNotification(me.getUpdateTime());
                }

                // Battery level and display name go into every message; only the coordinates
                // depend on the fix.
                ShareMessage shareMessage = new ShareMessage();
                shareMessage.setShare(true);
                shareMessage.setLevel(SystemUtil.getBatteryLevel(BaseApplication.mInstance));
                shareMessage.setVerCode(11);
                User user = DaoManager.getInstance(BaseApplication.mInstance).queryUser(userId);
                if (user != null) {
                    shareMessage.setName(user.getDisplayName());
                }

                if (location != null) {
                    // A fix clears the failure flag and, if a resolve-time measurement is pending,
                    // reports it before sending.
                    isLocationFail = false;
                    statsLocationSuccess();
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    shareMessage.setLat(latitude);
                    shareMessage.setLng(longitude);

                    sendShareMessage(shareMessage, list);
                } else {
                    Log.d(TAG, "location is null!");
                    // A null fix marks failure for the two-minute check and only refreshes the
                    // stored battery level; coordinates and update time stay as they were.
                    isLocationFail = true;

                    updateMyLocationInfo(shareMessage, list);
                }
            }
        } else {
            // 发送广播，停止服务
            Intent intent = new Intent("com.group.organizer.forceStopService");
            sendBroadcast(intent);
        }
    }

    private void statsLocationSuccess() {
        // Reports once per start command: the start timestamp becomes the elapsed time, e.g.
        // started at 1000000 ms and fixed at 1004500 ms gives 4500 ms, sent as time 4 after
        // integer division. mResolveTime then returns to -1, so later fixes skip the report until
        // onStartCommand sets it again.
        if (mResolveTime >= 0) {
            Log.d(TAG, "startTime = " + mResolveTime + ", endTime = " + System.currentTimeMillis());
            mResolveTime = System.currentTimeMillis() - mResolveTime;

            Log.d(TAG, "time = " + mResolveTime);
            // A negative difference, from the wall clock moving backwards, is not reported and
            // leaves mResolveTime negative, which also blocks further reports until the next
            // start.
            if (mResolveTime >=0) {
                int timeSec = (int) (mResolveTime / 1000);
                // The flag is persisted in statistic.sp, so only the first report after the
                // preference is created carries first=true and every later one carries false.
                Boolean locatorResolveTimeFirst = AppSp.get(BaseApplication.mInstance,
                        "statistic.sp", "locatorResolveTimeFirst", true);
                Map<String, String> params = new HashMap<>();
                params.put("time", "" + timeSec);
                if (locatorResolveTimeFirst) {
                    params.put("first", "true");
                    AppSp.put(BaseApplication.mInstance,
                            "statistic.sp", "locatorResolveTimeFirst", false);
                } else {
                    params.put("first", "false");
                }
                StatsManager.sendEvent(BaseApplication.mInstance,
                        "locator_resolve_time", params);
                // reset
                mResolveTime = -1L;
            }

        }
    }

    /**
     * 发送message内容到每个群组
     * @param shareMsg
     * @param list
     */
    private void sendShareMessage(final ShareMessage shareMsg, List<GroupMember> list) {
        // send message
        Gson gson = new Gson();
        // The JSON payload is built once and sent unchanged to every group.
        String content = gson.toJson(shareMsg);
        Log.d(TAG, "content = " + "****");

        if (list != null && list.size() > 0) {
            // Read once before the loop and captured by every callback, so a selection change
            // during sending does not change which group triggers the broadcast.
            String currSelectedGroupId = SpManager.getGroupId(BaseApplication.mInstance); // 当前选择的群组ID

            for(int i=0;i<list.size();i++) {
                final GroupMember me = list.get(i);
                // Rows with an empty group id are skipped and get no message.
                if (me != null && !TextUtils.isEmpty(me.getGroupId())) {

                    E2EEChatManager.sendGroupMessage(me.getGroupId(), content, new SendMessageCallback() {
                        @Override
                        public void onSuccess(long messageUid, long timestamp) {


                        }

                        @Override
                        public void onFail(int errorCode) {
                            Log.d(TAG, "onFail().. errorCode = " + errorCode);
                        }

                        @Override
                        public void onPrepare(final long messageId, final long savedTime) {
                            // The stored row is written from onPrepare alone, using its saved time
                            // as the update time; onSuccess only returns and onFail only logs.
                            if (!mExeService.isShutdown()) {
                                mExeService.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateMyLocationInfo(me, shareMsg, savedTime);

                                        // 当前选择的群组ID和数据库中的群组ID一样，则发送广播
                                        if (TextUtils.equals(currSelectedGroupId, me.getGroupId())) {
                                            Intent intent = new Intent("com.group.organizer.updateMyLocationInfo");
                                            sendBroadcast(intent);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        } else {
            // 发送广播，停止服务
            Intent intent = new Intent("com.group.organizer.forceStopService");
            sendBroadcast(intent);
        }
    }

    /**
     * 更新我的位置信息
     * @param me
     * @param shareMessage
     * @param updateTime
     */
    private void updateMyLocationInfo(GroupMember me, ShareMessage shareMessage, long updateTime) {
        // Writes a new fix into the member row. The place description is geocoded again only when
        // the stored coordinates are both 0, meaning none were saved yet, or when the new point is
        // at least MapData.DISTANCE from the stored one; otherwise the old description stays. This
        // runs on the worker pool thread.
        if (me != null) {
            double lat = shareMessage.getLat();
            double lng = shareMessage.getLng();
            double latitude = me.getLatitude();
            double longitude = me.getLongitude();
            Context context = BaseApplication.mInstance;
            if (latitude == 0 && longitude == 0) { // 最后一次位置数据为0，则更新保存该点的位置信息
                String location = MapData.getDetailInfoFromLatLng(context, lat, lng);
                // When geocoding returns nothing, the description falls back to the last_location
                // text filled with no_value.
                me.setLocation(!TextUtils.isEmpty(location) ? location : String.format(context.getResources().getString(R.string.last_location),
                        context.getResources().getString(R.string.no_value)));
            } else { // 两点距离大于等于1时更新位置描述
                double d = MapData.getDistance(lat, lng, latitude, longitude);
                Log.d(TAG, "distance = " + MapData.formatDouble(d));
                if (d >= MapData.DISTANCE) {
                    String location = MapData.getDetailInfoFromLatLng(context, lat, lng);
                    me.setLocation(!TextUtils.isEmpty(location) ? location : String.format(context.getResources().getString(R.string.last_location),
                            context.getResources().getString(R.string.no_value)));
                }
            }
            me.setIsShare(shareMessage.isShare());
            // A coordinate of exactly 0 is not written, so the stored value survives; the
            // close-share paths later read these stored coordinates back.
            if (lat != 0) {
                me.setLatitude(lat);
            }
            if (lng != 0) {
                me.setLongitude(lng);
            }
            me.setBatteryLevel(shareMessage.getLevel());
            me.setVersionCode(shareMessage.getVerCode());
            // updateTime is the saved time from onPrepare; the notification shows it on the next
            // poll.
            me.setUpdateTime(updateTime);
            DaoManager.getInstance(BaseApplication.mInstance).insertGroupMember(me);

            // 保存历史轨迹
            MapData.saveHistoryTrack(BaseApplication.mInstance, me);
        }
    }

    /**
     * 更新该群组中我的位置信息
     * @param shareMessage
     * @param list
     */
    private void updateMyLocationInfo(ShareMessage shareMessage, List<GroupMember> list) {
        // Failed-fix path: only the battery level is written to each shared group row, the
        // selected group id is re-read for every row, and a match sends the updateMyLocationInfo
        // broadcast. An empty list sends forceStopService instead.
        if (list != null && list.size() > 0) {
            for (int i=0; i<list.size(); i++) {
                GroupMember me = list.get(i);
                if (me != null && !TextUtils.isEmpty(me.getGroupId())) {
                    me.setBatteryLevel(shareMessage.getLevel());
                    DaoManager.getInstance(BaseApplication.mInstance).insertGroupMember(me);

                    // 当前选择的群组ID和数据库中的群组ID一样，则发送广播
                    String currSelectedGroupId = SpManager.getGroupId(BaseApplication.mInstance); // 当前选择的群组ID
                    if (TextUtils.equals(currSelectedGroupId, me.getGroupId())) {
                        Intent intent = new Intent("com.group.organizer.updateMyLocationInfo");
                        sendBroadcast(intent);
                    }
                }
            }
        } else {
            // 发送广播，停止服务
            Intent intent = new Intent("com.group.organizer.forceStopService");
            sendBroadcast(intent);
        }
    }

    /**
     * 发送不共享我的位置信息到当前选择的群组
     */
    public void sendCloseShareMessage() {
        // Runs on the handler thread so the database lookup stays off the caller's thread. The
        // message carries share=false with the stored coordinates, battery, version and name of
        // the user's row in the selected group; without a stored update time nothing is sent and
        // no tryStopService broadcast follows.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final ShareMessage shareMessage = new ShareMessage();
                    shareMessage.setShare(false);
                    final String userId = SpManager.getUserId(BaseApplication.mInstance);
                    String groupId = SpManager.getGroupId(BaseApplication.mInstance); // 当前选择的群组ID
                    GroupMember me = DaoManager.getInstance(BaseApplication.mInstance).queryGroupMember(groupId, userId);
                    if (me != null && me.getUpdateTime() != null) {
                        shareMessage.setLat(me.getLatitude());
                        shareMessage.setLng(me.getLongitude());
                        shareMessage.setLevel(me.getBatteryLevel());
                        shareMessage.setVerCode(me.getVersionCode());
                        shareMessage.setName(me.getUserName());

                        sendCloseMessage(shareMessage, true);
                    } else {
                        Log.d(TAG, "last update time is null!");
                    }
                }
            });
        }
    }

    /**
     * Variant for a row the caller already holds: it runs on the caller's thread and passes
     * isNormal false, so no tryStopService broadcast follows the send.
     */
    public void sendCloseShareMessage(GroupMember me) {
        final ShareMessage shareMessage = new ShareMessage();
        shareMessage.setShare(false);
        if (me != null && me.getUpdateTime() != null) {
            shareMessage.setLat(me.getLatitude());
            shareMessage.setLng(me.getLongitude());
            shareMessage.setLevel(me.getBatteryLevel());
            shareMessage.setVerCode(me.getVersionCode());
            shareMessage.setName(me.getUserName());
            sendCloseMessage(shareMessage, false);
        } else {
            Log.d(TAG, "last update time is null!");
        }
    }

    /**
     * Sends to the group currently selected in preferences. With isNormal, tryStopService is
     * broadcast after either onSuccess or onFail, so stopping proceeds even when the close message
     * fails; an empty selected group id sends nothing and broadcasts nothing.
     */
    private void sendCloseMessage(final ShareMessage shareMessage, final boolean isNormal) {
        Gson gson = new Gson();
        String content = gson.toJson(shareMessage);
        Log.d(TAG, "content = " + "****");

        String groupId = SpManager.getGroupId(BaseApplication.mInstance); // 当前选择的群组ID
        if (!TextUtils.isEmpty(groupId)) {
            E2EEChatManager.sendGroupMessage(groupId, content, new SendMessageCallback() {
                @Override
                public void onSuccess(long messageUid, long timestamp) {
                    if (isNormal) {
                        Intent intent = new Intent("com.group.organizer.tryStopService");
                        sendBroadcast(intent);
                    }
                }

                @Override
                public void onFail(int errorCode) {
                    Log.d(TAG, "sendCloseMsg(), onFail().. errorCode = " + errorCode);
                    if (isNormal) {
                        Intent intent = new Intent("com.group.organizer.tryStopService");
                        sendBroadcast(intent);
                    }
                }

                @Override
                public void onPrepare(long messageId, long timestamp) {

                }
            });
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; it listens only for the
     * background-time action.
     */
    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.group.organizer.statsBackgroundTime");

        registerReceiver(mReceiver, filter);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null) {
                if (TextUtils.equals("com.group.organizer.statsBackgroundTime", intent.getAction())) {
                    String params = intent.getStringExtra("params");
                    // Only the extra value "start" starts counting; any other value, or no extra
                    // at all, cancels and clears the count.
                    if (TextUtils.equals("start", params)) {
                        startStats();
                    } else {
                        cancelStats();
                    }
                }
            }
        }
    };

    private void startStats() {
        // Cancelling first keeps at most one scheduler running, and because it also clears the
        // stored count, each start counts from 0. The task adds 1 to the stored minutes every
        // minute, the first time one minute after the call: after three minutes time is 3.
        cancelStats();

        mSchExecutor = Executors.newScheduledThreadPool(1);
        mSchExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Integer min = AppSp.get(BaseApplication.mInstance,
                        "background_time.sp", "time", 0);
                min++;
                AppSp.put(BaseApplication.mInstance, "background_time.sp", "time", min);
                Log.d(TAG, "min = " + min);
            }
        },1, 1, TimeUnit.MINUTES);
    }

    private void cancelStats() {
        if (mSchExecutor != null) {
            if (!mSchExecutor.isShutdown()) {
                mSchExecutor.shutdownNow();
            }
        }
        // The stored minutes are cleared even when no scheduler was running, so every cancel
        // resets the count.
        AppSp.clear(BaseApplication.mInstance, "background_time.sp");
    }

}
