/*
 * Tests HistoryTrackActivity by storing fixes through MapData.saveHistoryTrack and opening the
 * screen with the userId, groupId and userName extras. memberHistoryOfADay starts on today (empty)
 * and steps back to check the list rows and the map's polylines and markers. It then holds the
 * DaoManager class lock to catch a load that is still running, and uses the date picker to reach
 * the 30-day limit. The other two tests check that a route splits at a gap of 5 minutes and that a
 * stay of whole hours shows only the hours. The map's lines and markers are read from the
 * GoogleMap's private fields through ReflectionHelpers.
 */
package com.group.organizer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.group.organizer.R;
import com.group.organizer.StandIns;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dialog.DatePickerDialog;
import com.group.organizer.map.MapData;
import com.group.organizer.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A member's location history: fixes stored as they come in (MapData.saveHistoryTrack), then the history screen
 * opened from the locator panel's intent shows the day's routes and stays on the map and in the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a screen tall enough to show the day's four rows
public class HistoryTrackActivityTest {

    static {
        // Runs when the class loads, before Robolectric creates the application for the first
        // test.
        StandIns.start();
    }

    /**
     * Every saved fix and the intent use this group, so the screen finds the fixes under it.
     */
    private static final String GROUP = "g-history";

    @Test
    public void memberHistoryOfADay() {
        // Bob yesterday: north 2 km in 4 minutes, 56 minutes there, then 2 km more
        Calendar yesterday = day(-1);
        // Gaps of 2 minutes keep one route from 08:00 to 08:04; the 56 minutes up to 09:00 end it
        // and become a stay, and a second route runs from 09:00 to 09:02.
        save("bob", yesterday, 8, 0, 40.00);
        save("bob", yesterday, 8, 2, 40.01);
        save("bob", yesterday, 8, 4, 40.02);
        save("bob", yesterday, 9, 0, 40.03);
        save("bob", yesterday, 9, 2, 40.04);
        HistoryTrackActivity activity = open("bob", "Bob");
        GoogleMap map = mapOf(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View noHistory = activity.findViewById(R.id.cl_no_location_history);
        // The title is built from the userName extra.
        assertTrue(StandIns.texts(activity.getWindow().getDecorView()).contains("Bob's location history"));

        // today has no points: the no-location panel, and its reasons
        assertTrue(noHistory.isShown());
        // Today is the latest day, so the right arrow is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_right).getVisibility());
        activity.findViewById(R.id.cl_no_location).performClick();
        // The reasons dialog opens from the no-location panel; it is closed with OK before the
        // next step.
        List<String> reasons = StandIns.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(reasons.contains("1. Location sharing was turned off."));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();

        // previous day: two routes split at the gap, the stays between and after them
        activity.findViewById(R.id.iv_left).performClick();
        assertEquals(format(DateUtil.PATTERN_6, yesterday), ((TextView) activity.findViewById(R.id.tv_date)).getText());
        // Four rows: route, stay, route, and the stay until the end of the day.
        StandIns.waitFor(() -> list.isShown() && list.getChildCount() == 4);
        // The last stay runs from 09:02 to 23:59, which is 14 hours 57 minutes; route rows give
        // start and end places with their times, stay rows a place, a span and a length.
        assertEquals(Arrays.asList(
                "08:00-08:04", "4mins", "Unknown address", "08:00", "Unknown address", "08:04",
                "Unknown address", "08:04-09:00", "56mins",
                "09:00-09:02", "2mins", "Unknown address", "09:00", "Unknown address", "09:02",
                "Unknown address", "09:02-23:59", "14h57mins"), StandIns.texts(list));
        List<Polyline> lines = ReflectionHelpers.getField(map, "mPolylines");
        assertEquals(2, lines.size());
        // The second line starts at 40.02, the fix where the first route ended, so the line runs
        // on from the stay's place.
        assertEquals(Arrays.asList(40.00, 40.01, 40.02), latitudes(lines.get(0).getPoints()));
        assertEquals(Arrays.asList(40.02, 40.03, 40.04), latitudes(lines.get(1).getPoints()));
        assertEquals("08:00-08:04", lines.get(0).getTag());
        List<Marker> markers = ReflectionHelpers.getField(map, "mMarkers");
        List<LatLng> places = new ArrayList<>();
        for (Marker marker : markers) places.add(marker.getPosition());
        // Three markers: where the first route starts (40.00), the stay between the routes
        // (40.02), and the stay after the last route (40.04); the middle one carries the stay's
        // span as its tag.
        assertEquals(Arrays.asList(40.00, 40.02, 40.04), latitudes(places));
        assertEquals("08:04-09:00", markers.get(1).getTag());

        // the day before (no fixes) loads while these rows are shown: they stay whole until its result is in
        synchronized (DaoManager.class) {
            activity.findViewById(R.id.iv_left).performClick();
            // The load has begun once an Rx io thread is BLOCKED; the adapter still holds the four
            // rows of the day before.
            StandIns.waitFor(HistoryTrackActivityTest::loadWaitsForTheDatabase);
            assertEquals(4, list.getAdapter().getItemCount());
        }
        // Once the lock is released, the load finishes with no fixes and the no-history panel
        // shows.
        StandIns.waitFor(noHistory::isShown);

        // the date picker reaches back 30 days; picking the 29th day before shows it, empty
        activity.findViewById(R.id.rl_center).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        CalendarView calendar = picker.findViewById(R.id.calendarView);
        // Compared as dates formatted with PATTERN_7 rather than as millis, because the min date
        // and day(-30) need not share the time of day.
        assertEquals(format(DateUtil.PATTERN_7, day(-30)), format(DateUtil.PATTERN_7, calendar.getMinDate()));
        Calendar earlier = day(-29);
        // Calendar.MONTH is zero-based, and it is passed on unchanged as the picker's month.
        picker.onSelectedDayChange(calendar, earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH),
                earlier.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.tv_ok).performClick();
        assertEquals(format(DateUtil.PATTERN_6, earlier), ((TextView) activity.findViewById(R.id.tv_date)).getText());
        // An empty day both shows the panel and clears the lines of the day shown before.
        StandIns.waitFor(() -> noHistory.isShown() && ((List<?>) ReflectionHelpers.getField(map, "mPolylines")).isEmpty());

        // one day further is the last: the left arrow goes, and the day stays
        activity.findViewById(R.id.iv_left).performClick();
        // Day -30 is the earliest allowed, so the left arrow is hidden and another click leaves
        // the date as it is.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_left).getVisibility());
        activity.findViewById(R.id.iv_left).performClick();
        assertEquals(format(DateUtil.PATTERN_6, day(-30)), ((TextView) activity.findViewById(R.id.tv_date)).getText());
        activity.findViewById(R.id.iv_right).performClick();
        // The right arrow still steps forward, back to day -29.
        assertEquals(format(DateUtil.PATTERN_6, earlier), ((TextView) activity.findViewById(R.id.tv_date)).getText());
    }

    @Test
    public void routeSplitsAtGapOfFiveMinutes() {
        Calendar yesterday = day(-1);
        // Gaps of 4, 5 and 1 minutes: the 4-minute gap stays inside a route, and the 5-minute gap
        // after 10:04 splits it.
        save("carl", yesterday, 10, 0, 41.00);
        save("carl", yesterday, 10, 4, 41.01);
        save("carl", yesterday, 10, 9, 41.02);
        save("carl", yesterday, 10, 10, 41.03);
        // the day before is picked at once, while the screen still waits to draw the day shown
        HistoryTrackActivity activity = Robolectric.buildActivity(HistoryTrackActivity.class, intent("carl", "Carl")).setup().get();
        // Clicked right after setup, before today's result is drawn.
        activity.findViewById(R.id.iv_left).performClick();
        // Moves the main looper's clock 700 ms ahead, running any delayed work that is due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        GoogleMap map = mapOf(activity);
        List<Polyline> lines = ReflectionHelpers.getField(map, "mPolylines");
        StandIns.waitFor(() -> lines.size() == 2);
        // 4 minutes keeps the route going, 5 minutes ends it
        assertEquals(Arrays.asList(41.00, 41.01), latitudes(lines.get(0).getPoints()));
        // As with the longer gap, the second line begins at the first route's last fix (41.01).
        assertEquals(Arrays.asList(41.01, 41.02, 41.03), latitudes(lines.get(1).getPoints()));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        StandIns.waitFor(() -> list.getChildCount() == 4);
        List<String> texts = StandIns.texts(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("10:00-10:04", "10:04-10:09", "10:09-10:10")));
        // A route running across the 5-minute gap would show as 10:00-10:09.
        assertFalse(texts.contains("10:00-10:09"));
    }

    @Test
    public void stayOfWholeHoursShowsTheHours() {
        Calendar yesterday = day(-1);
        // The gap from 10:02 to 12:02 is exactly 120 minutes, so the stay between the two routes
        // reads "2h" with no minutes part.
        save("dora", yesterday, 10, 0, 42.00);
        save("dora", yesterday, 10, 2, 42.01);
        save("dora", yesterday, 12, 2, 42.02);
        save("dora", yesterday, 12, 4, 42.03);
        HistoryTrackActivity activity = open("dora", "Dora");
        activity.findViewById(R.id.iv_left).performClick();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        StandIns.waitFor(() -> list.getChildCount() == 4);
        List<String> texts = StandIns.texts(list);
        // two hours there, between the two routes
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("10:02-12:02", "2h")));
    }

    /** Whether a load of the screen (on an Rx io thread) waits for the database, held by the test. */
    private static boolean loadWaitsForTheDatabase() {
        // Checks every live thread for a scheduler thread by name prefix that is waiting for a
        // monitor.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("RxCachedThreadScheduler") && thread.getState() == Thread.State.BLOCKED) {
                return true;
            }
        }
        return false;
    }

    /** A fix of the member as the app stores one received from a location share. */
    private static void save(String userId, Calendar day, int hour, int minute, double latitude) {
        // Cloned so that the Calendar passed in, shared by all of a test's fixes, keeps its own
        // hour and minute.
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        GroupMember member = new GroupMember();
        member.setGroupId(GROUP);
        member.setUserId(userId);
        // Marked as sharing, at a fixed longitude, with the fix time as its update time, so only
        // latitude and time differ from fix to fix.
        member.setIsShare(true);
        member.setLatitude(latitude);
        member.setLongitude(-74.0);
        member.setUpdateTime(time.getTimeInMillis());
        MapData.saveHistoryTrack(RuntimeEnvironment.getApplication(), member);
    }

    /** The history screen as the locator panel's "location history" starts it; today is loaded. */
    private static HistoryTrackActivity open(String userId, String name) {
        // Idling 700 ms and then waiting for the no-history panel means today's empty load has
        // finished before the activity is returned.
        HistoryTrackActivity activity = Robolectric.buildActivity(HistoryTrackActivity.class, intent(userId, name)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        StandIns.waitFor(activity.findViewById(R.id.cl_no_location_history)::isShown);
        return activity;
    }

    private static Intent intent(String userId, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryTrackActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("groupId", GROUP);
        intent.putExtra("userName", name);
        return intent;
    }

    private static GoogleMap mapOf(HistoryTrackActivity activity) {
        // getMapAsync hands the map to a callback; the one-slot array carries it out of the
        // lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        // The callback may run only after the looper idles, so the wait repeats until it has.
        StandIns.waitFor(() -> map[0] != null);
        return map[0];
    }

    private static Calendar day(int offset) {
        // Keeps the current time of day; save then sets hour and minute, and seconds and millis
        // are zeroed so fixes fall on whole minutes.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static String format(String pattern, Calendar day) {
        return format(pattern, day.getTimeInMillis());
    }

    private static String format(String pattern, long millis) {
        // Formatted with the default locale, so the expected text matches what the screen shows.
        return DateUtil.formatDate(pattern, millis, Locale.getDefault());
    }

    private static List<Double> latitudes(List<LatLng> points) {
        // Only the latitudes are collected, because every fix uses the same longitude.
        List<Double> latitudes = new ArrayList<>();
        for (LatLng point : points) latitudes.add(point.latitude);
        return latitudes;
    }
}
