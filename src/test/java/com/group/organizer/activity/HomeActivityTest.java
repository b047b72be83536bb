package com.group.organizer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.message.core.MessageStatus;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.ModifyMyInfoEntry;
import cn.wildfirechat.model.ModifyMyInfoType;
import cn.wildfirechat.remote.ChatManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.group.organizer.R;
import com.group.organizer.StandIns;
import com.group.organizer.adapter.GroupMemberAdapter;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.manager.SpManager;
import com.group.organizer.map.MapData;
import com.group.organizer.service.LocationShareService;
import com.group.organizer.utils.DateUtil;
import com.im.e2ee.E2EEChatManager;
import com.im.e2ee.callback.CreateGroupCallback;
import com.im.e2ee.callback.JoinGroupCallback;
import com.luck.picture.lib.tools.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The home screen from the start: users sign up by phone on one device in turn, each turn being that user's own phone
 * (its signed-in user, RSA key pair, database, battery and location fix are kept and put back), with the IM and backend
 * stand-ins between them. The system's part is played here: it runs LocationShareService when the app starts or binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    static {
        StandIns.start();
    }

    /** Makes the static block run before the application is created (else the first test of a JVM has no im.server). */
    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    private Application app;
    private LocationManager locationManager;
    private Phone current;
    private ActivityController<HomeActivity> home;
    private ServiceController<LocationShareService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // All three location permissions are granted up front, so the app's permission checks pass
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled because fix() stamps its locations with the GPS provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        closeApp();
        // Disconnected after the app closes, so the next test starts with no IM session.
        E2EEChatManager.disconnect();
    }

    /** A shares, B sees A on the map and in the list and uses the member panel; A stops, B sees it. */
    @Test
    public void sharingReachesTheOtherMemberAndStops() {
        Phone a = signUp("2015550311", "Ann", "Lee");
        String groupId = createGroup("Family");
        // Set after signUp: the location is applied when the phone is next opened, not now.
        a.fix = fix(48.8584, 2.2945);
        // Shows up in the other member's list as "80%".
        a.battery = 80;
        Phone b = signUp("2015550312", "Bob", "Lee");
        joinGroup(groupId);

        // B's group tab lists the members, B first, then the owner; B may leave, not disband
        open(b);
        StandIns.waitFor(() -> memberNames().equals(List.of("Bob Lee", "Ann Lee")));
        assertEquals("Leave group", ((TextView) groupTab().findViewById(R.id.tv_exit_group)).getText().toString());

        // sharing is on for a new member: the service sends A's fix to the group; A turns it off and on again
        open(a);
        Switch share = groupTab().findViewById(R.id.switch_share_location);
        StandIns.waitFor(() -> share.isChecked() && messagesFrom(a, groupId) > 0);
        // Lets the first loads finish, so the count below includes every share they send.
        settle();
        int sent = messagesFrom(a, groupId);
        share.performClick();
        // Turning sharing off sends exactly one more message, and then the service is stopped.
        StandIns.waitFor(() -> !share.isChecked() && messagesFrom(a, groupId) == sent + 1);
        StandIns.waitFor(() -> serviceStopped());
        share.performClick();
        StandIns.waitFor(() -> {
            // This is the system's part: the start the app asks for is delivered. Start id 2
            // follows the 1 used when the phone was opened.
            if (serviceStarted()) service.startCommand(0, 2);
            return share.isChecked() && messagesFrom(a, groupId) > sent + 1;
        });
        // A moves on before B is online: B gets her shares in one batch, the last one at the Louvre
        a.fix = fix(48.8606, 2.3376);
        // The running service sees the new position only through the location manager.
        shadowOf(locationManager).simulateLocation(a.fix);
        settle();
        int moved = messagesFrom(a, groupId);
        // The wait below proves the service sent another share after this broadcast.
        app.sendBroadcast(new Intent(AppConstant.ACTION_POSITIONING_TIME));
        StandIns.waitFor(() -> messagesFrom(a, groupId) > moved);

        // B's map gets A's marker at A's newest position when the shares come in; the list shows battery and time
        open(b, false);
        GoogleMap map = map();
        assertTrue(markers(map).isEmpty());
        goOnline();
        StandIns.waitFor(() -> markers(map).size() == 1);
        // The batch also holds the earlier share at 48.8584, so the wait is for the newest
        // latitude, 48.8606.
        StandIns.waitFor(() -> Math.abs(markers(map).get(0).getPosition().latitude - 48.8606) < 1e-9);
        assertEquals(2.3376, markers(map).get(0).getPosition().longitude, 1e-9);
        List<String> annRow = memberRow("Ann Lee");
        assertTrue(annRow.toString(), annRow.contains("80%"));
        assertTrue(annRow.toString(), annRow.get(annRow.size() - 1).matches("Last update: \\d\\d:\\d\\d"));

        // the member panel: map type, navigate, call
        home.get().mBottomNavBar.setCurrentPosition(0);
        tapMarker(map);
        home.get().findViewById(R.id.iv_map_switch).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        home.get().findViewById(R.id.layout_navigate_there).performClick();
        Intent navigate = shadowOf(home.get()).getNextStartedActivity();
        // The navigation URI carries the tapped member's latitude, then longitude.
        assertEquals("google.navigation:q=48.8606,2.3376", navigate.getDataString());
        assertEquals("com.google.android.apps.maps", navigate.getPackage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapMarker(map);
        home.get().findViewById(R.id.iv_call).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent call = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The signed-up digits 2015550311 come back with "+1" in front.
        assertEquals("tel:+12015550311", call.getDataString());

        // A turns sharing off: the close-share message goes out and the service stops
        open(a);
        Switch shareA = groupTab().findViewById(R.id.switch_share_location);
        settle();
        assertTrue(shareA.isChecked());
        int sentA = messagesFrom(a, groupId);
        shareA.performClick();
        StandIns.waitFor(() -> !shareA.isChecked() && messagesFrom(a, groupId) == sentA + 1);
        StandIns.waitFor(() -> serviceStopped());

        // B sees A's sharing stop: the marker goes, the list says so
        open(b, false);
        GoogleMap mapB = map();
        // Before b is online, the marker drawn from its stored data is still there.
        assertEquals(1, markers(mapB).size());
        goOnline();
        StandIns.waitFor(() -> markers(mapB).isEmpty());
        assertTrue(memberRow("Ann Lee").contains("Location sharing turned off"));
    }

    /** A member leaves the group, the owner disbands it, each through the exit dialog of the group tab. */
    @Test
    public void memberLeavesAndOwnerDisbands() {
        Phone a = signUp("2015550321", "Ann", "Lee");
        String groupId = createGroup("Family");
        Phone b = signUp("2015550322", "Bob", "Lee");
        joinGroup(groupId);

        open(b);
        exitGroup("Leave group");
        StandIns.waitFor(() -> "You left the group".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(StandIns.im.getGroupMember(groupId, b.userId));
        StandIns.waitFor(() -> memberNames().isEmpty());

        // the owner's list drops B (the notice comes when A is online), then A disbands the group
        open(a);
        // The notice of b leaving comes over IM, so the list is waited for.
        StandIns.waitFor(() -> memberNames().equals(List.of("Ann Lee")));
        exitGroup("Disband group");
        StandIns.waitFor(() -> "The group was disbanded".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(StandIns.im.getGroupInfo(groupId));
        StandIns.waitFor(() -> memberNames().isEmpty());
    }

    /** The group tab lists the other members by name, one without a name first; so does the sharing members' bucket. */
    @Test
    public void membersAreSortedByNameWithAnUnnamedOne() throws Exception {
        Phone a = signUp("2015550371", "Ann", "Lee");
        String groupId = createGroup("Family");
        List<String> others = new ArrayList<>();
        for (String name : new String[]{"Cy", "", "Al"}) {
            // Ids sort-0, sort-1 and sort-2 go to "Cy", "" and "Al". The empty name makes an
            // unnamed user.
            String userId = "sort-" + others.size();
            StandIns.im.issueToken(userId, name, null);
            others.add(userId);
        }
        StandIns.im.addGroupMembers(a.userId, groupId, others, null);
        open(a);
        RecyclerView list = groupTab().findViewById(R.id.recyclerView);
        // Four rows: the user and the three others.
        StandIns.waitFor(() -> list.getChildCount() == 4);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_member_name)).getText().toString());
        }
        // The user's own row comes first, then the empty name sorts before the others.
        assertEquals(List.of("Ann Lee", "", "Al", "Cy"), names);

        // the same order among sharing members: three sharing others take three phones, so the adapter is built here
        List<GroupMember> sharing = new ArrayList<>();
        for (String name : new String[]{"Cy", "", "Al"}) {
            GroupMember member = new GroupMember();
            member.setUserId("sort-" + sharing.size());
            member.setUserName(name);
            member.setIsShare(true);
            sharing.add(member);
        }
        // The constructor reorders the list it is given, so the assertion reads that same list.
        new GroupMemberAdapter(app, sharing, null);
        assertEquals(List.of("", "Al", "Cy"), List.of(sharing.get(0).getUserName(), sharing.get(1).getUserName(),
                sharing.get(2).getUserName()));
    }

    /** The creator alone in the group sees the add-members tip, closes it, and it stays closed. */
    @Test
    public void addMembersTipStaysDismissed() {
        Phone a = signUp("2015550331", "Ann", "Lee");
        createGroup("Family");
        open(a);
        View tip = home.get().findViewById(R.id.layout_add_members);
        StandIns.waitFor(() -> tip.getVisibility() == View.VISIBLE);
        home.get().findViewById(R.id.iv_close).performClick();
        assertEquals(View.GONE, tip.getVisibility());

        // Reopening puts back the phone's saved data; the tip must still be gone.
        open(a);
        assertEquals(View.GONE, home.get().findViewById(R.id.layout_add_members).getVisibility());
    }

    /** The Pro gate: B, not Pro and past the free views, gets A's share but is shown neither A's marker nor location. */
    @Test
    public void freeViewsUsedUpHideOtherMembers() {
        Phone a = signUp("2015550341", "Ann", "Lee");
        String groupId = createGroup("Family");
        a.fix = fix(48.8584, 2.2945);
        a.battery = 80;
        Phone b = signUp("2015550342", "Bob", "Lee");
        joinGroup(groupId);
        open(a);
        StandIns.waitFor(() -> messagesFrom(a, groupId) > 0);

        // the library's preferences outlive the test's application: put back what was there
        SPUtils sp = SPUtils.getInstance();
        // Read first, so the finally block can put them back.
        int used = sp.getInt("locator_count", 0);
        int over = sp.getInt("overlimit_count", 0);
        // Set at the free limit, so the next view of a member is past it.
        sp.put("locator_count", AppConstant.LOCATOR_FREE_COUNT);
        try {
            open(b, false);
            goOnline();
            StandIns.waitFor(() -> {
                GroupMember ann = DaoManager.getInstance(app).queryGroupMember(groupId, a.userId);
                // Waits until a's share is stored on b's phone, so there is a location the gate
                // must hide.
                return ann != null && ann.getUpdateTime() != null;
            });
            settle();
            assertTrue(markers(map()).isEmpty());
            List<String> annRow = memberRow("Ann Lee");
            // Only the name and the notice appear: no battery and no time.
            assertEquals(List.of("Ann Lee", "Go Pro to activate location service"), annRow);
        } finally {
            sp.put("locator_count", used);
            sp.put("overlimit_count", over);
            // Also reset, so later tests do not see it set.
            sp.put("showContinueLocating", false);
        }
    }

    /**
     * The Pro gate, reached while B looks: B sees A and C (whose photo is gone from the server) while free views last;
     * past them, both their next shares, in one batch, take both markers off B's map.
     */
    @Test
    public void freeViewsRunningOutHideEveryMemberOfABatch() throws Exception {
        Phone a = signUp("2015550381", "Ann", "Lee");
        String groupId = createGroup("Family");
        a.fix = fix(48.8584, 2.2945);
        Phone c = signUp("2015550382", "Cy", "Lee");
        joinGroup(groupId);
        c.fix = fix(48.8606, 2.3376);
        // A key built from a stored media item plus "-gone" gives c a portrait address with
        // nothing behind it.
        String gone = StandIns.im.storeMedia(1, new byte[]{1}) + "-gone";
        StandIns.im.modifyUserInfo(c.userId, List.of(new ModifyMyInfoEntry(ModifyMyInfoType.Modify_Portrait, gone)));
        Phone b = signUp("2015550383", "Bob", "Lee");
        joinGroup(groupId);
        open(b);
        // Each share opens that phone and waits for its next message. b gets both when it comes
        // online.
        share(a, groupId);
        share(c, groupId);
        open(b, false);
        goOnline();
        StandIns.waitFor(() -> markers(map()).size() == 2);

        share(a, groupId);
        share(c, groupId);
        SPUtils sp = SPUtils.getInstance();
        int used = sp.getInt("locator_count", 0);
        int over = sp.getInt("overlimit_count", 0);
        try {
            open(b, false);
            // The markers from b's stored data are drawn while still under the limit.
            StandIns.waitFor(() -> markers(map()).size() == 2);
            // Reaching the limit only now, while offline, makes the next batch the first one past
            // it.
            sp.put("locator_count", AppConstant.LOCATOR_FREE_COUNT);
            goOnline();
            StandIns.waitFor(() -> markers(map()).isEmpty());
        } finally {
            sp.put("locator_count", used);
            sp.put("overlimit_count", over);
            sp.put("showContinueLocating", false);
        }
    }

    /** Settings reach the running service: the interval ("30s", "5min"), and a time window outside now stops it. */
    @Test
    public void positioningSettingsReachTheService() {
        Phone a = signUp("2015550351", "Ann", "Lee");
        String groupId = createGroup("Family");
        a.fix = fix(48.8584, 2.2945);
        open(a);
        StandIns.waitFor(() -> messagesFrom(a, groupId) > 0);
        SpManager.setPositioningInterval(app, "30s");
        app.sendBroadcast(new Intent(AppConstant.ACTION_POSITIONING_INTERVAL));
        // "30s" gives 30 000 ms, and "5min" below gives 300 000 ms.
        StandIns.waitFor(() -> interval() == 30_000L);
        SpManager.setPositioningInterval(app, "5min");
        app.sendBroadcast(new Intent(AppConstant.ACTION_POSITIONING_INTERVAL));
        StandIns.waitFor(() -> interval() == 300_000L);

        // The window starts two hours ahead, wrapping at midnight: at 23:xx it is 01:00–01:59, so
        // now never falls inside.
        int hour = (Integer.parseInt(DateUtil.getCurPatternTime(DateUtil.PATTERN_HH)) + 2) % 24;
        // The two times of the window are joined by an en dash.
        SpManager.setPositioningTime(app, String.format(Locale.US, "%02d:00–%02d:59", hour, hour));
        assertFalse(MapData.isInPositioningTime(app));
        settle();
        int sent = messagesFrom(a, groupId);
        app.sendBroadcast(new Intent(AppConstant.ACTION_POSITIONING_TIME));
        StandIns.waitFor(() -> serviceStopped());
        // No share was sent after the window closed.
        assertEquals(sent, messagesFrom(a, groupId));
    }

    /** The app reopened while its service runs starts the service once more: still one share per interval. */
    @Test
    public void reopenedAppSharesOncePerInterval() {
        Phone a = signUp("2015550391", "Ann", "Lee");
        String groupId = createGroup("Family");
        a.fix = fix(48.8584, 2.2945);
        open(a);
        StandIns.waitFor(() -> messagesFrom(a, groupId) > 0);
        // Only the activity goes; the service keeps running.
        home.pause().stop().destroy();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The new activity starts the service again. The system's start is delivered with start id
        // 2.
        StandIns.waitFor(() -> serviceStarted());
        service.startCommand(0, 2);
        settle();
        int sent = messagesFrom(a, groupId);
        // Idles for one interval of the service, read from its field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval()));
        settle();
        // Exactly one share in that interval: the repeated start must not add a second.
        assertEquals(sent + 1, messagesFrom(a, groupId));
    }

    /**
     * Low battery with keep-location off: the share switch is forced off and a tap says why; keep-location on lets it on,
     * and with it off again a tap turns sharing off.
     */
    @Test
    public void lowBatteryWithoutKeepLocationForcesSharingOff() {
        Phone a = signUp("2015550361", "Ann", "Lee");
        String groupId = createGroup("Family");
        // 15% with keep-location off: sharing starts forced off.
        a.battery = 15;
        SpManager.setKeepLocation(app, false);
        open(a);
        Switch share = groupTab().findViewById(R.id.switch_share_location);
        settle();
        assertFalse(share.isChecked());
        share.performClick();
        // The tap is refused: the switch stays off and a toast explains why.
        assertFalse(share.isChecked());
        assertEquals(app.getString(R.string.battery_low_stop_share), ShadowToast.getTextOfLatestToast());

        SpManager.setKeepLocation(app, true);
        share.performClick();
        // With keep-location on, the same tap turns sharing on.
        assertTrue(share.isChecked());

        SpManager.setKeepLocation(app, false);
        share.performClick();
        assertFalse(share.isChecked());
        // The tap also records the member as not sharing in the database.
        assertFalse(DaoManager.getInstance(app).queryGroupMember(groupId, a.userId).getIsShare());
    }

    // ---- phones ----

    /** What one phone keeps for its user. */
    private static final class Phone {
        String userId;
        /**
         * Copies of the two preference files, put back when the phone is taken up again.
         */
        Map<String, ?> user;
        Map<String, ?> keys;
        /**
         * The database file's bytes, or null if the phone had none.
         */
        byte[] db;
        /**
         * Null for a phone with no location.
         */
        Location fix;
        int battery;
    }

    /** A new phone: the user signs up by phone with a name and lands on the create-or-join screen. */
    private Phone signUp(String digits, String firstName, String lastName) {
        // The previous phone is put away first; otherwise its data would be wiped below before
        // being kept.
        leave();
        clear("user_info.sp");
        clear("e2ee_rsa_config");
        // Closed before deleting, so no open handle keeps the old database.
        DaoManager.getInstance(app).close();
        app.deleteDatabase("organizer.db");
        // A new phone has no signed-in Firebase user.
        FirebaseAuth.getInstance().signOut();
        PersonalInfoActivity info = (PersonalInfoActivity) StandIns.signIn(digits);
        ((EditText) info.findViewById(R.id.et_first_name)).setText(firstName);
        ((EditText) info.findViewById(R.id.et_last_name)).setText(lastName);
        info.findViewById(R.id.btn_continue).performClick();
        assertEquals(CreateJoinGroupActivity.class, StandIns.classOf(StandIns.waitForStarted(info)));
        current = new Phone();
        // The user id the app stored during sign-up.
        current.userId = SpManager.getUserId(app);
        return current;
    }

    /** The current phone is put away: its app closed, signed out of IM, its data kept. */
    private void leave() {
        if (current == null) return;
        // The app is closed first, so its last writes are on disk before they are copied.
        closeApp();
        E2EEChatManager.disconnect();
        current.user = snapshot("user_info.sp");
        current.keys = snapshot("e2ee_rsa_config");
        // Closed before reading the file, so its bytes are complete.
        DaoManager.getInstance(app).close();
        File db = app.getDatabasePath("organizer.db");
        try {
            current.db = db.exists() ? Files.readAllBytes(db.toPath()) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        current = null;
    }

    /** Takes up the phone and starts the app on the home screen, online. */
    private void open(Phone phone) {
        open(phone, true);
    }

    /** Takes up the phone and starts the app on the home screen; offline: it gets online later (goOnline). */
    private void open(Phone phone, boolean online) {
        // This also runs when the same phone is taken up again: its data is saved, then put back.
        leave();
        restore("user_info.sp", phone.user);
        restore("e2ee_rsa_config", phone.keys);
        // deleteDatabase also removes the database's journal files, so none from the previous
        // phone apply to the copied file.
        app.deleteDatabase("organizer.db");
        try {
            Files.write(app.getDatabasePath("organizer.db").toPath(), phone.db);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Clears last known locations, so the previous phone's location does not show up on this
        // one.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setLastKnownLocation(provider, null);
        }
        if (phone.fix != null) {
            shadowOf(locationManager).simulateLocation(phone.fix);
        }
        // Sticky, so a receiver registered later still gets it. With scale 100, the level is the
        // percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, phone.battery).putExtra(BatteryManager.EXTRA_SCALE, 100));
        current = phone;
        // the system: runs the service the app binds and starts
        service = Robolectric.buildService(LocationShareService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationShareService.class),
                service.get().onBind(null));
        if (online) {
            E2EEChatManager.connect(phone.userId, SpManager.getImToken(app));
        }
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The app's start is delivered as the system would deliver it, with start id 1.
        StandIns.waitFor(() -> serviceStarted());
        service.startCommand(0, 1);
        settle();
    }

    /** Takes up the phone, whose app sends its next share to the group. */
    private void share(Phone phone, String groupId) {
        int sent = messagesFrom(phone, groupId);
        open(phone);
        StandIns.waitFor(() -> messagesFrom(phone, groupId) > sent);
    }

    /** The phone's IM connection comes up; what was sent to the user meanwhile comes in now. */
    private void goOnline() {
        E2EEChatManager.connect(current.userId, SpManager.getImToken(app));
        // Waits until IM reports this phone's user as connected.
        waitConnected();
    }

    /** Lets the screen's first loads (backend, IM, database) finish. */
    private static void settle() {
        // One second of wall-clock time, so work on background threads gets that time too.
        long end = System.currentTimeMillis() + 1000;
        StandIns.waitFor(() -> System.currentTimeMillis() > end);
    }

    private void closeApp() {
        if (home != null) {
            home.pause().stop().destroy();
            home = null;
        }
        if (service != null) {
            service.destroy();
            service = null;
        }
        // Runs what the teardown posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, ?> snapshot(String name) {
        // Copied, so later edits to the file do not change the snapshot.
        return new HashMap<>(app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll());
    }

    private void clear(String name) {
        app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Both files hold strings only. */
    private void restore(String name, Map<String, ?> values) {
        // Cleared first, so the previous phone's keys do not remain.
        SharedPreferences.Editor editor = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear();
        values.forEach((key, value) -> editor.putString(key, (String) value));
        // commit, not apply: the values are written before the app reads them.
        editor.commit();
    }

    // ---- the app's IM calls of the group screens ----

    private String createGroup(String name) {
        waitConnected();
        String[] created = new String[1];
        E2EEChatManager.createGroup(name, "", new CreateGroupCallback() {
            @Override
            public void onSuccess(String groupId) {
                created[0] = groupId;
            }

            @Override
            public void onFail(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        StandIns.waitFor(() -> created[0] != null);
        // Stored as the app's current group.
        SpManager.setGroupId(app, created[0]);
        return created[0];
    }

    private void joinGroup(String groupId) {
        waitConnected();
        boolean[] joined = new boolean[1];
        E2EEChatManager.joinGroup(groupId, new JoinGroupCallback() {
            @Override
            public void onSuccess() {
                joined[0] = true;
            }

            @Override
            public void onFail(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        StandIns.waitFor(() -> joined[0]);
        SpManager.setGroupId(app, groupId);
    }

    private void waitConnected() {
        StandIns.waitFor(() -> current.userId.equals(ChatManager.Instance().getUserId()));
    }

    // ---- what the screens show ----

    private View groupTab() {
        // Position 2 is the group tab. The idle lets the fragment create its view.
        home.get().mBottomNavBar.setCurrentPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        return home.get().mGroupFragment.getView();
    }

    /** The texts of each row of the group tab's member list. */
    private List<List<String>> memberRows() {
        RecyclerView list = groupTab().findViewById(R.id.recyclerView);
        List<List<String>> rows = new ArrayList<>();
        // Only laid-out rows are children, so rows off screen are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(StandIns.texts(list.getChildAt(i)));
        }
        return rows;
    }

    private List<String> memberNames() {
        List<String> names = new ArrayList<>();
        // The first text of a row is the member's name.
        memberRows().forEach(row -> names.add(row.get(0)));
        return names;
    }

    /** The texts of the member's row (waits for it). */
    private List<String> memberRow(String name) {
        StandIns.waitFor(() -> memberNames().contains(name));
        return memberRows().get(memberNames().indexOf(name));
    }

    /** Taps the exit button of the group tab, showing label, and confirms in the dialog. */
    private void exitGroup(String label) {
        View tab = groupTab();
        TextView exit = tab.findViewById(R.id.tv_exit_group);
        StandIns.waitFor(() -> label.equals(exit.getText().toString()));
        tab.findViewById(R.id.cardView_exit_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_exit).performClick();
    }

    private SupportMapFragment mapFragment() {
        return (SupportMapFragment) home.get().mLocatorFragment.getChildFragmentManager().findFragmentById(R.id.map);
    }

    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        mapFragment().getMapAsync(m -> map[0] = m);
        StandIns.waitFor(() -> map[0] != null);
        return map[0];
    }

    private static List<Marker> markers(GoogleMap map) {
        return ReflectionHelpers.getField(map, "mMarkers");
    }

    /** Pans the map to its only marker, as the user would, and taps it there. */
    private void tapMarker(GoogleMap map) {
        // Once the camera centres the marker, a tap at the view's centre lands on it.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(markers(map).get(0).getPosition(), map.getCameraPosition().zoom));
        StandIns.waitFor(() -> Math.abs(map.getCameraPosition().target.latitude
                - markers(map).get(0).getPosition().latitude) < 1e-9);
        View view = mapFragment().getView();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private long interval() {
        return ReflectionHelpers.<Long>getField(service.get(), "mInterval");
    }

    /** The text messages the user sent to the group (location shares are such). */
    private int messagesFrom(Phone phone, String groupId) {
        int n = 0;
        for (var m : StandIns.im.getMessages(phone.userId, new Conversation(Conversation.ConversationType.Group, groupId))) {
            // Counts only sent messages of type 1 from the user; incoming copies and unsent ones
            // are left out.
            if (phone.userId.equals(m.sender) && m.payload.type == 1 && m.status == MessageStatus.Sent) n++;
        }
        return n;
    }

    private Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Whether the app started LocationShareService (since last asked). */
    private boolean serviceStarted() {
        // Each call drains the started-service queue, so a later call sees only newer starts.
        return any(() -> shadowOf(app).getNextStartedService());
    }

    private boolean serviceStopped() {
        return any(() -> shadowOf(app).getNextStoppedService());
    }

    private static boolean any(Supplier<Intent> next) {
        boolean found = false;
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            // All intents are read even after a match, so the queue is empty afterwards.
            found |= intent.getComponent() != null
                    && LocationShareService.class.getName().equals(intent.getComponent().getClassName());
        }
        return found;
    }
}
