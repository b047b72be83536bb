/*
 * Shows the current group's members as clustered Person markers on a Google Map, draws a wave
 * animation around the member the user taps, and moves the camera to frame the members.
 * onCreateView asks the child SupportMapFragment for the map. onMapReady(GoogleMap) then checks
 * location permissions for the Android version, and only after that configures the map, builds the
 * ClusterManager and loads the group. A full load reads sharing members from the database, fetches
 * avatars on a worker thread, filters them through AuthUtils, and hands the result to a
 * main-thread Handler that replaces all markers. Later location messages update, add or remove
 * single members by user id. The selection fields, the single CircleWave and mClusterManager are
 * shared by all these paths; subclasses supply the panel hooks and checkImportantTips.
 */
package com.group.organizer.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.group.organizer.R;
import com.group.organizer.activity.GrantPermissionActivity;
import com.group.organizer.activity.HomeActivity;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dialog.BatteryOptimizationDialog;
import com.group.organizer.dialog.LocationPermissionDialog;
import com.group.organizer.manager.ActManager;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.map.CircleWave;
import com.group.organizer.map.MapData;
import com.group.organizer.map.Person;
import com.group.organizer.map.PersonRenderer;
import com.group.organizer.map.TurnGps;
import com.group.organizer.sp.AppSp;
import com.group.organizer.utils.AuthUtils;
import com.group.organizer.utils.PermissionUtil;
import com.group.organizer.utils.SystemUtil;
import com.group.organizer.utils.ToastUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LocatorMapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraChangeListener, PersonRenderer.OnPersonRendererCallback, ClusterManager.OnClusterItemClickListener<Person>,
        ClusterManager.OnClusterClickListener<Person> {

    private static final String TAG = "amber-" + LocatorMapFragment.class.getSimpleName();

    /**
     * Context for the database, preference, stats, dialog and permission calls. No code in this
     * class assigns it, so it has to be set before the map callback arrives.
     */
    protected HomeActivity mHostActivity;
    /**
     * Null until onMapReady(GoogleMap) stores it. mClusterManager is built only after this is set,
     * so code that first checks mClusterManager, such as showAllOptimal and onLocationButtonClick,
     * uses the map without its own null check.
     */
    protected GoogleMap mGoogleMap;

    /**
     * Position of the tapped member, saved together with mSelectedPerson in onClusterItemClick and
     * cleared by resetVar. addOrUpdateMember moves the wave when that member moves but leaves this
     * value at the tap position, which onCameraChange and onBeforeClusterRendered keep using.
     */
    private LatLng mSelectedLatLng = null;
    protected Person mSelectedPerson = null;
    /**
     * Latest camera zoom, starting at 3 before the map is ready. It is refreshed in onMapReady()
     * and on each camera change, and is passed to the wave together with a latitude.
     */
    private float mCurrZoom = 3f;

    /**
     * One wave instance, created on first use in startCircleWave and reused afterwards. Its
     * isCircleWaving() tells the other methods whether a member is currently highlighted.
     */
    private CircleWave mCircleWave;
    /**
     * Zoom for camera moves that focus on one member: marker taps, the location button,
     * moveToOneOfMembers and moveToGroupMember.
     */
    private static final int MAP_ZOOM_16 = 16;

    /**
     * Created anew by each initClusterManager call, so rerunning onMapReady() through
     * enableMyLocation replaces the previous manager and its items before flushGroupCluster
     * refills it. While it is null, the update and removal methods leave the map untouched.
     */
    protected ClusterManager<Person> mClusterManager;
    private static final int MSG_ALL_MEMBERS = 33;
    /**
     * Runs on the main looper so the worker thread in flushGroupCluster can hand its finished list
     * back, and the ClusterManager and camera are then touched on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_ALL_MEMBERS) {
                // The payload is only checked to be a Collection. The cast to Person elements
                // relies on flushGroupCluster being the only code that sends MSG_ALL_MEMBERS to
                // this private handler.
                if(msg.obj instanceof Collection) {
                    if(mClusterManager != null) {
                        // Clearing before adding makes this a full replacement: members that
                        // stopped sharing since the last load disappear, and cluster() redraws
                        // before showAllOptimal frames the new set.
                        mClusterManager.clearItems();
                        mClusterManager.addItems((Collection<Person>) msg.obj);
                        mClusterManager.cluster();
                        showAllOptimal();
                    }
                }
            }
        }
    };

    /**
     * With this default of false, updateMyLocation and receiveShareMsg do not re-center the camera
     * when the selected member moves; subclasses that report visible panels enable that.
     */
    public boolean isTopAndBottomVisible() {
        return false;
    }
    /**
     * Called from onMapClick when the user taps the map.
     */
    protected abstract void hideTopAndBottom();
    /**
     * Called from onClusterItemClick when a single member's marker is tapped.
     */
    protected abstract void showTopAndBottom();
    /**
     * Called at the end of each showAllOptimal run once the cluster manager exists, whether or not
     * there are members.
     */
    public abstract void checkImportantTips();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getMapAsync delivers the map to onMapReady(GoogleMap) below. When no map fragment is
        // found, the compass move and the delayed stats are skipped as well.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if(mapFragment != null) {
            mapFragment.getMapAsync(this);
            changeCompassPosition(mapFragment);
            statsEvent();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Finds the map's built-in compass by its view tag under the parent of the my-location button,
     * and pins it to the top of that RelativeLayout with a 40 dp margin. If either tagged view is
     * missing, the compass stays where the map put it.
     */
    private void changeCompassPosition(SupportMapFragment mapFragment) {
        View v = mapFragment.getView();
        if(v != null) {
            View myLocationButton = v.findViewWithTag("GoogleMapMyLocationButton");
            if (myLocationButton != null) {
                View parent = (ViewGroup)myLocationButton.getParent();
                View compass = parent.findViewWithTag("GoogleMapCompass");
                if(compass != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) compass.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                    compass.setLayoutParams(params);

                    // Returning false leaves the touch to the compass so its own click behavior
                    // still runs; the listener only adds a stats event on ACTION_UP.
                    compass.setOnTouchListener(new View.OnTouchListener() {
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent motionEvent) {
                            int action = motionEvent.getAction();
                            if(action == MotionEvent.ACTION_UP) {
                                StatsManager.sendEvent(mHostActivity, "locator_campus_click");
                            }
                            return false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Two minutes after the view is created (DateUtils.MINUTE_IN_MILLIS * 2 = 120000 ms), counts
     * on an io thread how many other members of the current group have an update time, then sends
     * stats. Example: 4 members, made up of the user and 3 others of whom 2 have an update time,
     * gives otherShareMembers = 2 < 3, so "all" is "false"; with all 3 it is "true". Nothing is
     * sent when the group id is empty or the group has at most one member.
     */
    private void statsEvent() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String currGroupId = SpManager.getGroupId(mHostActivity);
                if(!TextUtils.isEmpty(currGroupId)) {
                    Observable.create(new ObservableOnSubscribe<Void>() {

                        @Override
                        public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                            List<GroupMember> groupMembers = DaoManager.getInstance(mHostActivity).queryGroupMemberList(currGroupId);
                            int totalMembers = groupMembers.size();
                            if(totalMembers <= 1) {
                                return;
                            }

                            String currUserId = SpManager.getUserId(mHostActivity);
                            int otherShareMembers = 0;
                            for(int i = 0; i < groupMembers.size(); i++) {
                                GroupMember groupMember= groupMembers.get(i);
                                if(groupMember != null && !TextUtils.equals(currUserId, groupMember.getUserId()) && groupMember.getUpdateTime() != null) {
                                    otherShareMembers++;
                                }
                            }

                            // One-time flag in the "statistic.sp" store, default true. It is
                            // cleared the first time any other member has shared, so
                            // locator_first_other goes out once while the flag stays false.
                            if(AppSp.get(mHostActivity, "statistic.sp", "locatorFirstOtherFirst", true)) {
                                if(otherShareMembers > 0) {
                                    AppSp.put(mHostActivity, "statistic.sp", "locatorFirstOtherFirst", false);
                                    StatsManager.sendEvent(mHostActivity, "locator_first_other");
                                }
                            }

                            if(otherShareMembers > 0) {
                                Map<String, String> map = new HashMap<>();
                                // If the current user id matches no member, the count can reach
                                // totalMembers; then neither branch applies and the event goes out
                                // without an "all" entry.
                                if(otherShareMembers == (totalMembers - 1)) {
                                    map.put("all", "true");
                                } else if(otherShareMembers < (totalMembers - 1)) {
                                    map.put("all", "false");
                                }
                                StatsManager.sendEvent(mHostActivity, "locator_other", map);
                            }
                        }
                    }).subscribeOn(Schedulers.io())
                            .subscribe();
                }
            }
        }, DateUtils.MINUTE_IN_MILLIS * 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reruns the permission flow with the map already received, for example after a permission
     * result. Before the map is ready it does nothing.
     */
    public void enableMyLocation() {
        if(mGoogleMap != null) {
            onMapReady(mGoogleMap);
        }
    }

    /**
     * Checks permissions for the Android version before using location. On R and later, foreground
     * location is needed first and background location second. With foreground granted but
     * background missing, a dialog sends the user to settings instead of making a runtime request.
     * Q uses its own permission set, and M to P use the plain location set, each with its own
     * request code. Below M, where runtime permissions do not apply, setup proceeds directly.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if(googleMap == null) return;

        mGoogleMap = googleMap;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                /**
                 * 11 R
                 * 请求前台权限 -> 明确展示为什么要后台定位权限，进行弹窗解释 -> 开启后台定位权限。
                 */
                if (PermissionUtil.checkPermission(mHostActivity, PermissionUtil.PERMISSION_LOCATION)) {
                    if (PermissionUtil.checkPermission(mHostActivity, PermissionUtil.PERMISSION_BACKGROUND_LOCATION)) {
                        // Map setup runs first; the GPS and battery prompts follow and do not hold
                        // it back.
                        onMapReady();
                        // android10及以上先打开手机GPS，然后监听回调再提示省电优化
                        turnGpsAndRequestBattery();
                    } else {
                        LocationPermissionDialog.showDialogWithType(LocationPermissionDialog.TYPE_GO_SETTING, mHostActivity);
                    }
                } else {
                    PermissionUtil.requestPermission(mHostActivity, PermissionUtil.PERMISSION_LOCATION, AppConstant.LOCATION_PERMISSION_REQUEST_CODE_ANDROID_R);
                }
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                if (PermissionUtil.checkPermission(mHostActivity, PermissionUtil.PERMISSION_LOCATION_ANDROID_Q)) {
                    onMapReady();
                    // android10及以上先打开手机GPS，然后监听回调再提示省电优化
                    turnGpsAndRequestBattery();
                } else {
                    // Without permission the my-location layer is switched off before the request,
                    // so no own-position dot is drawn meanwhile.
                    mGoogleMap.setMyLocationEnabled(false);
                    //隐藏google地图自带定位按钮
                    mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    PermissionUtil.requestPermission(mHostActivity, PermissionUtil.PERMISSION_LOCATION_ANDROID_Q, AppConstant.LOCATION_PERMISSION_REQUEST_CODE_ANDROID_Q);
                }
            } else {
                if (PermissionUtil.checkPermission(mHostActivity, PermissionUtil.PERMISSION_LOCATION)) {
                    onMapReady();
                    turnGpsAndRequestBattery();
                } else {
                    mGoogleMap.setMyLocationEnabled(false);
                    //隐藏google地图自带定位按钮
                    mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    PermissionUtil.requestPermission(mHostActivity, PermissionUtil.PERMISSION_LOCATION, AppConstant.LOCATION_PERMISSION_REQUEST_CODE);
                }
            }
        }else {
            onMapReady();
            turnGpsAndRequestBattery();
        }
    }

    /**
     * Setup that runs once location permission is settled. It closes GrantPermissionActivity if it
     * is open, binds the host's service, and then wires the map listeners. The zoom is read before
     * the camera listener is attached. initClusterManager must come before
     * flushGroupCluster(true), which does nothing while mClusterManager is null.
     */
    private void onMapReady() {
        ActManager.getInstance().finishActivity(GrantPermissionActivity.class);

        mHostActivity.bindToService();

        //隐藏google地图自带的mapToolbar
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

        //添加点击google地图监听
        mGoogleMap.setOnMapClickListener(this);

        //更新mCurrZoom的值
        mCurrZoom = mGoogleMap.getCameraPosition().zoom;

        //添加缩放监听
        mGoogleMap.setOnCameraChangeListener(this);

        initClusterManager();

        flushGroupCluster(true);
    }

    /**
     * If GPS is off, TurnGps asks to turn it on with no callback, and the battery dialog is not
     * shown from here. showBatteryOptimizationDialog is public and can be called after the GPS
     * step.
     */
    private void turnGpsAndRequestBattery() {
        TurnGps turnGps = new TurnGps(mHostActivity);
        if(!turnGps.isGpsTurnOn()) {
            turnGps.turnGPSOn(null);
        } else {
            showBatteryOptimizationDialog();
        }
    }

    /**
     * Shown only on M and later, and only while the app is not exempt from battery optimizations.
     * Confirming the dialog leads to the system request.
     */
    public void showBatteryOptimizationDialog() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!SystemUtil.isIgnoringBatteryOptimizations(mHostActivity)) {
                BatteryOptimizationDialog dialog = new BatteryOptimizationDialog(mHostActivity, R.style.NewDialogStyle);
                dialog.setOnCallback(new BatteryOptimizationDialog.OnCallback() {
                    @Override
                    public void onCallback() {
                        requestIgnoringBatteryOptimizations();
                    }
                });
                dialog.show();
            }
        }
    }

    private void requestIgnoringBatteryOptimizations() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The exemption is checked again because it can change while the dialog is open. The
            // request screen is addressed with a "package:" URI for this app, and its result goes
            // to the host activity under FROM_BATTERY_OPTIMIZATIONS. If starting it throws, the
            // exception is printed and nothing else happens.
            if(!SystemUtil.isIgnoringBatteryOptimizations(mHostActivity)) {
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + mHostActivity.getPackageName()));
                    mHostActivity.startActivityForResult(intent, AppConstant.FROM_BATTERY_OPTIMIZATIONS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Marker taps are handled through the cluster manager; a tap on the map hides the subclass
     * panels.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        hideTopAndBottom();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The wave's animator values depend on the selected latitude and the zoom, so they are
        // recomputed on each camera change while both a wave and a selection exist.
        mCurrZoom = cameraPosition.zoom;
        if(mCircleWave != null && mSelectedLatLng != null) {
            mCircleWave.updateAnimatorValues(mSelectedLatLng.latitude, mCurrZoom);
        }
    }

    /**
     * With no members nothing happens; with one, the camera zooms to it at 16. With two or more,
     * while a wave runs the camera goes to mSelectedPerson, if set, and the stats event carries
     * user=true. Otherwise all members are framed and user=false.
     */
    protected void onLocationButtonClick() {
        if(mClusterManager != null) {
            Collection<Person> persons = mClusterManager.getAlgorithm().getItems();
            if(persons != null && persons.size() > 0) {
                if(persons.size() > 1) {
                    Map<String, String> map = new HashMap<>();
                    //2个及以上成员时
                    if(mCircleWave != null && mCircleWave.isCircleWaving()) {
                        if(mSelectedPerson != null) {
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mSelectedPerson.getPosition(), MAP_ZOOM_16));
                        }
                        map.put("user", "true");
                    } else {
                        showAllOptimal();
                        map.put("user", "false");
                    }
                    StatsManager.sendEvent(mHostActivity, "locator_locate_click", map);
                } else {
                    //只有一个成员时
                    Person person = persons.iterator().next();
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(person.getPosition(), MAP_ZOOM_16));
                }
            }
        }
    }

    /**
     * Does nothing while a wave is running, so a caller that wants a new center calls
     * stopCircleWave first. The animator values are set right after starting, so the wave matches
     * the current zoom from the start.
     */
    private void startCircleWave(LatLng waveCenter) {
        //防止重复创建实例
        if(mCircleWave != null && mCircleWave.isCircleWaving()) {
            return;
        }

        if(mCircleWave == null) {
            mCircleWave = new CircleWave(mHostActivity);
        }
        mCircleWave.startWave(mGoogleMap, waveCenter);
        mCircleWave.updateAnimatorValues(waveCenter.latitude, mCurrZoom);
    }

    protected void stopCircleWave() {
        if(mCircleWave != null) {
            mCircleWave.stopWave();
        }
    }

    /**
     * Clears the selection only; a running wave is left to stopCircleWave.
     */
    protected void resetVar() {
        mSelectedLatLng = null;
        mSelectedPerson = null;
    }

    /**
     * 初始化聚类管理器
     */
    private void initClusterManager() {
        //初始化clusterManager
        mClusterManager = new ClusterManager<>(mHostActivity, mGoogleMap);

        //设置渲染器
        PersonRenderer renderer = new PersonRenderer(mHostActivity, mGoogleMap, mClusterManager);
        // The renderer reports to onBeforeClusterRendered through this callback.
        renderer.setOnPersonRendererCallback(this);
        mClusterManager.setRenderer(renderer);

        //添加聚类item点击事件监听
        mClusterManager.setOnClusterItemClickListener(this);

        //添加聚类点击监听
        mClusterManager.setOnClusterClickListener(this);

        // Forwarding camera-idle events lets the cluster manager re-cluster when the camera stops,
        // and routing marker and info-window clicks to it lets it call onClusterItemClick and
        // onClusterClick. These listeners replace whatever the map had set before.
        mGoogleMap.setOnCameraIdleListener(mClusterManager);
        mGoogleMap.setOnMarkerClickListener(mClusterManager);
        mGoogleMap.setOnInfoWindowClickListener(mClusterManager);
    }

    /**
     * Stops the wave when the selected member has been merged into a cluster drawn elsewhere.
     * Example: with the selection at (10.0, 20.0), a cluster drawn at (10.4, 20.3) that holds a
     * member at exactly (10.0, 20.0) stops it. Both coordinates of the cluster must differ from
     * the selection, so a cluster at (10.0, 20.3) is not examined. Positions are compared with
     * exact double equality.
     */
    @Override
    public void onBeforeClusterRendered(Cluster<Person> cluster) {
        if(mCircleWave != null && mCircleWave.isCircleWaving()) {
            LatLng cLatLng = cluster.getPosition();
            if(mSelectedLatLng != null && cLatLng != null) {
                if(cLatLng.latitude != mSelectedLatLng.latitude && cLatLng.longitude != mSelectedLatLng.longitude) {
                    boolean isFound = false;
                    Collection<Person> persons = cluster.getItems();
                    Iterator<Person> iterator = persons.iterator();
                    while (iterator.hasNext()) {
                        Person person = iterator.next();
                        LatLng position = person.getPosition();
                        //只要聚类里面有一个ClusterItem的position与选中位置重复，便认为是相同的
                        if(mSelectedLatLng != null && position.latitude == mSelectedLatLng.latitude && position.longitude == mSelectedLatLng.longitude) {
                            isFound = true;
                        }
                    }

                    if(isFound) {
                        if(mCircleWave != null && mCircleWave.isCircleWaving()) {
                            stopCircleWave();
                        }
                    }
                }
            }
        }
    }

    /**
     * 单个ClusterItem点击事件监听
     *
     * @param person person
     *
     * @return 是否消耗事件
     */
    @Override
    public boolean onClusterItemClick(Person person) {
        // Moves the camera north-up and flat to zoom 16 on the tapped member and stores it as the
        // selection.
        StatsManager.sendEvent(mHostActivity, "locator_user_click");

        showTopAndBottom();

        // Tapping the member that is already selected keeps its wave. For another member the old
        // wave is stopped first, because startCircleWave ignores calls while a wave runs.
        if(!isCurrSelected(person)) {
            stopCircleWave();
            startCircleWave(person.getPosition());
        }

        //镜头移动到被单击Marker位置
        CameraPosition cameraPosition =  new CameraPosition.Builder()
                .target(person.getPosition())
                .zoom(MAP_ZOOM_16)      // 设置地图缩放级别,该值越大
                // 镜头距离地面越近
                .bearing(0)             // 设置镜头方向,北0东90南180西270
                .tilt(0)                // 设置镜头视角，0~90
                .build();
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        //保存被单击ClusterItem的位置
        mSelectedLatLng = person.getPosition();
        mSelectedPerson = person;

        // Returning true consumes the tap, so the map does not run its own marker behavior
        // (centering and info window) on top of the camera move above.
        return true;
    }

    /**
     * True for the same user id and group id as the selection. TextUtils.equals counts two nulls
     * as equal, so a selected member with null ids matches another member with null ids.
     */
    private boolean isCurrSelected(Person person) {
        return (mSelectedPerson != null && person != null
                && TextUtils.equals(mSelectedPerson.getUserId(), person.getUserId())
                && TextUtils.equals(mSelectedPerson.getGroupId(), person.getGroupId()));
    }

    /**
     * String form of the check above, used where only the ids are at hand.
     */
    private boolean isCurrSelected(String userId, String groupId) {
        return mSelectedPerson != null
                && TextUtils.equals(mSelectedPerson.getUserId(), userId)
                && TextUtils.equals(mSelectedPerson.getGroupId(), groupId);
    }

    /**
     * 聚类点击事件监听
     *
     * @param cluster cluster
     * @return 是否消耗事件
     */
    @Override
    public boolean onClusterClick(Cluster<Person> cluster) {
        //创建包含所有marker的最小可视范围
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // The bounds cover every member of the tapped cluster, and 100 px padding keeps edge
        // markers off the screen border. newLatLngBounds can throw while the map has no layout
        // size, hence the catch.
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        LatLngBounds bounds = builder.build();
        try {
            //bounds 封闭的 LatLngBounds 地图区域
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false lets the map's default marker handling run as well after the camera
        // starts moving.
        return false;
    }

    /**
     * Full reload of the current group. The markers are cleared at once, and the database query
     * runs on the calling thread. Avatar loading and filtering then run on a worker, and the
     * result is posted to mHandler, which fills the cluster and frames it. With an empty group id
     * nothing changes.
     */
    private void flushGroupCluster() {
        String groupId = SpManager.getGroupId(mHostActivity);
        if(mClusterManager != null && !TextUtils.isEmpty(groupId)) {
            mClusterManager.clearItems();
            mClusterManager.cluster();
            List<GroupMember> groupMembers = DaoManager.getInstance(mHostActivity).queryShareMemberList(groupId, true);
            Collection<Person> persons = MapData.convertMembers(groupMembers);
            // A new single-thread executor is created for each refresh, so one refresh loads its
            // avatars one after another; it is shut down once its task is done.
            ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();
            singleThreadPool.submit(() -> {
                //阻塞加载头像
                Collection<Person> willShowPersons = syncLoadImgHead(persons);

                //修改车标显示
                Collection<Person> canShowPersons = new ArrayList<>();
                // When isVip() is false, only members for which canShowLocation returns true are
                // kept; otherwise the whole list passes.
                if(!AuthUtils.isVip()) {
                    Iterator<Person> iterator = willShowPersons.iterator();
                    while (iterator.hasNext()) {
                        Person person = iterator.next();
                        if(AuthUtils.canShowLocation(mHostActivity, person.getUserId())) {
                            canShowPersons.add(person);
                        }
                    }
                    willShowPersons = canShowPersons;
                }

                // The list goes to the main thread instead of being applied here, because the
                // handler is where the cluster manager and camera are touched.
                mHandler.obtainMessage(MSG_ALL_MEMBERS, willShowPersons)
                        .sendToTarget();
            });
            singleThreadPool.shutdown();
        }
    }

    /**
     * onMapReady() uses the true path; false reloads without touching a running wave.
     */
    public void flushGroupCluster(boolean toStop) {
        if(toStop) {
            stopCircleWave();
        }
        flushGroupCluster();
    }

    /**
     * Stops the wave only if the given user is the selection in the current group, then reloads.
     */
    public void flushGroupCluster(String userId) {
        if(isCurrSelected(userId, SpManager.getGroupId(mHostActivity))) {
            stopCircleWave();
        }
        flushGroupCluster();
    }

    /**
     * Applies the current user's own stored record. If the user shares, the matching marker is
     * updated in place, or added after its avatar loads when it is absent. If not, a wave on the
     * user is stopped and the marker removed. Updating in place and removal both need a non-null
     * last update time; adding does not.
     */
    public void updateMyLocation() {
        if(mClusterManager != null) {
            String userId = SpManager.getUserId(mHostActivity);
            String groupId = SpManager.getGroupId(mHostActivity);
            GroupMember groupMember = DaoManager.getInstance(mHostActivity).queryGroupMember(groupId, userId);
            if(groupMember != null) {
                Person person = MapData.convertMember(groupMember);
                //共享
                if(groupMember.getIsShare()) {
                    Collection<Person> persons = mClusterManager.getAlgorithm().getItems();
                    boolean found = false;
                    Iterator<Person> iterator = persons.iterator();
                    while (iterator.hasNext()) {
                        Person onPerson = iterator.next();
                        if(TextUtils.equals(userId, onPerson.getUserId())) {
                            found = true;

                            // Copying the fields into the existing instance keeps the object the
                            // cluster manager already holds, along with its avatar drawable.
                            if(person != null && person.getLastUpdateTime() != null) {
                                onPerson.setName(person.getName());
                                onPerson.setPosition(person.getPosition());
                                onPerson.setLastUpdateTime(person.getLastUpdateTime());
                                onPerson.setLocation(person.getLocation());
                                onPerson.setBatteryLevel(person.getBatteryLevel());
                                onPerson.setMobile(person.getMobile());
                                addOrUpdateMember(onPerson);
                                // The camera follows the member at the current zoom only while the
                                // subclass reports its panels visible and this member is selected.
                                if(isTopAndBottomVisible() && isCurrSelected(onPerson)) {
                                    if(mGoogleMap != null) {
                                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(onPerson.getPosition(), mGoogleMap.getCameraPosition().zoom));
                                    }
                                }
                            }
                        }
                    }

                    if(!found) {
                        if(person != null) {
                            // Not on the map yet: asyncLoadImgHead adds the member once the avatar
                            // has loaded or failed, so it appears later than an in-place update
                            // would.
                            asyncLoadImgHead(person);
                        }
                    }
                }
                //不共享
                else {
                    //停止波纹
                    if(isCurrSelected(userId, groupId)) {
                        stopCircleWave();
                    }

                    if (person != null && person.getLastUpdateTime() != null) {
                        boolean isSuccess = checkHasOnMap(person);
                        if(isSuccess) {
                            isSuccess = removeFromCluster(person);
                            if(mClusterManager != null && isSuccess) {
                                mClusterManager.cluster();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a batch of member updates and skips entries from other groups. Sharing members are
     * updated in place, or added after their avatar loads. Members that stopped sharing are
     * removed when they have a last update time, and their wave is stopped if they are selected.
     */
    public void receiveShareMsg(List<GroupMember> groupMembers) {
        if(mClusterManager != null) {
            String currGroupId = SpManager.getGroupId(mHostActivity);

            for(int i = 0; i < groupMembers.size(); i++) {
                // read for each message: a member added by an earlier message of the batch is found
                Collection<Person> persons = mClusterManager.getAlgorithm().getItems();
                GroupMember groupMember = groupMembers.get(i);
                if(TextUtils.equals(groupMember.getGroupId(), currGroupId)) {
                    Person person = MapData.convertMember(groupMember);

                    // A member the user may not see is removed from the map, and the rest of the
                    // list is still handled.
                    if(!AuthUtils.canShowLocation(mHostActivity, groupMember.getUserId())) {
                        if(checkHasOnMap(person)) {
                            boolean isSuccess = removeFromCluster(person);
                            if(mClusterManager != null && isSuccess) {
                                mClusterManager.cluster();
                            }
                        }
                        continue;
                    }
                    if (person != null) {
                        //共享
                        if(groupMember.getIsShare()) {
                            boolean found = false;
                            Iterator<Person> iterator = persons.iterator();
                            while (iterator.hasNext()) {
                                Person onPerson = iterator.next();
                                // The loop does not stop at the first match, so every item with
                                // this user id gets the new values.
                                if(TextUtils.equals(person.getUserId(), onPerson.getUserId())) {
                                    onPerson.setName(person.getName());
                                    onPerson.setPosition(person.getPosition());
                                    onPerson.setLastUpdateTime(person.getLastUpdateTime());
                                    onPerson.setLocation(person.getLocation());
                                    onPerson.setBatteryLevel(person.getBatteryLevel());
                                    onPerson.setMobile(person.getMobile());
                                    addOrUpdateMember(onPerson);
                                    if(isTopAndBottomVisible() && isCurrSelected(onPerson)) {
                                        if(mGoogleMap != null) {
                                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(onPerson.getPosition(), mGoogleMap.getCameraPosition().zoom));
                                        }
                                    }
                                    found = true;
                                }
                            }

                            if(!found) {
                                asyncLoadImgHead(person);
                            }
                        }
                        //不共享
                        else {
                            //停止波纹
                            if(isCurrSelected(person.getUserId(), person.getGroupId())) {
                                stopCircleWave();
                            }

                            if (person.getLastUpdateTime() != null) {
                                //检测要消除的点是否被渲染
                                boolean isSuccess = checkHasOnMap(person);
                                if(isSuccess) {
                                    isSuccess = removeFromCluster(person);
                                    if(mClusterManager != null && isSuccess) {
                                        mClusterManager.cluster();
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Looks up the item by user id because the Person passed in is usually converted fresh from
     * the database, so the removal is done with the instance the cluster holds. Returns false when
     * no item matches; callers run cluster() only after a successful removal.
     */
    private boolean removeFromCluster(Person person) {
        if(mClusterManager != null) {
            Collection<Person> persons = mClusterManager.getAlgorithm().getItems();
            Iterator<Person> iterator = persons.iterator();
            Person personOnMap = null;
            while (iterator.hasNext()) {
                Person onMapPerson = iterator.next();
                if (TextUtils.equals(onMapPerson.getUserId(), person.getUserId())) {
                    personOnMap = onMapPerson;
                    break;
                }
            }
            if(personOnMap == null) {
                return false;
            }
            return mClusterManager.removeItem(personOnMap);
        }
        return false;
    }

    /**
     * Removes the current user's marker, if present, and redraws.
     */
    public void removeMyselfFromMap() {
        String myselfId = SpManager.getUserId(mHostActivity);
        Person myselfPerson = getPersonOnMap(myselfId);
        if(myselfPerson != null) {
            boolean isSuccess = removeFromCluster(myselfPerson);
            if(mClusterManager != null && isSuccess) {
                mClusterManager.cluster();
            }
        }
    }

    /**
     * Removes all markers at once; the wave and the selection are left as they are.
     */
    public void clearMap() {
        if(mClusterManager != null) {
            mClusterManager.clearItems();
            mClusterManager.cluster();
        }
    }

    /**
     * Blocking: each Glide request waits in get(), which Glide does not allow on the main thread,
     * so this runs from the worker in flushGroupCluster. Avatars are requested as circle-cropped
     * 70 dp squares. A person with no URL, or whose load throws ExecutionException or
     * InterruptedException, keeps its current drawable and is still added to the result.
     */
    private Collection<Person> syncLoadImgHead(Collection<Person> persons) {
        //先使用dp转化的px作为网络加载头像的宽高
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, getResources().getDisplayMetrics());
        Collection<Person> willShowPersons = new ArrayList<>();
        Iterator<Person> iterator = persons.iterator();
        while (iterator.hasNext()) {
            Person person = iterator.next();
            try {
                if (!TextUtils.isEmpty(person.getHeadUrl())) {
                    person.setDrawable(Glide.with(LocatorMapFragment.this)
                            .asDrawable()
                            .load(person.getHeadUrl())
                            .skipMemoryCache(false)
                            .dontAnimate()
                            .circleCrop()
                            .error(R.mipmap.icon_head_default)
                            .into(px, px)
                            .get());
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

            willShowPersons.add(person);
        }
        return willShowPersons;
    }

    /**
     * Non-blocking variant for single members; Glide calls back on the main thread. The person
     * reaches the map through addOrUpdateMember from these callbacks, or at once when it has no
     * avatar URL.
     */
    private void asyncLoadImgHead(final Person person) {
        if(person != null) {
            if (!TextUtils.isEmpty(person.getHeadUrl())) {
                Glide.with(LocatorMapFragment.this)
                        .asDrawable()
                        .load(person.getHeadUrl())
                        .skipMemoryCache(false)
                        .dontAnimate()
                        .circleCrop()
                        .error(R.mipmap.icon_head_default)
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                Log.d(TAG, "resource = " + resource);
                                person.setDrawable(resource);
                                // The person is added or updated only once its avatar is ready; on
                                // failure it is added with the error image.
                                addOrUpdateMember(person);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                Log.e(TAG, "errorDrawable = " + errorDrawable);
                                person.setDrawable(errorDrawable);
                                addOrUpdateMember(person);
                            }
                        });
            } else {
                addOrUpdateMember(person);
            }
        }
    }

    /**
     * Matches by user id. A known member is redrawn through PersonRenderer.updateMarker, and if it
     * is the selected one the wave follows its new position. An unknown member is added and
     * clustered, and the camera is reframed through showAllOptimal, so each added member moves the
     * camera.
     */
    private void addOrUpdateMember(Person person) {
        if(mClusterManager != null) {
            if(checkHasOnMap(person)) {
                ClusterRenderer renderer = mClusterManager.getRenderer();
                if(renderer instanceof PersonRenderer) {
                    ((PersonRenderer) renderer).updateMarker(person);
                    if(isCurrSelected(person)) {
                        //波纹跟车标互动
                        if(mCircleWave != null && mCircleWave.isCircleWaving()) {
                            mCircleWave.setWaveCenter(person.getPosition());
                        }
                    }
                }
            } else {
                mClusterManager.addItem(person);
                mClusterManager.cluster();
                //auto show perfect
                showAllOptimal();
            }
        }
    }

    /**
     * Linear scan of the cluster items by user id; false while there is no cluster manager.
     */
    private boolean checkHasOnMap(Person person) {
        if (mClusterManager != null) {
            Collection<Person> personCollection = mClusterManager.getAlgorithm().getItems();
            Iterator<Person> iterator = personCollection.iterator();
            while (iterator.hasNext()) {
                Person onPerson = iterator.next();
                if (TextUtils.equals(onPerson.getUserId(), person.getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first item with this user id, or null.
     */
    private Person getPersonOnMap(String userId) {
        if (mClusterManager != null) {
            Collection<Person> personCollection = mClusterManager.getAlgorithm().getItems();
            Iterator<Person> iterator = personCollection.iterator();
            while (iterator.hasNext()) {
                Person onPerson = iterator.next();
                if (TextUtils.equals(onPerson.getUserId(), userId)) {
                    return onPerson;
                }
            }
        }
        return null;
    }

    /**
     * Frames all members. With two or more it fits their bounds with MapData.BOUNDS_PADDING_TOP
     * padding. After the animation finishes it falls back to moveToOneOfMembers if none is
     * visible, and the same fallback runs if building or applying the bounds throws. onCancel does
     * nothing, so an interrupted animation skips the visibility check.
     */
    private void showAllOptimal() {
        if(mClusterManager != null) {
            final Collection<Person> persons = mClusterManager.getAlgorithm().getItems();
            if(persons != null && persons.size() > 0) {
                //只有一个成员时,直接飞向
                if(persons.size() > 1) {
                    try {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        Iterator<Person> iterator = persons.iterator();
                        while (iterator.hasNext()) {
                            Person person = iterator.next();
                            builder.include(person.getPosition());
                        }

                        LatLngBounds bounds = builder.build();
                        //移动镜头到Marker的可视区域
                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, MapData.BOUNDS_PADDING_TOP),
                                new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        boolean isOutOf = isOutOfPhoneScreen(persons);
                                        Log.d(TAG, "isOutOf = " + isOutOf);
                                        if(isOutOf) {
                                            moveToOneOfMembers(persons);
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    } catch (Exception e) {
                        Log.e(TAG, "show all optimal fail!");
                        moveToOneOfMembers(persons);
                    }
                } else {
                    moveToOneOfMembers(persons);
                }
            }

            checkImportantTips();
        }
    }

    /**
     * Prefers the current user's marker and otherwise takes the first item. The collection must
     * not be empty, since next() on an empty iterator throws; showAllOptimal calls this only with
     * at least one item. The loop does not stop at a match, so duplicate entries for the user each
     * start an animation and the last one wins.
     */
    private void moveToOneOfMembers(Collection<Person> persons) {
        //检测是否存在自己的车标
        String myselfId = SpManager.getUserId(mHostActivity);
        boolean found = false;
        Iterator<Person> iterator = persons.iterator();
        while (iterator.hasNext()) {
            Person next = iterator.next();
            if(TextUtils.equals(myselfId, next.getUserId())) {
                found = true;
                LatLng curLatLng = next.getPosition();
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curLatLng, MAP_ZOOM_16));
            }
        }
        if(!found) {
            iterator = persons.iterator();
            //转到第一个
            LatLng curLatLng = iterator.next().getPosition();
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curLatLng, MAP_ZOOM_16));
        }
    }

    /**
     * True only when no member is inside the visible region; the first one found inside returns
     * false at once. Example: with three members and the second on screen the result is false;
     * with all three off screen it is true; an empty collection or no map gives false.
     */
    private boolean isOutOfPhoneScreen(Collection<Person> persons) {
        if(mGoogleMap != null) {
            LatLngBounds latLngBounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
            boolean out = false;
            Iterator<Person> iterator = persons.iterator();
            while (iterator.hasNext()) {
                if(latLngBounds.contains(iterator.next().getPosition())) {
                    return false;
                }
                out = true;
            }
            return out;
        }
        return false;
    }

    /**
     * Single-point form: true when the point lies outside the visible region, false when there is
     * no map.
     */
    private boolean isOutOfPhoneScreen(LatLng targetLatLng) {
        if(mGoogleMap != null) {
            LatLngBounds latLngBounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
            return !latLngBounds.contains(targetLatLng);
        }
        return false;
    }

    /**
     * Opens turn-by-turn navigation to the selected member in the Google Maps app. The intent is
     * bound to that package, so without the app startActivity throws and a toast is shown instead.
     * With no selection nothing happens.
     */
    protected void jumpGoogleMap() {
        //mSelectedPerson是导航目标
        if(mSelectedPerson != null) {
            try {
                LatLng latLng = mSelectedPerson.getPosition();
                //google.navigation:q=纬度,经度
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latLng.latitude + "," + latLng.longitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                mHostActivity.startActivity(mapIntent);
            } catch (Exception e) {
                ToastUtil.showBottom(mHostActivity, R.string.no_google_map);
            }
        }
    }

    /**
     * Zooms to the member with this user id at zoom 16. Does nothing if the member is not on the
     * map or the map is not ready.
     */
    public void moveToGroupMember(String userId) {
        Person personOnMap = getPersonOnMap(userId);
        if(personOnMap != null) {
            if(mGoogleMap != null) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(personOnMap.getPosition(), MAP_ZOOM_16));
            }
        }
    }
}
