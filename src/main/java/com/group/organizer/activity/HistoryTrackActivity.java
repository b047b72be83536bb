/*
 * Shows one member's stored location fixes for a single day, both as lines and markers on a Google
 * map and as a list of route and stay entries inside a bottom sheet. A load starts when the map
 * becomes ready or when the user steps to or picks another day. The day's fixes are read on an io
 * thread, split into polylines wherever two fixes are far apart in time, and turned into
 * alternating route and stay entries. The main thread then redraws the map, fills the list, and
 * tags each line and marker with its entry's start-end time text. Those tags are the only link
 * between map objects and list rows: tapping either one highlights the match and narrows the list
 * to that entry, and back restores the whole day.
 */
package com.group.organizer.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.group.organizer.R;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.HistoryTrack;
import com.group.organizer.dialog.DatePickerDialog;
import com.group.organizer.dialog.NoLocationReasonDialog;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.map.HistoryPosition;
import com.group.organizer.map.MapData;
import com.group.organizer.sp.AppSp;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.utils.DateUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen state lives in fields rather than being passed along: the day shown is the date text
 * view's tag, the drawn map objects are in mPolylineList and mMarkerList, and the day's entries
 * are in mHisPositionList. The adapter starts out holding that same entry list object.
 */
public class HistoryTrackActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener{
    private static final String TAG = "amber-"+HistoryTrackActivity.class.getSimpleName();
    private Context mContext;
    private String mUserId, mGroupId, mUserName;
    private GoogleMap mGoogleMap;
    /**
     * Holds one point list per polyline. After a time gap, each new list begins with the last fix
     * before that gap, so consecutive lines meet end to start.
     */
    private final List<List<LatLng>> mLatLngCollection = new ArrayList<>();
    /**
     * Every fix of the day, once each and in query order; back() and the load use it to frame the
     * camera on the whole day.
     */
    private final List<LatLng> mLatLngList = new ArrayList<>();
    /**
     * The day's entries in time order, each marked DATA_TYPE_ROUTE or DATA_TYPE_STAY; list rows,
     * markers and tags are all built from this list.
     */
    private final List<HistoryPosition> mHisPositionList = new ArrayList<>();
    /**
     * Polylines and markers currently on the map, in draw order. Each load clears these lists
     * together with GoogleMap.clear, so they never hold objects from an earlier day.
     */
    private final List<Polyline> mPolylineList = new ArrayList<>();
    private final List<Marker> mMarkerList = new ArrayList<>();
    /**
     * Handle of the running load; it is disposed when a newer load starts and in onDestroy.
     */
    private Disposable mLoadDisposable;

    private ImageView mImgBack, mImgDropdown, mImgLeft, mImgRight, mImgMapSwitch;
    private TextView mTvDate;
    private DatePickerDialog mDateDialog;
    /**
     * PATTERN_7 strings for today and for ONE_MONTH days back. Both are computed once in onCreate;
     * they bound day stepping and decide which title arrows are shown.
     */
    private String mCurrDate, mDateBefore30;
    private ConstraintLayout mClBottomSheet, mClNoLocationHistory;
    private BottomSheetBehavior<View> mSheetBehavior;
    private RecyclerView mRecyclerView;
    private TrackAdapter mAdapter;
    private ViewGroup mClTitle;
    /**
     * These two values also serve as RecyclerView view types, so a route row and a stay row
     * inflate different layouts.
     */
    private static final int DATA_TYPE_ROUTE = 0;
    private static final int DATA_TYPE_STAY = 1;
    /**
     * Appended to a PATTERN_7 day and parsed with PATTERN_9 to get 23:59 of that day, the end time
     * of a closing stay on a day other than today.
     */
    private static final String DAY_END_TIME = "2359";
    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_track);
        CompatUtil.compat(this, getResources().getColor(R.color.color_black_alpha33));
        CompatUtil.setStatusTextColor(false,this);
        mContext = this;
        // Both bounds come from the clock at creation and are not refreshed later while the screen
        // stays open.
        mCurrDate = DateUtil.formatDate(DateUtil.PATTERN_7, System.currentTimeMillis(), Locale.getDefault());
        mDateBefore30 = DateUtil.getPreOrNextDay(DateUtil.PATTERN_7, System.currentTimeMillis(), -ONE_MONTH, Locale.getDefault());
        // parseIntent must run before initViews, because the title text built there formats
        // mUserName.
        parseIntent();
        initViews();
    }

    private void parseIntent(){
        Intent intent = getIntent();
        // The user and group ids pick the rows that the history query returns; the name is only
        // used in the title.
        mUserId = intent.getStringExtra("userId");
        mGroupId = intent.getStringExtra("groupId");
        mUserName = intent.getStringExtra("userName");
    }

    private void initViews(){
        // If the fragment is not found, getMapAsync is never called and mGoogleMap stays null;
        // loads then come only from date changes, and the map-dependent steps are skipped.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null){
            mapFragment.getMapAsync(this);
            // The compass is moved right after the map is requested; each view it looks up is
            // null-checked inside changeCompassPosition.
            changeCompassPosition(mapFragment);
        }
        mImgBack = f(R.id.iv_back); mImgBack.setOnClickListener(this);
        f(R.id.rl_center).setOnClickListener(this);
        mClTitle = f(R.id.cl_title);
        mImgDropdown = f(R.id.iv_dropdown);
        mImgLeft = f(R.id.iv_left); mImgRight = f(R.id.iv_right);
        mImgLeft.setOnClickListener(this); mImgRight.setOnClickListener(this);
        // Today is shown first and there is no later day to step to, so the right arrow starts
        // hidden; INVISIBLE keeps its space in the title layout.
        mImgRight.setVisibility(View.INVISIBLE);
        mImgMapSwitch = f(R.id.iv_map_switch); mImgMapSwitch.setOnClickListener(this);
        // The button's tag records the current map type; onClick flips it between MAP_STANDARD and
        // MAP_SATELLITE.
        mImgMapSwitch.setTag(MAP_STANDARD);
        mTvDate = f(R.id.tv_date);
        String dateFormat = DateUtil.formatDate(DateUtil.PATTERN_6, System.currentTimeMillis(), Locale.getDefault());
        mTvDate.setText(dateFormat);
        // The tag holds the PATTERN_5 form of the day shown. The picker, the arrows and onMapReady
        // all read the day from this tag, never from the displayed PATTERN_6 text.
        mTvDate.setTag(DateUtil.formatDate(DateUtil.PATTERN_5, System.currentTimeMillis(), Locale.getDefault()));
        TextView tvWhoseHistory = f(R.id.tv_whose_history);
        tvWhoseHistory.setText(String.format(getResources().getString(R.string.whose_history),mUserName));

        mClBottomSheet = f(R.id.cl_bottom_sheet);
        mSheetBehavior = BottomSheetBehavior.from(mClBottomSheet);

        // The sheet starts half expanded at 0.4 of the parent height and not draggable. Dragging
        // is switched on by touches on the pinned area, on release inside the empty-state layout,
        // or when the list stops scrolling; fitToContents is off because the half-expanded state
        // only applies then.
        mSheetBehavior.setDraggable(false);
        mSheetBehavior.setFitToContents(false);
        mSheetBehavior.setHalfExpandedRatio(0.4f);
        mSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);

        // Each time the sheet reaches full expansion a stats event is sent; a shared-preferences
        // flag tells whether this is the first unfold ever on the device.
        mSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED){
                    // The default of true makes a device with no stored flag count as first. The
                    // flag is written false right away, so every later unfold reports "false".
                    boolean isFirst = AppSp.get(mContext, "statistic.sp", "history_layer_unfold_first", true);
                    Map<String, String> map = new HashMap<>();
                    if (isFirst){
                        map.put("first", "true");
                        AppSp.put(mContext, "statistic.sp", "history_layer_unfold_first", false);
                    }else {
                        map.put("first", "false");
                    }
                    StatsManager.sendEvent(mContext, "history_layer_unfold", map);
                }
                // On a settled state, the sheet re-snaps from its top offset. Example with a
                // height of 2000: the middle point is 1500, so top 1600 collapses, top 800 stays
                // half expanded with 800 px of bottom padding, and top 300 expands with no
                // padding.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HALF_EXPANDED || newState == BottomSheetBehavior.STATE_EXPANDED){
                    int top = bottomSheet.getTop(); //距离父控件顶部的距离
                    int height = bottomSheet.getHeight(); //控件本身的高度
                    //中间点判断
                    int middlePoint = 3 * height / 4  ;//父控件高度的3/4处理
                    if (top > middlePoint) {
                        mSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);//折叠
                        mRecyclerView.setPadding(0, 0, 0, 0);
                    }
                    else if (top <= middlePoint && top > height / 4) {
                        mSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);//中间
                        // Bottom padding equal to the top offset lets rows that sit under the part
                        // of the sheet pushed below the bottom edge still be scrolled into view.
                        mRecyclerView.setPadding(0, 0, 0, top);
                    }
                    else {//最顶
                        mSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        mRecyclerView.setPadding(0, 0, 0, 0);
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        mRecyclerView = f(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL,false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        // Because the adapter holds the same list object as mHisPositionList, clearing and
        // refilling that field changes what it renders until updateDatas swaps in another list.
        mAdapter = new TrackAdapter(this, mHisPositionList);
        mRecyclerView.setAdapter(mAdapter);
        mClNoLocationHistory = f(R.id.cl_no_location_history);
        f(R.id.cl_no_location).setOnClickListener(this);
        // Inside the empty-state layout, a press or move turns sheet dragging off and lifting the
        // finger turns it back on. Returning false leaves the touch unconsumed, so child views
        // such as cl_no_location still receive their click.
        mClNoLocationHistory.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                        mSheetBehavior.setDraggable(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        mSheetBehavior.setDraggable(true);
                        break;
                }
                return false;
            }
        });

        // The list and the sheet compete for vertical drags. While the list is dragged or
        // scrolled, sheet dragging is off and the parent may not intercept; once the list is idle
        // both are restored and the bottom padding is recomputed for the current sheet state.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mSheetBehavior.setDraggable(false);
                    //通知父控件不要拦截我的事件
                    mRecyclerView.requestDisallowInterceptTouchEvent(true);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mSheetBehavior.setDraggable(true);
                    //通知父控件拦截我的事件
                    mRecyclerView.requestDisallowInterceptTouchEvent(false);
                    if (mSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED){
                        int height = mClBottomSheet.getHeight();
                        // Example: with a ratio of 0.4 and a sheet height of 2000, the padding is
                        // (1 - 0.4) × 2000 = 1200 px. Any state other than half expanded gets no
                        // padding.
                        int paddingHeight = (int) ((1 - mSheetBehavior.getHalfExpandedRatio()) * height);
                        mRecyclerView.setPadding(0, 0, 0, paddingHeight);
                    }else {
                        mRecyclerView.setPadding(0,0,0,0);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // onScrolled also fires for scrolls started by code, such as
                // scrollToPositionWithOffset in updateTrackAdapter, so those also switch sheet
                // dragging off.
                mSheetBehavior.setDraggable(false);
                //通知父控件不要拦截我的事件
                mRecyclerView.requestDisallowInterceptTouchEvent(true);
            }
        });
        // A touch on the pinned header turns sheet dragging back on, even after list scrolling
        // turned it off, so the sheet can be pulled from there; the touch is not consumed.
        f(R.id.rl_pinned).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSheetBehavior.setDraggable(true);
                return false;
            }
        });
    }

    /**
     * The map's own buttons are located through view tags inside the fragment view. If any lookup
     * returns null, the compass keeps its default place; otherwise it moves to the top right with
     * an 80 dp top margin.
     */
    private void changeCompassPosition(SupportMapFragment mapFragment){
        View mapView = mapFragment.getView();
        if (mapView != null) {
            View googleMapMyLocationButton = mapView.findViewWithTag("GoogleMapMyLocationButton");
            if (googleMapMyLocationButton != null) {
                View googleMapCompass = ((ViewGroup) googleMapMyLocationButton.getParent()).findViewWithTag("GoogleMapCompass");
                if (googleMapCompass != null) {
                    // Precondition: the compass's layout params are RelativeLayout params; only
                    // then does this cast succeed.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) googleMapCompass.getLayoutParams();
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    // 80 dp is converted with the display density, for example 80 × 3.0 = 240 px
                    // on a density-3 screen.
                    layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                    googleMapCompass.setLayoutParams(layoutParams);
                }
            }
        }
    }

    private static final String MAP_STANDARD = "standard";
    private static final String MAP_SATELLITE = "satellite";
    /**
     * Line widths are in screen pixels: 18 for every line normally and 24 for the one selected
     * line.
     */
    private static final int DEFAULT_LINE_WIDTH = 18;
    private static final int SELECTED_LINE_WIDTH = 24;

    /**
     * Loading waits 700 ms after the map is ready before drawing the track of the day shown (today,
     * unless the user has picked another day meanwhile).
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mGoogleMap = googleMap;
        // The delayed task runs on the main looper, so reading the date view and starting the load
        // both happen on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long shown = DateUtil.getTimestamp(DateUtil.PATTERN_5, mTvDate.getTag().toString(), Locale.getDefault());
                loadDatas(DateUtil.formatDate(DateUtil.PATTERN_7, shown, Locale.getDefault()));
            }
        },700);
    }

    @SuppressLint("CheckResult")
    private void loadDatas(String date){
        // Reset so a new day's list scrolls to its first row instead of the row index tapped on
        // the previous day.
        mItemPosition = 0;
        // The database query and the list building run on the io scheduler, into lists of this
        // load. The fields, the map and the adapter are touched only in the consumer, which runs
        // on the main thread; a newer load disposes this one, so an older day never lands last.
        List<List<LatLng>> latLngCollection = new ArrayList<>();
        List<LatLng> latLngList = new ArrayList<>();
        List<HistoryPosition> hisPositionList = new ArrayList<>();
        if (mLoadDisposable != null){
            mLoadDisposable.dispose();
        }
        mLoadDisposable = Observable.create((ObservableOnSubscribe<List<List<LatLng>>>) emitter -> {

            // The day starts at the date with six zeros appended, parsed with PATTERN_10. The end
            // adds 86,400,000 - 1,000 = 86,399,000 ms, the last whole second before the next
            // midnight on a 24-hour day.
            String dateFormat = date + "000000";
            long timestamp = DateUtil.getTimestamp(DateUtil.PATTERN_10, dateFormat, Locale.getDefault());
            long endTimestamp = timestamp + 24 * 60 * 60 * 1000 - 1000;

            // The loop below treats consecutive rows as time-ordered fixes and derives every gap
            // from their update-time differences.
            List<HistoryTrack> list = DaoManager.getInstance(mContext)
                    .queryHistoryTrackList(mUserId, mGroupId, timestamp, endTimestamp);
            List<LatLng> latLngs = new ArrayList<>();
            // With two or more fixes, pairs of neighbours are walked; a single fix is handled at
            // the end, and no fixes leave every list empty, which shows the empty state.
            if (list.size() > 1){
                List<HistoryTrack> trackList1 = new ArrayList<>();
                List<List<HistoryTrack>> trackLists = new ArrayList<>();
                // Worked example: fixes A, B, C, D where only the B→C gap reaches
                // CREATE_POSITION_TIME give the point lists [A,B] and [B,C,D] and the groups [A,B]
                // and [B*,C,D]. Here B* carries B's place and C's time, and the flat list gets A,
                // B, C, D.
                for (int i = 0; i < list.size() - 1; i++) {
                    HistoryTrack track = list.get(i);
                    LatLng latLng = new LatLng(track.getLatitude(), track.getLongitude());

                    HistoryTrack track1 = list.get(i + 1);
                    LatLng latLng1 = new LatLng(track1.getLatitude(), track1.getLongitude());

                    latLngs.add(latLng);
                    latLngList.add(latLng);
                    trackList1.add(track);
                    // At a gap the current line and group are closed. The next line restarts at
                    // fix i, so the next drawn line leads from the last fix before the gap.
                    if (track1.getUpdateTime() - track.getUpdateTime() >= MapData.CREATE_POSITION_TIME) {
                        latLngCollection.add(latLngs);
                        latLngs = new ArrayList<>();
                        latLngs.add(latLng);

                        trackLists.add(trackList1);
                        trackList1 = new ArrayList<>();

                        // This first row of the next group keeps fix i's coordinates and extra but
                        // takes fix i+1's time and ids. The shared coordinates let findPolyline
                        // pair the next route with its line, and the later time makes the
                        // preceding stay end when movement resumed.
                        HistoryTrack historyTrack = new HistoryTrack();
                        historyTrack.setLatitude(track.getLatitude());
                        historyTrack.setLongitude(track.getLongitude());
                        historyTrack.setExtra(track.getExtra());
                        historyTrack.setUpdateTime(track1.getUpdateTime());
                        historyTrack.setUserId(track1.getUserId());
                        historyTrack.setGroupId(track1.getGroupId());
                        trackList1.add(historyTrack);
                    }
                    // Fix i+1 is only ever read here, on the last pair, so the final line and
                    // group are closed by adding the day's last fix.
                    if (i == list.size() - 2){
                        latLngs.add(latLng1);
                        latLngCollection.add(latLngs);

                        latLngList.add(latLng1);

                        trackList1.add(track1);
                        trackLists.add(trackList1);
                    }
                }

                // Each group yields a route entry (DATA_TYPE_ROUTE) when it has two or more fixes. It
                // also yields a stay entry (DATA_TYPE_STAY) from its last fix up to the start time of
                // the next group.
                if (trackLists.size() > 1){
                    // Continuing the example with times tA to tD: pass one gives route A→B (tA–tB)
                    // and a stay at B (tB–tC, ending at B*'s time). As the last pass, it also
                    // gives route B*→D (tC–tD), since routes are otherwise only built from list1.
                    for (int i = 0; i < trackLists.size() - 1; i++) {
                        List<HistoryTrack> list1 = trackLists.get(i);
                        List<HistoryTrack> list2 = trackLists.get(i + 1);
                        if (list1.size() > 1){
                            HistoryTrack historyTrack1 = list1.get(0);
                            HistoryTrack historyTrack2 = list1.get(list1.size() - 1);
                            HistoryPosition historyPosition = new HistoryPosition();
                            historyPosition.setStartLat(historyTrack1.getLatitude());
                            historyPosition.setStartLng(historyTrack1.getLongitude());
                            historyPosition.setStartPosition(historyTrack1.getExtra());
                            historyPosition.setStartTime(historyTrack1.getUpdateTime());
                            historyPosition.setEndLat(historyTrack2.getLatitude());
                            historyPosition.setEndLng(historyTrack2.getLongitude());
                            historyPosition.setEndPosition(historyTrack2.getExtra());
                            historyPosition.setEndTime(historyTrack2.getUpdateTime());
                            historyPosition.setDataType(DATA_TYPE_ROUTE);
                            hisPositionList.add(historyPosition);

                            if (list2.size() > 0){
                                HistoryTrack historyTrack = list2.get(0);

                                HistoryPosition historyPosition1 = new HistoryPosition();
                                historyPosition1.setStartLat(historyTrack2.getLatitude());
                                historyPosition1.setStartLng(historyTrack2.getLongitude());
                                historyPosition1.setStartPosition(historyTrack2.getExtra());
                                historyPosition1.setStartTime(historyTrack2.getUpdateTime());
                                historyPosition1.setEndLat(historyTrack.getLatitude());
                                historyPosition1.setEndLng(historyTrack.getLongitude());
                                historyPosition1.setEndPosition(historyTrack.getExtra());
                                historyPosition1.setEndTime(historyTrack.getUpdateTime());
                                historyPosition1.setDataType(DATA_TYPE_STAY);
                                hisPositionList.add(historyPosition1);
                            }
                        }else if (list1.size() > 0){
                            HistoryTrack historyTrack1 = list1.get(0);
                            HistoryPosition historyPosition = new HistoryPosition();
                            historyPosition.setStartLat(historyTrack1.getLatitude());
                            historyPosition.setStartLng(historyTrack1.getLongitude());
                            historyPosition.setStartPosition(historyTrack1.getExtra());
                            historyPosition.setStartTime(historyTrack1.getUpdateTime());
                            historyPosition.setEndLat(historyTrack1.getLatitude());
                            historyPosition.setEndLng(historyTrack1.getLongitude());
                            historyPosition.setEndPosition(historyTrack1.getExtra());

                            if (list2.size() > 0){
                                HistoryTrack historyTrack = list2.get(0);

                                historyPosition.setEndTime(historyTrack.getUpdateTime());
                                historyPosition.setDataType(DATA_TYPE_STAY);
                                hisPositionList.add(historyPosition);
                            }
                        }
                        // The final group is never list1, so its route, or its stay if it holds
                        // one row, is added on the last pass.
                        if (i == trackLists.size() - 2){
                            if (list2.size() > 1){
                                HistoryTrack historyTrack1 = list2.get(0);
                                HistoryTrack historyTrack2 = list2.get(list2.size() - 1);
                                HistoryPosition historyPosition1 = new HistoryPosition();
                                historyPosition1.setStartLat(historyTrack1.getLatitude());
                                historyPosition1.setStartLng(historyTrack1.getLongitude());
                                historyPosition1.setStartPosition(historyTrack1.getExtra());
                                historyPosition1.setStartTime(historyTrack1.getUpdateTime());
                                historyPosition1.setEndLat(historyTrack2.getLatitude());
                                historyPosition1.setEndLng(historyTrack2.getLongitude());
                                historyPosition1.setEndPosition(historyTrack2.getExtra());
                                historyPosition1.setEndTime(historyTrack2.getUpdateTime());
                                historyPosition1.setDataType(DATA_TYPE_ROUTE);
                                hisPositionList.add(historyPosition1);
                            }else if(list2.size() > 0){
                                HistoryTrack historyTrack = list2.get(0);
                                HistoryPosition historyPosition1 = new HistoryPosition();
                                historyPosition1.setStartLat(historyTrack.getLatitude());
                                historyPosition1.setStartLng(historyTrack.getLongitude());
                                historyPosition1.setStartPosition(historyTrack.getExtra());
                                historyPosition1.setStartTime(historyTrack.getUpdateTime());
                                historyPosition1.setEndLat(historyTrack.getLatitude());
                                historyPosition1.setEndLng(historyTrack.getLongitude());
                                historyPosition1.setEndPosition(historyTrack.getExtra());
                                historyPosition1.setEndTime(historyTrack.getUpdateTime());
                                historyPosition1.setDataType(DATA_TYPE_STAY);
                                hisPositionList.add(historyPosition1);
                            }
                        }
                    }
                } else if (trackLists.size() > 0){
                    // With no gap, the whole day forms one group and becomes one route from the
                    // first to the last fix.
                    List<HistoryTrack> list1 = trackLists.get(0);
                    if (list1.size() > 1){
                        HistoryTrack historyTrack1 = list1.get(0);
                        HistoryTrack historyTrack2 = list1.get(list1.size() - 1);
                        HistoryPosition historyPosition1 = new HistoryPosition();
                        historyPosition1.setStartLat(historyTrack1.getLatitude());
                        historyPosition1.setStartLng(historyTrack1.getLongitude());
                        historyPosition1.setStartPosition(historyTrack1.getExtra());
                        historyPosition1.setStartTime(historyTrack1.getUpdateTime());
                        historyPosition1.setEndLat(historyTrack2.getLatitude());
                        historyPosition1.setEndLng(historyTrack2.getLongitude());
                        historyPosition1.setEndPosition(historyTrack2.getExtra());
                        historyPosition1.setEndTime(historyTrack2.getUpdateTime());
                        historyPosition1.setDataType(DATA_TYPE_ROUTE);
                        hisPositionList.add(historyPosition1);
                    }else if(list1.size() > 0){
                        HistoryTrack historyTrack = list1.get(0);
                        HistoryPosition historyPosition1 = new HistoryPosition();
                        historyPosition1.setStartLat(historyTrack.getLatitude());
                        historyPosition1.setStartLng(historyTrack.getLongitude());
                        historyPosition1.setStartPosition(historyTrack.getExtra());
                        historyPosition1.setStartTime(historyTrack.getUpdateTime());
                        historyPosition1.setEndLat(historyTrack.getLatitude());
                        historyPosition1.setEndLng(historyTrack.getLongitude());
                        historyPosition1.setEndPosition(historyTrack.getExtra());
                        historyPosition1.setEndTime(historyTrack.getUpdateTime());
                        historyPosition1.setDataType(DATA_TYPE_STAY);
                        hisPositionList.add(historyPosition1);
                    }
                }

                if (hisPositionList.size() > 0){
                    // Only a day ending on a route gets a closing stay, and only once at least
                    // CREATE_POSITION_TIME has passed since that route ended. For example, a route
                    // ending at 18:00 on an earlier day gets a stay from 18:00 to 23:59 of that
                    // day.
                    HistoryPosition historyPosition = hisPositionList.get(hisPositionList.size() - 1);
                    if (historyPosition.getDataType() == DATA_TYPE_ROUTE){
                        //路线 已经超过5分钟
                        if (System.currentTimeMillis() - historyPosition.getEndTime() >= MapData.CREATE_POSITION_TIME){
                            HistoryPosition historyPosition1 = new HistoryPosition();
                            historyPosition1.setStartLat(historyPosition.getEndLat());
                            historyPosition1.setStartLng(historyPosition.getEndLng());
                            historyPosition1.setStartPosition(historyPosition.getEndPosition());
                            historyPosition1.setStartTime(historyPosition.getEndTime());
                            historyPosition1.setEndLat(historyPosition.getEndLat());
                            historyPosition1.setEndLng(historyPosition.getEndLng());
                            historyPosition1.setEndPosition(historyPosition.getEndPosition());
                            //结束时间为今天, 结束时间为当前; 否则为23:59
                            long endTime = historyPosition.getEndTime();
                            long currentTime = System.currentTimeMillis();
                            String endDate = DateUtil.formatDate(DateUtil.PATTERN_7, endTime, Locale.getDefault());
                            String currDate = DateUtil.formatDate(DateUtil.PATTERN_7, currentTime, Locale.getDefault());
                            if (TextUtils.equals(endDate, currDate)){
                                historyPosition1.setEndTime(currentTime);
                            }else {
                                String date1 = endDate + DAY_END_TIME;//23:59
                                long end = DateUtil.getTimestamp(DateUtil.PATTERN_9, date1, Locale.getDefault());
                                historyPosition1.setEndTime(end);
                            }
                            historyPosition1.setDataType(DATA_TYPE_STAY);
                            hisPositionList.add(historyPosition1);
                        }
                    }
                }
            }else if (list.size() > 0){
                // A single fix gives a one-point line list, which draws no visible segment, and a
                // stay entry at that fix from its time to now or to 23:59.
                HistoryTrack historyTrack = list.get(0);
                LatLng startPoint = new LatLng(historyTrack.getLatitude(), historyTrack.getLongitude());
                latLngs.add(startPoint);
                latLngCollection.add(latLngs);
                latLngList.add(startPoint);
                HistoryPosition historyPosition = new HistoryPosition();
                historyPosition.setStartLat(historyTrack.getLatitude());
                historyPosition.setStartLng(historyTrack.getLongitude());
                historyPosition.setStartPosition(historyTrack.getExtra());
                historyPosition.setStartTime(historyTrack.getUpdateTime());
                historyPosition.setEndLat(historyTrack.getLatitude());
                historyPosition.setEndLng(historyTrack.getLongitude());
                historyPosition.setEndPosition(historyTrack.getExtra());
                //结束时间为今天, 结束时间为当前; 否则为23:59
                long endTime = historyTrack.getUpdateTime();
                long currentTime = System.currentTimeMillis();
                String endDate = DateUtil.formatDate(DateUtil.PATTERN_7, endTime, Locale.getDefault());
                String currDate = DateUtil.formatDate(DateUtil.PATTERN_7, currentTime, Locale.getDefault());
                if (TextUtils.equals(endDate, currDate)){
                    historyPosition.setEndTime(currentTime);
                }else {
                    String date1 = endDate + DAY_END_TIME;//23:59
                    long end = DateUtil.getTimestamp(DateUtil.PATTERN_9, date1, Locale.getDefault());
                    historyPosition.setEndTime(end);
                }
                historyPosition.setDataType(DATA_TYPE_STAY);
                hisPositionList.add(historyPosition);
            }
            // Only the line lists travel through onNext. The flat point list and the entries are
            // the local lists captured by both lambdas, and the consumer reads them after
            // emission.
            emitter.onNext(latLngCollection);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<List<LatLng>>>() {
                    @Override
                    public void accept(List<List<LatLng>> lists) throws Throwable {
                        // The day's lists replace the shown ones. Clearing the map removes the old
                        // polylines and markers before the new ones are drawn.
                        mLatLngCollection.clear();
                        mLatLngCollection.addAll(lists);
                        mLatLngList.clear();
                        mLatLngList.addAll(latLngList);
                        mPolylineList.clear();
                        mHisPositionList.clear();
                        mHisPositionList.addAll(hisPositionList);
                        mMarkerList.clear();
                        if (mGoogleMap != null){
                            mGoogleMap.clear();
                            if (lists.size() > 0){
                                // The camera is framed on every fix of the day before the lines
                                // are added; both steps run only when the day has at least one
                                // fix.
                                animToTrack(mLatLngList);
                                addTracks(lists);
                            }
                            // Markers need the map; once it is ready onMapReady loads the day again.
                            addPositions(mHisPositionList);
                        }
                        // The adapter and the tag links are still updated when the map is not
                        // ready.
                        updateTrackAdapter(mHisPositionList);
                        associateData();
                    }
                });
    }

    /**
     * With two or more points, the camera fits their bounds with 50 px padding. When the animation
     * finishes, if MapData reports points off screen, it zooms to the first point at MAP_ZOOM_16
     * instead. The catch falls back to that same zoom when a bounds update cannot be applied, for
     * example before the map view has a size.
     */
    private void animToTrack(final List<LatLng> list){
        if (list.size() > 1){
            try {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng latLng: list) {
                    builder.include(latLng);
                }
                LatLngBounds bounds = builder.build();
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50),
                        new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                boolean outOfPhoneScreen = MapData.isOutOfPhoneScreen(mGoogleMap, list);
                                if (outOfPhoneScreen){
                                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(list.get(0), MapData.MAP_ZOOM_16));
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            } catch (Exception e) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(list.get(0), MapData.MAP_ZOOM_16));
            }
        }else if (list.size() > 0){
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(list.get(0), MapData.MAP_ZOOM_16));
        }
    }

    /**
     * One clickable geodesic line is drawn per point list. The polyline click listener belongs to
     * the whole map, so each pass replaces it with an equal handler and one listener serves every
     * line.
     */
    private void addTracks(List<List<LatLng>> lists){
        for (int i = 0; i < lists.size(); i++) {
            final List<LatLng> list = lists.get(i);
            PolylineOptions options = new PolylineOptions()
                    .addAll(list)
                    .color(getResources().getColor(R.color.color_blue))
                    .jointType(JointType.ROUND)
                    .clickable(true)
                    .geodesic(true)
                    .width(DEFAULT_LINE_WIDTH);
            Polyline polyline = mGoogleMap.addPolyline(options);
            mPolylineList.add(polyline);
            mGoogleMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
                @Override
                public void onPolylineClick(@NonNull Polyline polyline) {
                    StatsManager.sendEvent(mContext, "history_map_routine_click");
                    onPolyLineSelected(polyline);
                }
            });
        }
    }

    /**
     * Every line goes back to blue at the default width and every marker to the blue icon.
     * Selection calls this first, so at most one map object stays highlighted.
     */
    private void resetPolyLineAndMarker(){
        for (int i = 0; i < mPolylineList.size(); i++) {
            Polyline polyline = mPolylineList.get(i);
            polyline.setColor(ContextCompat.getColor(mContext, R.color.color_blue));
            polyline.setWidth(DEFAULT_LINE_WIDTH);
        }
        for (int i = 0; i < mMarkerList.size(); i++) {
            Marker marker = mMarkerList.get(i);
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_cap_blue));
        }
    }

    /**
     * Hiding the title marks selection mode, which back() checks. The line is highlighted and
     * framed, then the list narrows to the route entry whose start-end PATTERN_1 text equals the
     * line's tag. An untagged line leaves the list unchanged; if several entries match, each
     * replaces the list and the last one wins.
     */
    private void onPolyLineSelected(Polyline polyline){
        mClTitle.setVisibility(View.INVISIBLE);
        resetPolyLineAndMarker();
        polyline.setColor(ContextCompat.getColor(mContext, R.color.color_orange_73));
        polyline.setWidth(SELECTED_LINE_WIDTH);
        animToTrack(polyline.getPoints());
        Object tag = polyline.getTag();
        for (int i = 0; i < mHisPositionList.size(); i++) {
            HistoryPosition historyPosition = mHisPositionList.get(i);
            if (historyPosition.getDataType() == DATA_TYPE_ROUTE){
                String startTime = DateUtil.formatDate(DateUtil.PATTERN_1, historyPosition.getStartTime(), Locale.getDefault());
                String endTime = DateUtil.formatDate(DateUtil.PATTERN_1, historyPosition.getEndTime(), Locale.getDefault());
                String dateTag = startTime + "-" + endTime;
                if (tag != null && TextUtils.equals(dateTag, tag.toString())){
                    List<HistoryPosition> positionList = new ArrayList<>();
                    positionList.add(historyPosition);
                    updateTrackAdapter(positionList);
                }
            }
        }
    }

    private void addPositions(List<HistoryPosition> positions){
        // With several entries, markers go at the first entry's start, at the last entry's end,
        // and at the end of each stay in between. For route A→B, stay B, route B→D, stay D, that
        // gives markers at A, B and D; routes in the middle get none.
        if (positions.size() > 1){
            for (int i = 0; i < positions.size(); i++) {
                HistoryPosition historyPosition = positions.get(i);
                if (i == 0){
                    LatLng latLng = new LatLng(historyPosition.getStartLat(), historyPosition.getStartLng());
                    addMarker(latLng);
                }else if (i == positions.size() - 1){
                    LatLng latLng = new LatLng(historyPosition.getEndLat(), historyPosition.getEndLng());
                    addMarker(latLng);
                }else if (historyPosition.getDataType() == DATA_TYPE_STAY){
                    LatLng latLng = new LatLng(historyPosition.getEndLat(), historyPosition.getEndLng());
                    addMarker(latLng);
                }
            }
        }else if(positions.size() > 0){
            // With one entry, a route gets markers at both ends and a stay gets one marker at its
            // place.
            HistoryPosition historyPosition1 = positions.get(0);
            if (historyPosition1.getDataType() == DATA_TYPE_ROUTE){
                LatLng startLatLng = new LatLng(historyPosition1.getStartLat(), historyPosition1.getStartLng());
                addMarker(startLatLng);
                LatLng endLatLng = new LatLng(historyPosition1.getEndLat(), historyPosition1.getEndLng());
                addMarker(endLatLng);
            }else {
                LatLng startLatLng = new LatLng(historyPosition1.getStartLat(), historyPosition1.getStartLng());
                addMarker(startLatLng);
            }
        }
    }

    private void addMarker(LatLng latLng){
        // Anchor 0.5, 0.5 centers the icon on the point instead of placing its bottom edge there.
        MarkerOptions options = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_cap_blue))
                .position(latLng)
                .anchor(0.5f, 0.5f);
        Marker marker = mGoogleMap.addMarker(options);
        mMarkerList.add(marker);
        // The marker click listener is also map-wide and is replaced for each marker. Returning
        // true consumes the click, so the map's default centering and info window do not happen.
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker marker) {
                // A marker without a tag, such as the day's start point, matches no stay entry, so
                // tapping it does nothing.
                if (marker.getTag() != null){
                    StatsManager.sendEvent(mContext, "history_map_position_click");
                    onMarkerSelected(marker);
                }
                return true;
            }
        });
    }

    /**
     * Selecting a marker centers the camera on it at MAP_ZOOM_16, facing north and untilted. The
     * list then narrows to the stay entry whose time text equals the marker's tag, with the last
     * match winning.
     */
    private void onMarkerSelected(Marker marker){
        mClTitle.setVisibility(View.INVISIBLE);
        resetPolyLineAndMarker();
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_cap_orange));
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(marker.getPosition())
                .zoom(MapData.MAP_ZOOM_16)
                .bearing(0)
                .tilt(0)
                .build();
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        Object tag = marker.getTag();
        for (int i = 0; i < mHisPositionList.size(); i++) {
            HistoryPosition historyPosition = mHisPositionList.get(i);
            if (historyPosition.getDataType() == DATA_TYPE_STAY){
                String startTime = DateUtil.formatDate(DateUtil.PATTERN_1, historyPosition.getStartTime(), Locale.getDefault());
                String endTime = DateUtil.formatDate(DateUtil.PATTERN_1, historyPosition.getEndTime(), Locale.getDefault());
                String dateTag = startTime + "-" + endTime;
                if (tag != null && TextUtils.equals(dateTag, tag.toString())){
                    List<HistoryPosition> positionList = new ArrayList<>();
                    positionList.add(historyPosition);
                    updateTrackAdapter(positionList);
                }
            }
        }
    }

    /**
     * Each tag is the entry's start and end time in PATTERN_1 joined by "-", the same text
     * onBindViewHolder shows in tvStartEndTime. onItemClick relies on that equality to find a
     * row's map object. When the map is not ready the object lists are empty, so no tag is set.
     */
    private void associateData(){
        List<HistoryPosition> historyPositions0 = new ArrayList<>();
        List<HistoryPosition> historyPositions1 = new ArrayList<>();
        for (int i = 0; i < mHisPositionList.size(); i++) {
            HistoryPosition historyPosition = mHisPositionList.get(i);
            if (historyPosition.getDataType() == DATA_TYPE_ROUTE){
                historyPositions0.add(historyPosition);
            }else {
                historyPositions1.add(historyPosition);
            }
        }
        for (int i = 0; i < historyPositions0.size(); i++) {
            HistoryPosition historyPosition = historyPositions0.get(i);
            // Routes are paired with lines by exact double equality of their endpoints. This works
            // because the entry values and the line points are copied from the same fixes.
            Polyline polyline = findPolyline(historyPosition);
            if (polyline != null){
                String startTime = DateUtil.formatDate(DateUtil.PATTERN_1, historyPosition.getStartTime(), Locale.getDefault());
                String endTime = DateUtil.formatDate(DateUtil.PATTERN_1, historyPosition.getEndTime(), Locale.getDefault());
                String tagDate = startTime + "-" + endTime;
                polyline.setTag(tagDate);
            }
        }
        for (int i = 0; i < historyPositions1.size(); i++) {
            HistoryPosition historyPosition = historyPositions1.get(i);
            // Stays are paired with markers by start coordinate alone, and the first marker in
            // draw order wins. Two stays at one place therefore tag the same marker, and the later
            // tag replaces the earlier one.
            Marker marker = findMarker(historyPosition);
            if (marker != null){
                String startTime = DateUtil.formatDate(DateUtil.PATTERN_1, historyPosition.getStartTime(), Locale.getDefault());
                String endTime = DateUtil.formatDate(DateUtil.PATTERN_1, historyPosition.getEndTime(), Locale.getDefault());
                String tagDate = startTime + "-" + endTime;
                marker.setTag(tagDate);
            }
        }
    }

    /**
     * Linear scan over the drawn lines; a line with fewer than two points never matches.
     */
    private Polyline findPolyline(HistoryPosition position){
        for (int i = 0; i < mPolylineList.size(); i++) {
            Polyline polyline = mPolylineList.get(i);
            List<LatLng> points = polyline.getPoints();
            if (points.size() > 1){
                LatLng pointStart = points.get(0);
                LatLng pointEnd = points.get(points.size() - 1);
                if (position.getStartLat() == pointStart.latitude
                        && position.getStartLng() == pointStart.longitude
                        && position.getEndLat() == pointEnd.latitude
                        && position.getEndLng() == pointEnd.longitude){
                    return polyline;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan over the drawn markers, comparing the marker position with the entry's start
     * only.
     */
    private Marker findMarker(HistoryPosition position){
        for (int i = 0; i < mMarkerList.size(); i++) {
            Marker marker = mMarkerList.get(i);
            LatLng positionLatLng = marker.getPosition();
            if (position.getStartLat() == positionLatLng.latitude
                    && position.getStartLng() == positionLatLng.longitude){
                return marker;
            }
        }
        return null;
    }

    /**
     * Renders entries as rows, using the entry's data type as its view type, so a route uses
     * item_history_track and a stay uses item_history_position. It keeps the list by reference;
     * updateDatas swaps that reference.
     */
    private static class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder>{
        private final LayoutInflater mInflater;
        private List<HistoryPosition> mHisPositionList;
        private final HistoryTrackActivity mActivity;

        public TrackAdapter(HistoryTrackActivity activity, List<HistoryPosition> paths) {
            this.mActivity = activity;
            this.mHisPositionList = paths;
            this.mInflater = LayoutInflater.from(activity);
        }

        public void updateDatas(List<HistoryPosition> paths){
            this.mHisPositionList = paths;
            // A full data-set change rebinds every row, including when the list shrinks to one
            // selected entry.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == DATA_TYPE_ROUTE) {
                view = mInflater.inflate(R.layout.item_history_track, parent, false);
            } else {
                view = mInflater.inflate(R.layout.item_history_position, parent, false);
            }
            return new ViewHolder(view, mActivity, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // When the stored extra text is empty, the address comes from
            // MapData.getDetailInfoFromLatLng during binding on the UI thread. If that is also
            // empty, the unknown_address string is shown.
            HistoryPosition historyPosition = mHisPositionList.get(position);
            String startPosition = historyPosition.getStartPosition();
            if (TextUtils.isEmpty(startPosition)) {
                startPosition = MapData.getDetailInfoFromLatLng(mActivity,
                        historyPosition.getStartLat(), historyPosition.getStartLng());
            }
            String startTime = DateUtil.formatDate(DateUtil.PATTERN_1, historyPosition.getStartTime(), Locale.getDefault());
            String endTime = DateUtil.formatDate(DateUtil.PATTERN_1, historyPosition.getEndTime(), Locale.getDefault());
            String dateTime = startTime + "-" + endTime;
            // The duration is computed from the two PATTERN_1 strings, not from the millisecond
            // times.
            String totalTime = MapData.getDuration(startTime, endTime);
            if (historyPosition.getDataType() == DATA_TYPE_ROUTE){
                String endPosition = historyPosition.getEndPosition();
                if (TextUtils.isEmpty(endPosition)){
                    endPosition = MapData.getDetailInfoFromLatLng(mActivity,
                            historyPosition.getEndLat(), historyPosition.getEndLng());
                }
                if (!TextUtils.isEmpty(startPosition)) {
                    holder.tvStartPos.setText(startPosition);
                } else {
                    holder.tvStartPos.setText(mActivity.getResources().getString(R.string.unknown_address));
                }
                holder.tvStartTime.setText(startTime);
                if (!TextUtils.isEmpty(endPosition)) {
                    holder.tvEndPos.setText(endPosition);
                } else {
                    holder.tvEndPos.setText(mActivity.getResources().getString(R.string.unknown_address));
                }
                holder.tvEndTime.setText(endTime);
            }else {
                if (!TextUtils.isEmpty(startPosition)) {
                    holder.tvPosition.setText(startPosition);
                } else {
                    holder.tvPosition.setText(mActivity.getResources().getString(R.string.unknown_address));
                }
            }
            holder.tvStartEndTime.setText(dateTime);
            holder.tvTotalTime.setText(totalTime);
            // The row view's id is set to its adapter position, and the row click passes it on to
            // onItemClick as the list scroll target.
            holder.itemView.setId(position);
        }

        @Override
        public int getItemCount() {
            return mHisPositionList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mHisPositionList.get(position).getDataType();
        }

        /**
         * Only the TextViews of the holder's own layout are looked up, so the route-only fields
         * stay null in stay holders and the reverse. A click forwards the type, the shown
         * time-range text and the row id.
         */
        static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            private TextView tvStartPos, tvStartTime;
            private TextView tvEndPos, tvEndTime;
            private TextView tvPosition;
            private final TextView tvStartEndTime;
            private final TextView tvTotalTime;
            private int dataType;
            private final HistoryTrackActivity mActivity;


            public ViewHolder(@NonNull View itemView, HistoryTrackActivity activity, int dataType) {
                super(itemView);
                itemView.setOnClickListener(this);
                this.mActivity = activity;
                this.dataType = dataType;
                if (dataType == DATA_TYPE_ROUTE){
                    tvStartPos = itemView.findViewById(R.id.tv_start_position);
                    tvStartTime = itemView.findViewById(R.id.tv_start_time);
                    tvEndPos = itemView.findViewById(R.id.tv_end_position);
                    tvEndTime = itemView.findViewById(R.id.tv_end_time);
                }else {
                    tvPosition = itemView.findViewById(R.id.tv_position);
                }
                tvStartEndTime = itemView.findViewById(R.id.tv_start_end_time);
                tvTotalTime = itemView.findViewById(R.id.tv_total_time);
            }

            @Override
            public void onClick(View v) {
                mActivity.onItemClick(dataType, tvStartEndTime.getText().toString(), v.getId());
            }
        }
    }

    /**
     * An empty list hides the RecyclerView and shows the no-location layout. Otherwise the row at
     * mItemPosition is scrolled to the top; the cast holds because initViews sets a
     * LinearLayoutManager.
     */
    private void updateTrackAdapter(List<HistoryPosition> positions){
        mAdapter.updateDatas(positions);
        if (positions.size() > 0){
            mRecyclerView.setVisibility(View.VISIBLE);
            mClNoLocationHistory.setVisibility(View.GONE);
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(mItemPosition, 0);
        }else {
            mRecyclerView.setVisibility(View.GONE);
            mClNoLocationHistory.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and routed to back(), so the sheet and selection states
        // unwind before the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void back(){
        // Back unwinds in three steps. A hidden title means a selection: restore the full list,
        // scrolled to the row last tapped, along with the default colors and the whole-day camera.
        // Otherwise collapse the sheet if it is not collapsed. Otherwise finish.
        if (mClTitle.getVisibility() == View.INVISIBLE){
            mClTitle.setVisibility(View.VISIBLE);
            updateTrackAdapter(mHisPositionList);
            resetPolyLineAndMarker();
            animToTrack(mLatLngList);
        }else {
            if (mSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED){
                mSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }else {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back){
            back();
        }else if (id == R.id.rl_center){ //选择日期
            StatsManager.sendEvent(mContext, "history_date_pick_click");
            // Any open picker is dismissed before a new one is built, so only one picker exists at
            // a time.
            dismissDateDialog();
            mDateDialog = new DatePickerDialog(mContext, R.style.NewDialogStyle);
            mDateDialog.setOnCallback(new DatePickerDialog.OnCallback() {
                @Override
                public void onSelectedDate(long selected) {
                    String currentDate = DateUtil.formatDate(DateUtil.PATTERN_5, selected, Locale.getDefault());
                    // Picking the day already shown is ignored, so no reload and no stats event
                    // happen.
                    if (!TextUtils.equals(currentDate, mTvDate.getTag().toString())) {
                        mTvDate.setTag(currentDate);
                        String dateFormat = DateUtil.formatDate(DateUtil.PATTERN_6, selected, Locale.getDefault());
                        mTvDate.setText(dateFormat);
                        String dateFormat1 = DateUtil.formatDate(DateUtil.PATTERN_7, selected, Locale.getDefault());
                        loadDatas(dateFormat1);
                        updateTitleArrow(dateFormat1);
                        statsSelectDate(selected);
                    }
                }
            });
            mDateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mImgDropdown.setImageResource(R.mipmap.icon_arrow_down);
                }
            });
            // The dropdown arrow points up while the picker is open and turns back down in the
            // dismiss listener.
            mImgDropdown.setImageResource(R.mipmap.icon_arrow_up);
            String tagDate = mTvDate.getTag().toString();
            long timestamp = DateUtil.getTimestamp(DateUtil.PATTERN_5, tagDate, Locale.getDefault());
            mDateDialog.setDate(timestamp);
            mDateDialog.show();
        }else if (id == R.id.iv_left || id == R.id.iv_right){
            String tagDate = mTvDate.getTag().toString();
            long timestamp = DateUtil.getTimestamp(DateUtil.PATTERN_5, tagDate, Locale.getDefault());
            if (id == R.id.iv_left){//前一天
                String preDay = DateUtil.getPreOrNextDay(DateUtil.PATTERN_7, timestamp, -1, Locale.getDefault());//前一天日期
                // Stepping back is allowed only while the new day's string compares at or after
                // mDateBefore30. When the oldest allowed day is shown, the previous day compares
                // lower and nothing happens.
                if (!TextUtils.isEmpty(preDay) && preDay.compareTo(mDateBefore30) >= 0){
                    long preTimestamp = DateUtil.getTimestamp(DateUtil.PATTERN_7, preDay, Locale.getDefault());
                    String dateFormat = DateUtil.formatDate(DateUtil.PATTERN_6, preTimestamp, Locale.getDefault());
                    mTvDate.setText(dateFormat);
                    mTvDate.setTag(DateUtil.formatDate(DateUtil.PATTERN_5, preTimestamp, Locale.getDefault()));
                    loadDatas(preDay);
                    updateTitleArrow(preDay);
                    Map<String, String> map = new HashMap<>();
                    map.put("type", "pre");
                    StatsManager.sendEvent(mContext, "history_date_switch_click", map);
                }
            }else {//后一天
                String nextDay = DateUtil.getPreOrNextDay(DateUtil.PATTERN_7, timestamp, 1, Locale.getDefault());//后一天日期
                // Stepping forward stops at mCurrDate the same way, by string comparison of
                // PATTERN_7 values.
                if (!TextUtils.isEmpty(nextDay) && nextDay.compareTo(mCurrDate) <= 0){
                    long nextTimestamp = DateUtil.getTimestamp(DateUtil.PATTERN_7, nextDay, Locale.getDefault());
                    String dateFormat = DateUtil.formatDate(DateUtil.PATTERN_6, nextTimestamp, Locale.getDefault());
                    mTvDate.setText(dateFormat);
                    mTvDate.setTag(DateUtil.formatDate(DateUtil.PATTERN_5, nextTimestamp, Locale.getDefault()));
                    loadDatas(nextDay);
                    updateTitleArrow(nextDay);
                    Map<String, String> map = new HashMap<>();
                    map.put("type", "next");
                    StatsManager.sendEvent(mContext, "history_date_switch_click", map);
                }
            }
        }else if (id == R.id.cl_no_location){
            NoLocationReasonDialog dialog = new NoLocationReasonDialog(mContext, R.style.NewDialogStyle);
            dialog.show();
        }else if (id == R.id.iv_map_switch){//地图类型
            Object tag = v.getTag();
            // The map-type switch does nothing until the map is ready.
            if (tag == null || mGoogleMap == null){
                return;
            }
            Map<String, String> map = new HashMap<>();
            // The standard type switches to hybrid, which is satellite imagery with labels. Any
            // other tag switches back to the normal map, and the stats event reports "earth" or
            // "street".
            if (MAP_STANDARD.equals(tag.toString())){//地球
                map.put("type", "earth");
                v.setTag(MAP_SATELLITE);
                mImgMapSwitch.setImageResource(R.mipmap.icon_map_hybrid);
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }else {//街道
                map.put("type", "street");
                v.setTag(MAP_STANDARD);
                mImgMapSwitch.setImageResource(R.mipmap.icon_map_normal);
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            StatsManager.sendEvent(mContext, "history_map_mode", map);
        }
    }

    private void statsSelectDate(long selected){
        // Counts how many days back the picked day is by stepping back from today until today is
        // no longer after it. Picking a day three days ago counts 3, and today counts 0. The task
        // runs on a one-off single-thread executor that is shut down right after submit, so its
        // thread ends once the task finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String selectDate = DateUtil.formatDate(DateUtil.PATTERN_7, selected, Locale.getDefault());
                String currDate = DateUtil.formatDate(DateUtil.PATTERN_7, System.currentTimeMillis(), Locale.getDefault());
                if (TextUtils.isEmpty(selectDate) || TextUtils.isEmpty(currDate)){
                    return;
                }
                int maxSelect = 0;
                while (selectDate.compareTo(currDate) < 0 ){
                    maxSelect++;
                    long currTimestamp = DateUtil.getTimestamp(DateUtil.PATTERN_7, currDate, Locale.getDefault());
                    currDate = DateUtil.getPreOrNextDay(DateUtil.PATTERN_7, currTimestamp , -1, Locale.getDefault());
                }
                Log.d(TAG, "maxSelectPreDay = " + maxSelect);
                Map<String, String> map = new HashMap<>();
                map.put("count", ""+maxSelect );
                StatsManager.sendEvent(mContext, "history_pick_date", map);
            }
        });
        executor.shutdown();
    }

    private void updateTitleArrow(String date){
        // Hides the arrow that would step out of range. Today shows only the left arrow, the
        // oldest allowed day shows only the right arrow, and any other day shows both; INVISIBLE
        // keeps the layout steady.
        if (TextUtils.equals(date, mCurrDate)){
            mImgLeft.setVisibility(View.VISIBLE);
            mImgRight.setVisibility(View.INVISIBLE);
        }else if (TextUtils.equals(date, mDateBefore30)){
            mImgLeft.setVisibility(View.INVISIBLE);
            mImgRight.setVisibility(View.VISIBLE);
        }else {
            mImgLeft.setVisibility(View.VISIBLE);
            mImgRight.setVisibility(View.VISIBLE);
        }
    }

    private void dismissDateDialog(){
        if (mDateDialog != null && mDateDialog.isShowing()) {
            mDateDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so the next open always
        // builds a new picker.
        mDateDialog = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDateDialog();
        // Disposing the load stops its main-thread consumer from touching the map and views after
        // the activity is destroyed.
        if (mLoadDisposable != null){
            mLoadDisposable.dispose();
        }
    }

    /**
     * Number of days before today that the arrows let the user reach.
     */
    public static final int ONE_MONTH = 30;

    /**
     * Index of the row last tapped. updateTrackAdapter scrolls to it, and each load resets it to
     * 0.
     */
    private int mItemPosition;
    /**
     * A row tap selects the map object whose tag equals the row's shown time text, just as a tap
     * on the map would, but sends a layer stats event. If nothing matches, for example because the
     * map is not ready, only the title is hidden.
     */
    private void onItemClick(int dataType, String dateTime, int position){
        this.mItemPosition = position;
        mClTitle.setVisibility(View.INVISIBLE);
        if (dataType == DATA_TYPE_ROUTE){
            for (int i = 0; i < mPolylineList.size(); i++) {
                Polyline polyline = mPolylineList.get(i);
                Object tag = polyline.getTag();
                if (tag != null && TextUtils.equals(dateTime, tag.toString())){
                    StatsManager.sendEvent(mContext, "history_layer_routine_click");
                    onPolyLineSelected(polyline);
                }
            }
        }else {
            for (int i = 0; i < mMarkerList.size(); i++) {
                Marker marker = mMarkerList.get(i);
                Object tag = marker.getTag();
                if (tag != null && TextUtils.equals(dateTime, tag.toString())){
                    StatsManager.sendEvent(mContext, "history_layer_position_click");
                    onMarkerSelected(marker);
                }
            }
        }
    }
}
