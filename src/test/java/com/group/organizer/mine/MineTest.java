/*
 * Walks the Mine tab of HomeActivity and the screens it opens, each test starting from a new phone
 * user made by home. Screens are chained by clicking a row, taking the started intent from
 * StandIns.waitForStarted and building that activity with Robolectric through open and start. The
 * tests check what the screens show and what was saved in SpManager, on the IM server reached as
 * StandIns.im, in the local database through DaoManager and in FirebaseAuth.
 * settingsReachSharingRules also binds a real LocationShareService to check that a setting reaches
 * the running service.
 */
package com.group.organizer.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.group.organizer.R;
import com.group.organizer.StandIns;
import com.group.organizer.activity.AboutActivity;
import com.group.organizer.activity.AccountActivity;
import com.group.organizer.activity.AccountEditActivity;
import com.group.organizer.activity.AuthPhoneActivity;
import com.group.organizer.activity.ChangePhoneActivity;
import com.group.organizer.activity.ChangePhoneSmsCodeActivity;
import com.group.organizer.activity.CreateGroupActivity;
import com.group.organizer.activity.GoProActivity;
import com.group.organizer.activity.GrantPermissionActivity;
import com.group.organizer.activity.GuidePageActivity;
import com.group.organizer.activity.HomeActivity;
import com.group.organizer.activity.SettingActivity;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.manager.ActManager;
import com.group.organizer.manager.SpManager;
import com.group.organizer.map.MapData;
import com.group.organizer.service.LocationShareService;
import com.group.organizer.utils.AuthUtils;
import com.group.organizer.view.VerificationCodeView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalTime;

/** The Mine tab and the screens it opens, from sign-in on. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /** Not a static block: that runs only after the first test's application has read im.server. */
    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    /**
     * The application used for preferences, permissions, strings and the popup of the settings
     * lists.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mineShowsMyNameAndAvatar() {
        HomeActivity home = home("2015550111").get();
        // Lookups go through this view so they find the Mine tab's own views.
        View cover = home.findViewById(R.id.fragment_mine_cover);
        // The name shown is the first name, a space and the last name.
        assertEquals("Ann Lee", ((TextView) cover.findViewById(R.id.tv_username)).getText().toString());
        cover.findViewById(R.id.imageView).performClick();
        Intent account = StandIns.waitForStarted(home);
        assertEquals(AccountActivity.class, StandIns.classOf(account));
    }

    @Test
    public void editAccountRenames() {
        ActivityController<HomeActivity> home = home("2015550112");
        // item_account opens the account screen.
        AccountActivity account = open(home.get(), R.id.item_account);
        account.findViewById(R.id.tv_edit_account_information).performClick();
        AccountEditActivity edit = (AccountEditActivity) start(account);
        // The edit screen starts out with the saved first name.
        assertEquals("Ann", ((EditText) edit.findViewById(R.id.et_first_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_first_name)).setText("Anna");
        edit.findViewById(R.id.btn_continue).performClick();
        Intent back = StandIns.waitForStarted(edit);
        assertEquals(HomeActivity.class, StandIns.classOf(back));
        String userId = SpManager.getUserId(app);
        // The server's display name is rebuilt from the new first name and the unchanged last
        // name.
        assertEquals("Anna Lee", StandIns.im.getUserInfo(userId).displayName);
        // Hands the intent back to the existing Home through newIntent; its cover must then show
        // the new name.
        home.newIntent(back);
        View cover = home.get().findViewById(R.id.fragment_mine_cover);
        assertEquals("Anna Lee", ((TextView) cover.findViewById(R.id.tv_username)).getText().toString());
    }

    @Test
    public void changePhoneNumberRefusesWrongCode() {
        ActivityController<HomeActivity> home = home("2015550113");
        AccountActivity account = open(home.get(), R.id.item_account);
        account.findViewById(R.id.tv_change_phone_number).performClick();
        ChangePhoneActivity phone = (ChangePhoneActivity) start(account);
        // Waits until the country code is filled in before entering the number.
        StandIns.waitFor(() -> ((TextView) phone.findViewById(R.id.tv_country_code)).getText().length() > 0);
        ((EditText) phone.findViewById(R.id.et_phone_number)).setText("2015550203");
        phone.findViewById(R.id.btn_continue).performClick();
        ChangePhoneSmsCodeActivity code = (ChangePhoneSmsCodeActivity) start(phone);
        // The code screen receives the full number, country code included, as this extra.
        String number = code.getIntent().getStringExtra(AuthPhoneActivity.PHONE_NUMBER_WITH_CODE);
        // The code that PhoneAuthProvider last sent to this number.
        String sent = PhoneAuthProvider.lastCodeFor(number);
        VerificationCodeView codeView = code.findViewById(R.id.verification_code_view);
        // Picks a six-digit code that differs from the sent one: "111111" if the sent code is
        // "000000", otherwise "000000".
        codeView.setContent(sent.equals("000000") ? "111111" : "000000");
        StandIns.waitFor(() -> code.findViewById(R.id.tv_code_wrong).getVisibility() == View.VISIBLE);
        // After the wrong code, the signed-in user keeps the old number.
        assertEquals("+12015550113", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        // Clears the boxes before entering the right code.
        codeView.setEmpty();
        codeView.setContent(sent);
        // The right code leads back to Home.
        assertEquals(HomeActivity.class, StandIns.classOf(StandIns.waitForStarted(code)));
        String userId = SpManager.getUserId(app);
        assertEquals(number, FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertEquals(number, StandIns.im.getUserInfo(userId).mobile);
        // The new number must be on the auth user, on the server and in the local user record.
        assertEquals(number, DaoManager.getInstance(app).queryUser(userId).getMobile());
    }

    @Test
    public void settingsReachSharingRules() {
        ActivityController<HomeActivity> home = home("2015550114");
        // All three location permissions, background included, are granted up front.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // the service Android would hand to HomeActivity's bindService (what the group tab's switch starts)
        LocationShareService service = Robolectric.buildService(LocationShareService.class).create().get();
        // A service built here has its binder returned for HomeActivity's bind, so the settings
        // reach this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationShareService.class), service.onBind(null));
        // bindToService is called directly instead of through the group tab's switch.
        home.get().bindToService();
        SettingActivity setting = open(home.get(), R.id.item_setting);
        // Each pick opens a list and taps the entry with exactly this text.
        pick(setting, R.id.item_positioning_interval, "5min");
        pick(setting, R.id.item_positioning_time, "09:00–18:00");
        pick(setting, R.id.item_batter_mode, app.getString(R.string.stop_location));
        assertEquals("5min", SpManager.getPositioningInterval(app));
        // "5min" becomes 300000 in the service's mInterval, which is 5 × 60 × 1000 milliseconds.
        assertEquals(300_000L, (long) ReflectionHelpers.getField(service, "mInterval"));
        int hour = LocalTime.now().getHour();
        // The expected answer is true from 09:00 through 18:59, since every hour from 9 to 18
        // counts as inside.
        assertEquals(hour >= 9 && hour <= 18, MapData.isInPositioningTime(app));
        // Choosing stop_location as the battery mode turns keepLocation off.
        assertFalse(SpManager.getKeepLocation(app));
        // Destroys the service by hand, since the test built it.
        service.onDestroy();
    }

    @Test
    public void aboutShowsVersionAndLinks() {
        AboutActivity about = open(home("2015550115").get(), R.id.item_about);
        // Tapping the version shows the build time as a toast.
        about.findViewById(R.id.tv_app_version).performClick();
        assertEquals("Build time: 20210323 115532", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.tv_privacy_policy).performClick();
        // The links open the URLs held in the privacy_url and terms_of_use_url strings.
        assertEquals(app.getString(R.string.privacy_url), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.tv_terms_of_service).performClick();
        assertEquals(app.getString(R.string.terms_of_use_url), shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void goProShowsNoPriceAndRefusesPurchase() {
        HomeActivity home = home("2015550116").get();
        // tv_left is the row's label inside item_pro.
        TextView pro = home.findViewById(R.id.item_pro).findViewById(R.id.tv_left);
        assertEquals(app.getString(R.string.upgrade_to_pro), pro.getText().toString());
        // not a Pro user: the row opens GoPro, not ProMembershipActivity
        GoProActivity goPro = open(home, R.id.item_pro);
        StandIns.waitFor(() -> true);
        // Play Billing answers BILLING_UNAVAILABLE here, so no price arrives and no purchase starts
        assertEquals("--", ((TextView) goPro.findViewById(R.id.tv_lifetime_price)).getText().toString());
        goPro.findViewById(R.id.buy_yearly).performClick();
        StandIns.waitFor(() -> true);
        // Tapping buy without prices only shows a toast; no purchase screen starts.
        assertEquals("Loading prices...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(goPro).getNextStartedActivity());
        // The user is still not Pro.
        assertFalse(AuthUtils.isVip());
    }

    @Test
    public void logoutReturnsToGuide() {
        HomeActivity home = home("2015550117").get();
        String userId = SpManager.getUserId(app);
        // Built without an intent, the create screen makes a group for the signed-in user, so the
        // later sign-in finds a user who has a group.
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.et_group_name)).setText("Smiths");
        create.findViewById(R.id.btn_create_group).performClick();
        StandIns.waitForStarted(create);
        AccountActivity account = open(home, R.id.item_account);
        account.findViewById(R.id.tv_logout).performClick();
        // Confirms the logout in its dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_exit).performClick();
        Intent guide = StandIns.waitForStarted(account);
        assertEquals(GuidePageActivity.class, StandIns.classOf(guide));
        // After logout SpManager's user id is the empty string, and FirebaseAuth has no current
        // user.
        assertEquals("", SpManager.getUserId(app));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(account.isFinishing());
        // every screen closed: there is no current one, and closing it does nothing
        assertNull(ActManager.getInstance().currentActivity());
        // Calling finishActivity with no current screen must not throw.
        ActManager.getInstance().finishActivity();

        // signing in again with the number: a named user with a group goes on to the location permission, not the profile
        assertEquals(GrantPermissionActivity.class, StandIns.signIn("2015550117").getClass());
        assertEquals(userId, SpManager.getUserId(app));
        // The server's extra still holds the names as JSON, and the local database has them again
        // after the new sign-in.
        assertTrue(StandIns.im.getUserInfo(userId).extra.contains("\"firstName\":\"Ann\",\"lastName\":\"Lee\""));
        assertEquals("Ann", DaoManager.getInstance(app).queryUser(userId).getFirstName());
        assertEquals("Lee", DaoManager.getInstance(app).queryUser(userId).getLastName());
    }

    /** After a rotation, the Mine tab shows one photo and its rows still open their screens. */
    @Test
    public void mineTabSurvivesRotation() {
        ActivityController<HomeActivity> home = home("2015550118");
        // recreate destroys and rebuilds the activity, as a rotation would.
        home.recreate();
        StandIns.waitFor(() -> true);
        // Each child of fl_container must have one view in fl_head and a setting row that still
        // works.
        ViewGroup tabs = home.get().findViewById(R.id.fl_container);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Exactly one child in fl_head, so the photo was not added twice.
            assertEquals(1, ((ViewGroup) tabs.getChildAt(i).findViewById(R.id.fl_head)).getChildCount());
            tabs.getChildAt(i).findViewById(R.id.item_setting).performClick();
            // The setting row of each child opens SettingActivity.
            assertEquals(SettingActivity.class, StandIns.classOf(StandIns.waitForStarted(home.get())));
        }
    }

    /** A new user signed in by phone with the name Ann Lee, on the Mine tab of Home. */
    private ActivityController<HomeActivity> home(String digits) {
        // StandIns.signIn returns the profile screen of a new user.
        Activity info = StandIns.signIn(digits);
        ((EditText) info.findViewById(R.id.et_first_name)).setText("Ann");
        ((EditText) info.findViewById(R.id.et_last_name)).setText("Lee");
        info.findViewById(R.id.btn_continue).performClick();
        // The started screen is not built; Home is opened directly instead.
        StandIns.waitForStarted(info);
        // position 3 selects the Mine tab.
        Intent intent = new Intent(app, HomeActivity.class).putExtra("position", 3);
        // The controller is returned so that tests can recreate the activity or deliver new
        // intents to it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        StandIns.waitFor(() -> true);
        return home;
    }

    /** Taps a Mine tab row and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(HomeActivity home, int item) {
        home.findViewById(item).performClick();
        // The cast is not checked here, so the caller's type must match the screen that the row
        // starts.
        return (T) start(home);
    }

    private Activity start(Activity from) {
        Intent next = StandIns.waitForStarted(from);
        // Builds whichever activity class the started intent names.
        return Robolectric.buildActivity(StandIns.classOf(next), next).setup().get();
    }

    /** Opens a setting's list and taps the value. */
    private void pick(SettingActivity setting, int item, String value) {
        setting.findViewById(item).performClick();
        // The list shows in the app's latest popup window, and its entries are the children of
        // R.id.container.
        ViewGroup list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.container);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every entry whose text equals the value is clicked; if none matches, nothing is
            // picked.
            if (value.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        StandIns.waitFor(() -> true);
    }
}
