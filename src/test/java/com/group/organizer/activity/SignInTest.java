/*
 * Robolectric tests that drive the launcher's sign-in flow screen by screen: the guide pages and
 * consent links, phone number and SMS code entry, the profile form, and the Google and Facebook
 * buttons. Robolectric does not open the next screen by itself, so each test takes the Intent a
 * screen started (StandIns.waitForStarted) and builds the next activity from it. Results are
 * checked where the app stores them: the stored user id in SpManager, the user record in
 * StandIns.im, the local DaoManager database and the statistics events captured by recordEvents.
 * StandIns is started once for the whole class, and the PrivacyManager, LoadingDialogManager and
 * FirebaseAuth singletons carry state between steps, so most tests use a phone number of their
 * own.
 */
package com.group.organizer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.group.organizer.R;
import com.group.organizer.StandIns;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.User;
import com.group.organizer.manager.LoadingDialogManager;
import com.group.organizer.manager.SpManager;
import com.group.organizer.utils.PermissionUtil;
import com.group.organizer.view.VerificationCodeView;
import com.renrafen.lib.statistical.EventAble;
import com.renrafen.lib.statistical.StatisticalManager;
import com.renrafen.lib.statistical.privacy.PrivacyManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

/**
 * Start and sign-in from the launcher screen (guide, consent, phone sign-in, profile, the hand-off to the Google and
 * Facebook SDKs), over the Firebase Auth, backend and IM stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Not a static block: Robolectric creates the first test's application before it initialises this class. */
    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    @Test
    public void guideShowsThreePagesAndReportsEachOnce() {
        // Registered before the activity is built, so the guide_pv event sent while the screen is
        // being set up is also captured.
        List<String> events = recordEvents();
        Activity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        ViewPager2 pager = guide.findViewById(R.id.viewPager2);
        String[] pages = guide.getResources().getStringArray(R.array.indicator_text);
        assertEquals(3, pager.getAdapter().getItemCount());
        List<String> seen = new ArrayList<>();
        // The dots are clicked in the order view2, view3, view1, which moves to the second page,
        // then the third, then back to the first. Text is read before each click and once more
        // after the loop, giving four readings.
        for (int dot : new int[]{R.id.view2, R.id.view3, R.id.view1}) {
            seen.add(currentPageText(pager));
            pager.findViewById(dot).performClick();
            // Lets the page change posted to the main looper take effect before the next reading.
            shadowOf(Looper.getMainLooper()).idle();
        }
        seen.add(currentPageText(pager));
        assertEquals(Arrays.asList(pages[0], pages[1], pages[2], pages[0]), seen);
        // Keeps only guide_pv events. Returning to the first page adds no second page=first entry,
        // so each page is reported once.
        events.removeIf(event -> !event.startsWith("guide_pv"));
        assertEquals(Arrays.asList("guide_pv{first=true}", "guide_pv{page=first}", "guide_pv{page=second}",
                "guide_pv{page=third}"), events);
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirDialogsAndTheAnswerIsKept() {
        Activity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        // A singleton whose level is read back per context. The test changes it in three steps and
        // checks it after each one.
        PrivacyManager privacy = PrivacyManager.getInstance();

        clickLink(guide, "terms of service");
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the terms dialog leaves the privacy level at LEVEL_NONE. Only the
        // privacy-policy dialog changes the level.
        assertEquals(PrivacyManager.LEVEL_NONE, privacy.getPrivacyLevel(guide));

        clickLink(guide, "privacy policy");
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        policy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PrivacyManager.LEVEL_REFUSED, privacy.getPrivacyLevel(guide));
        // a sign-in button applies the stored level again: the refusal stands
        guide.findViewById(R.id.cl_phone).performClick();
        // Tapping the phone sign-in button re-applies the stored level, and the refusal from the
        // previous step remains in force.
        assertTrue(privacy.isUserRefusedAuthorizeDataCollection(guide));

        // A later agreement replaces the refusal: the level becomes LEVEL_AGREED and the refused
        // flag clears.
        clickLink(guide, "privacy policy");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PrivacyManager.LEVEL_AGREED, privacy.getPrivacyLevel(guide));
        assertFalse(privacy.isUserRefusedAuthorizeDataCollection(guide));
    }

    /**
     * Finds the first occurrence of words in the policy text and calls the ClickableSpan covering
     * its first character directly, without sending a touch event. If no span covers that
     * character, the returned array is empty and [0] throws.
     */
    private static void clickLink(Activity activity, String words) {
        TextView policy = activity.findViewById(R.id.tv_service_policy);
        Spanned text = (Spanned) policy.getText();
        int at = text.toString().indexOf(words);
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(policy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newUserSignsInByPhone() {
        Activity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        guide.findViewById(R.id.cl_phone).performClick();
        // Returns the Intent the guide started. It is then built by hand, because Robolectric only
        // records the start and does not open the screen.
        Intent toPhone = StandIns.waitForStarted(guide);
        AuthPhoneActivity phone = Robolectric.buildActivity(AuthPhoneActivity.class, toPhone).setup().get();
        // The country code is filled in asynchronously. The test waits for it before entering any
        // number.
        StandIns.waitFor(() -> ((TextView) phone.findViewById(R.id.tv_country_code)).getText().length() > 0);

        // only blanks: the button wakes up, but the number is refused
        ((EditText) phone.findViewById(R.id.et_phone_number)).setText("   ");
        phone.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button is enabled for blanks, but the number is rejected: the phone_number_empty
        // toast appears and no screen is started.
        assertEquals(phone.getString(R.string.phone_number_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(phone).getNextStartedActivity());

        // A number no other test here uses, so the codes and accounts from other tests stay
        // separate.
        AuthSmsCodeActivity code = codeScreen(phone, "2015550101");
        String number = code.getIntent().getStringExtra(AuthPhoneActivity.PHONE_NUMBER_WITH_CODE);
        // lastCodeFor returns the code most recently sent to this full number, country code
        // included. Entering it in full triggers verification.
        enterCode(code, PhoneAuthProvider.lastCodeFor(number));
        Intent next = StandIns.waitForStarted(code);

        // A new user is sent to the profile screen rather than to home.
        assertEquals(PersonalInfoActivity.class, StandIns.classOf(next));
        // The code screen finishes itself after starting the next screen, possibly later, so the
        // test waits for that.
        StandIns.waitFor(code::isFinishing);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, SpManager.getUserId(code));
        assertEquals(number, StandIns.im.getUserInfo(uid).mobile);
        // The IM client connects in the background. The test waits until its user id matches the
        // Firebase uid.
        StandIns.waitFor(() -> uid.equals(ChatManager.Instance().getUserId()));
        assertEquals(number, DaoManager.getInstance(code).queryUser(uid).getMobile());

        // the next start goes straight home
        Activity again = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        // With a user id stored, a second launch of the guide goes straight to HomeActivity and
        // the guide finishes itself.
        assertEquals(HomeActivity.class, StandIns.classOf(StandIns.waitForStarted(again)));
        assertTrue(again.isFinishing());
    }

    @Test
    public void loadingDialogAskedForByAClosingScreenClosesTheShownOne() {
        // LoadingDialogManager is a singleton that holds the shown dialog across activities.
        AuthPhoneActivity phone = Robolectric.buildActivity(AuthPhoneActivity.class).setup().get();
        LoadingDialogManager.getInstance().show(phone);
        Dialog shown = ShadowDialog.getLatestDialog();
        AuthPhoneActivity closing = Robolectric.buildActivity(AuthPhoneActivity.class).setup().get();
        closing.finish();
        // A show request from a finishing activity dismisses the dialog already shown for the
        // other activity.
        LoadingDialogManager.getInstance().show(closing);
        assertFalse(shown.isShowing());
        // Resets the singleton so no dialog remains for later tests.
        LoadingDialogManager.getInstance().dismiss();
    }

    @Test
    public void wrongSmsCodeIsRefused() {
        AuthSmsCodeActivity code = codeScreen(Robolectric.buildActivity(AuthPhoneActivity.class).setup().get(), "2015550102");
        String sent = PhoneAuthProvider.lastCodeFor(code.getIntent().getStringExtra(AuthPhoneActivity.PHONE_NUMBER_WITH_CODE));
        // Keeps the first five digits and makes the sixth differ from the sent one. For example,
        // "123450" becomes "123451", and "123457" becomes "123450".
        enterCode(code, sent.substring(0, 5) + (sent.charAt(5) == '0' ? '1' : '0'));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(code.findViewById(R.id.tv_code_wrong).isShown());
        assertEquals(code.getString(R.string.resend), ((TextView) code.findViewById(R.id.tv_resend)).getText().toString());
        assertNull(shadowOf(code).getNextStartedActivity());
        assertFalse(code.isFinishing());
        // An empty string is what SpManager returns when no user id has been stored.
        assertEquals("", SpManager.getUserId(code));
    }

    @Test
    public void forgedIdTokenIsRefusedByTheBackendAndTheUserStays() {
        List<String> events = recordEvents();
        AuthSmsCodeActivity code = codeScreen(Robolectric.buildActivity(AuthPhoneActivity.class).setup().get(), "2015550103");
        String sent = PhoneAuthProvider.lastCodeFor(code.getIntent().getStringExtra(AuthPhoneActivity.PHONE_NUMBER_WITH_CODE));
        // Firebase hands over an ID token signed with a key the backend does not hold (a forged token): the key is
        // changed while the app gets its token, and put back before the backend (held meanwhile) checks it.
        byte[] key = ReflectionHelpers.getStaticField(FirebaseAuth.class, "sSecret");
        // A copy of the original bytes. The static array itself is changed in place and must be
        // restored.
        byte[] real = key.clone();
        synchronized (StandIns.backend) {
            // Flips the lowest bit of the first byte, so the token obtained next is signed with a
            // different key.
            key[0] ^= 1;
            enterCode(code, sent);
            shadowOf(Looper.getMainLooper()).idle();
            // Restored while the lock on StandIns.backend is still held, so later sign-ins in this
            // class sign with the original key again.
            System.arraycopy(real, 0, key, 0, key.length);
        }
        // The backend's refusal shows up only as this statistics event, so the test waits for it.
        StandIns.waitFor(() -> events.contains("verify_error{error=loginOther}"));

        // Firebase sign-in succeeded, yet no IM user was created and no user id was stored.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertNull(StandIns.im.getUserInfo(uid));
        assertEquals("", SpManager.getUserId(code));
        assertNull(shadowOf(code).getNextStartedActivity());
        assertFalse(code.isFinishing());
    }

    @Test
    public void networkDropAfterSignInClosesTheDialogAndTheUserStays() {
        List<String> events = recordEvents();
        AuthSmsCodeActivity code = codeScreen(Robolectric.buildActivity(AuthPhoneActivity.class).setup().get(), "2015550105");
        String sent = PhoneAuthProvider.lastCodeFor(code.getIntent().getStringExtra(AuthPhoneActivity.PHONE_NUMBER_WITH_CODE));
        // the right code signs the user in to Firebase; the network drops before the app has its ID token
        enterCode(code, sent);
        // The wait runs inside offline, so the ID-token request happens with no network. That
        // failure is reported as tokenFail.
        StandIns.offline(() -> StandIns.waitFor(() -> events.contains("verify_error{error=tokenFail}")));

        // The loading dialog is closed and the generic went_wrong toast is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(code.getString(R.string.went_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("", SpManager.getUserId(code));
        assertNull(shadowOf(code).getNextStartedActivity());
        assertFalse(code.isFinishing());
    }

    @Test
    public void newUserSavesNamesEmailAndGalleryPhoto() throws Exception {
        // StandIns.signIn returns the screen reached after sign-in, which is used here as the
        // profile form.
        Activity info = StandIns.signIn("2015550104");
        String uid = SpManager.getUserId(info);
        // Granted in advance, so choosing the gallery starts the picker directly.
        shadowOf(info.getApplication()).grantPermissions(PermissionUtil.PERMISSION_EXTERNAL_STORAGE);

        // photo: tap the head, choose the gallery, the gallery hands back a picture
        info.findViewById(R.id.fl_head).findViewById(R.id.imageView).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.tv_gallery).performClick();
        // The gallery option starts an ACTION_GET_CONTENT picker, which is answered below with a
        // fake result.
        Intent gallery = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = new File(info.getCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a 640x480 JPEG at quality 90 into the app's cache, to stand in for the picked
            // picture.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Waits until the app has written its processed head image, named with the user id, under
        // temp/ beside the external cache directory.
        StandIns.waitFor(() -> new File(info.getExternalCacheDir().getParentFile(), "temp/userHead_" + uid + ".jpg").exists());

        ((EditText) info.findViewById(R.id.et_first_name)).setText("Ann");
        ((EditText) info.findViewById(R.id.et_last_name)).setText("Lee");
        ((EditText) info.findViewById(R.id.et_email)).setText("ann@example.com");
        info.findViewById(R.id.btn_continue).performClick();
        Intent next = StandIns.waitForStarted(info);

        // After the profile is saved, the next screen is create-or-join group.
        assertEquals(CreateJoinGroupActivity.class, StandIns.classOf(next));
        UserInfo onServer = StandIns.im.getUserInfo(uid);
        // The server's display name is the first and last names joined by a space.
        assertEquals("Ann Lee", onServer.displayName);
        assertEquals("ann@example.com", onServer.email);
        // The head image was uploaded, and its URL on the local server is the portrait.
        assertTrue(onServer.portrait.startsWith("http://127.0.0.1"));
        User user = DaoManager.getInstance(info).queryUser(uid);
        // The local database stores the same names, email and portrait URL as the server.
        assertEquals(Arrays.asList("Ann", "Lee", "ann@example.com", onServer.portrait),
                Arrays.asList(user.getFirstName(), user.getLastName(), user.getEmail(), user.getPortrait()));
    }

    @Test
    public void googleAndFacebookButtonsHandOverToTheirSdks() {
        Activity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        guide.findViewById(R.id.cl_google).performClick();
        ShadowActivity.IntentForResult google = shadowOf(guide).getNextStartedActivityForResult();
        // The Google button starts the Google SDK's SignInHubActivity for a result, with request
        // code 9001.
        assertEquals(9001, google.requestCode);
        assertEquals(SignInHubActivity.class.getName(), google.intent.getComponent().getClassName());

        guide.findViewById(R.id.cl_facebook).performClick();
        // The Facebook start is recorded only after the main looper runs, so the test idles before
        // reading it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult facebook = shadowOf(guide).getNextStartedActivityForResult();
        // The request code is the Facebook SDK's Login offset, not one the app chooses.
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), facebook.requestCode);
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
    }

    /** Types the number on the phone screen, continues, and opens the code screen it goes to. */
    private static AuthSmsCodeActivity codeScreen(AuthPhoneActivity phone, String digits) {
        // Waits for the country code, just as newUserSignsInByPhone does.
        StandIns.waitFor(() -> ((TextView) phone.findViewById(R.id.tv_country_code)).getText().length() > 0);
        ((EditText) phone.findViewById(R.id.et_phone_number)).setText(digits);
        phone.findViewById(R.id.btn_continue).performClick();
        return Robolectric.buildActivity(AuthSmsCodeActivity.class, StandIns.waitForStarted(phone)).setup().get();
    }

    /**
     * setContent fills all boxes at once. A complete code is enough to start verification, with no
     * button press.
     */
    private static void enterCode(AuthSmsCodeActivity code, String digits) {
        ((VerificationCodeView) code.findViewById(R.id.verification_code_view)).setContent(digits);
    }

    private static String currentPageText(ViewPager2 pager) {
        // ViewPager2's first child is its internal RecyclerView. The current page's view is looked
        // up through its layout manager, which returns null for a page not laid out.
        View page = ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(pager.getCurrentItem());
        return ((TextView) page.findViewById(R.id.textView)).getText().toString();
    }

    /** The statistics events sent from now on, as "name{params}". */
    private static List<String> recordEvents() {
        // A copy-on-write list, because events can arrive from background threads while the test
        // thread reads the list or calls removeIf on it.
        List<String> events = new CopyOnWriteArrayList<>();
        StatisticalManager.getInstance().addEventAble(new EventAble() {
            @Override
            public int getType() {
                return StatisticalManager.TYPE_FIREBASE;
            }

            @Override
            public void sendEvent(Context context, String event, Map<String, String> params) {
                // A Map's toString gives "{key=value}", so an event reads like
                // "guide_pv{page=first}". Null params leave just the name.
                events.add(event + (params == null ? "" : params.toString()));
            }
        });
        return events;
    }
}
