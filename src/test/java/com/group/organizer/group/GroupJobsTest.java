/*
 * Drives the app's group screens through Robolectric, starting from a fresh phone sign-up. It
 * covers creating a group, the invite code with its QR code and share text, joining by scanned,
 * typed or linked code, refused codes, renewal of an expired id token, switching groups and the
 * location permission request. Each test signs up with its own phone number through signUp.
 * Screens are chained by clicking a view, taking the started intent from StandIns.waitForStarted
 * and building that activity from it. A second user on the same device comes from signUpOther,
 * which logs out and clears the e2ee key preferences first. Results are checked on the screens, in
 * SpManager and on the IM server reached as StandIns.im.
 */
package com.group.organizer.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.group.organizer.R;
import com.group.organizer.StandIns;
import com.group.organizer.activity.CreateGroupActivity;
import com.group.organizer.activity.CreateJoinGroupActivity;
import com.group.organizer.activity.GrantPermissionActivity;
import com.group.organizer.activity.GroupListActivity;
import com.group.organizer.activity.GuidePageActivity;
import com.group.organizer.activity.HomeActivity;
import com.group.organizer.activity.InviteActivity;
import com.group.organizer.activity.InviteCodeActivity;
import com.group.organizer.activity.ScanCodeActivity;
import com.group.organizer.dialog.LoadingDialog;
import com.group.organizer.manager.AppManager;
import com.group.organizer.manager.SpManager;
import com.group.organizer.view.VerificationCodeView;
import com.king.zxing.util.CodeUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

/**
 * The group jobs from a phone sign-in on, over the IM and backend stand-ins: create a group, invite (with the retry
 * after a stale id token), join by typed code or link and the refused codes, switch groups, and the location permission
 * the flow then asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /** Before the first test's application starts (a static block runs only after it). */
    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    /**
     * The application whose preferences SpManager reads and whose permissions the tests grant.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void createGroup() {
        Activity createJoin = signUp("2015550401", "Ann");
        createJoin.findViewById(R.id.cl_create_group).performClick();
        Intent next = StandIns.waitForStarted(createJoin);
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class, next).setup().get();

        ((EditText) create.findViewById(R.id.et_group_name)).setText("  ");
        // A name made only of blanks; the create button must start nothing with it.
        create.findViewById(R.id.btn_create_group).performClick();
        // The always-true condition awaits nothing in particular; what follows checks that no
        // screen was started.
        StandIns.waitFor(() -> true);
        assertNull(shadowOf(create).getNextStartedActivity());

        ((EditText) create.findViewById(R.id.et_group_name)).setText("Smiths");
        create.findViewById(R.id.btn_create_group).performClick();
        Intent invite = StandIns.waitForStarted(create);
        // On success the create screen opens the invite screen, passing the new group's id as the
        // groupId extra.
        assertEquals(InviteActivity.class, StandIns.classOf(invite));
        String groupId = invite.getStringExtra("groupId");
        // The new group becomes the current group kept by SpManager.
        assertEquals(groupId, SpManager.getGroupId(app));
        assertEquals("Smiths", StandIns.im.getGroupInfo(groupId).name);
        // The creator is a member of the new group on the server.
        assertNotNull(StandIns.im.getGroupMember(groupId, SpManager.getUserId(app)));
        assertTrue(create.isFinishing());
    }

    @Test
    public void inviteShowsCodeQrAndShares() {
        Intent created = createGroup(signUp("2015550402", "Ann"), "Smiths");
        // offline: no code can come, and the loading dialog goes
        StandIns.offline(() -> {
            // Inside the StandIns.offline block no code can be fetched, so the screen is checked
            // without one.
            InviteActivity offline = Robolectric.buildActivity(InviteActivity.class, created).setup().get();
            StandIns.waitFor(() -> true);
            // The loading dialog is the last dialog created, and it is no longer showing after the
            // failed fetch.
            assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // With no code there is no QR image.
            assertNull(((ImageView) offline.findViewById(R.id.iv_QR_code)).getDrawable());
        });
        InviteActivity invite = openInvite(created);
        String code = code(invite);
        // Eight characters drawn from capital letters and the digits 2 to 9.
        assertTrue(code.matches("[A-Z2-9]{8}"));
        // The deadline line gives year-month-day and hour:minute with zero-padded fields.
        assertTrue(text(invite, R.id.tv_deadline).matches("The code expires on \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        invite.findViewById(R.id.btn_share).performClick();
        // The share button starts a chooser, and the ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The share text is the code, a space, the enter_and_join string, a space and the link;
        // the link is therefore the last space-separated part.
        assertTrue(text, text.startsWith(code + " " + app.getString(R.string.enter_and_join) + " https://grouporganizer.page.link/"));
        // the QR code holds the same text (what a scan hands to the join screen)
        BitmapDrawable qr = (BitmapDrawable) ((ImageView) invite.findViewById(R.id.iv_QR_code)).getDrawable();
        // Decoding the QR bitmap with CodeUtils gives back the whole share text, not just the
        // code.
        assertEquals(text, CodeUtils.parseQRCode(qr.getBitmap()));
    }

    @Test
    public void joinByTypedCodeAndByLink() {
        Intent created = createGroup(signUp("2015550403", "Ann"), "Smiths");
        String groupId = created.getStringExtra("groupId");
        InviteActivity invite = openInvite(created);
        String code = code(invite);
        String shared = shareText(invite);
        // Everything after the last space of the share text, which is the link.
        String link = shared.substring(shared.lastIndexOf(' ') + 1);

        // Bob opens the scanner from the scan row (the camera shows nothing here); the scan of the QR fills the code
        InviteCodeActivity join = openJoin(signUpOther(invite, "2015550404", "Bob"));
        // Camera permission is granted first, and the scanner is then expected to stay open.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        join.findViewById(R.id.rl_scan_code).performClick();
        Intent scan = StandIns.waitForStarted(join);
        ScanCodeActivity scanner = Robolectric.buildActivity(ScanCodeActivity.class, scan).setup().get();
        StandIns.waitFor(() -> true);
        assertFalse(scanner.isFinishing());
        // Hands the join screen the whole share text as SCAN_RESULT, as the scanner returns it;
        // the join screen must take the eight-character code out of it.
        shadowOf(join).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", shared));
        assertEquals(code, codeTyped(join));
        // he types the code into the 8 boxes
        type(join, code);
        // The code was typed over the scanned one just before, so this join uses the typed boxes.
        join.findViewById(R.id.btn_join).performClick();
        Intent next = StandIns.waitForStarted(join);
        // Joining leads on to the location permission screen.
        assertEquals(GrantPermissionActivity.class, StandIns.classOf(next));
        assertNotNull(StandIns.im.getGroupMember(groupId, SpManager.getUserId(app)));
        // The joined group becomes the new user's current group.
        assertEquals(groupId, SpManager.getGroupId(app));

        // Cat opens the shared link: the code is filled in from it
        signUpOther(join, "2015550405", "Cat");
        // A third user signs up, and the returned screen is not used; the join screen is then
        // opened directly from an ACTION_VIEW intent for the shared link, as a tapped link would
        // open it.
        InviteCodeActivity linked = Robolectric.buildActivity(InviteCodeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The code is filled in from the link after the screen starts, so the test waits for it.
        StandIns.waitFor(() -> code.equals(codeTyped(linked)));
        linked.findViewById(R.id.btn_join).performClick();
        // Only the start of some screen is awaited here; the membership check below is what
        // matters.
        StandIns.waitForStarted(linked);
        assertNotNull(StandIns.im.getGroupMember(groupId, SpManager.getUserId(app)));
    }

    @Test
    public void unknownOrExpiredCodeIsRefused() {
        Intent created = createGroup(signUp("2015550406", "Ann"), "Smiths");
        String groupId = created.getStringExtra("groupId");
        InviteActivity invite = openInvite(created);
        String code = code(invite);
        // Expires the issued code on the backend, so it must be refused just like an unknown one.
        StandIns.backend.expireShareCode(code);

        InviteCodeActivity join = openJoin(signUpOther(invite, "2015550407", "Bob"));
        // First a code of valid form that the invite screen never issued, then the issued but
        // expired code; each must give the share_code_incorrect toast.
        for (String tried : new String[]{"ZZZZ2222", code}) {
            // Resetting the toasts makes each wait see the toast of this attempt, not the one left
            // from the previous attempt.
            ShadowToast.reset();
            type(join, tried);
            join.findViewById(R.id.btn_join).performClick();
            StandIns.waitFor(() -> app.getString(R.string.share_code_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        }
        // Neither attempt started a screen or added the user to the group.
        assertNull(shadowOf(join).getNextStartedActivity());
        assertNull(StandIns.im.getGroupMember(groupId, SpManager.getUserId(app)));
    }

    @Test
    public void staleIdTokenIsRefreshedAndTheCodeComes() {
        Intent created = createGroup(signUp("2015550408", "Ann"), "Smiths");
        // The id token is expired before the invite screen asks for a code.
        String stale = expireIdToken();

        InviteActivity invite = openInvite(created);
        // The code still arrives, so the request made with the expired token went through after
        // all.
        assertTrue(code(invite).matches("[A-Z2-9]{8}"));
        // The token in SpManager was replaced by a new one.
        assertNotEquals(stale, SpManager.getToken(app));
    }

    @Test
    public void switchGroup() {
        Activity createJoin = signUp("2015550409", "Ann");
        createGroup(createJoin, "Alpha");
        // Beta is created last, so it is the current group when Home opens.
        Intent beta = createGroup(createJoin, "Beta");
        // the id token has expired since: Home renews it and loads the groups all the same
        expireIdToken();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView groupName = home.findViewById(R.id.tv_group_name);
        // Home shows the current group's name only after loading it, so the test waits for the
        // text.
        StandIns.waitFor(() -> "Beta".equals(groupName.getText().toString()));

        home.findViewById(R.id.rl_group_name).performClick();
        Intent next = StandIns.waitForStarted(home);
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class, next).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // The list fills after its data arrives, and both groups must be in it.
        StandIns.waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // Measuring and laying out the RecyclerView at 1080 by 1920 makes it bind its rows;
        // without a layout, findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // Position 0 holds the group created first.
        View alpha = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Alpha", ((TextView) alpha.findViewById(R.id.tv_group_name)).getText().toString());
        alpha.performClick();

        StandIns.waitFor(() -> "Alpha".equals(groupName.getText().toString()));
        // The current group is no longer Beta.
        assertNotEquals(beta.getStringExtra("groupId"), SpManager.getGroupId(app));
        // The list screen is checked for finishing only after the main looper has been run 500 ms
        // ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(list.isFinishing());
    }

    @Test
    public void refuseThenGrantLocation() {
        Intent created = createGroup(signUp("2015550410", "Ann"), "Smiths");
        InviteActivity invite = openInvite(created);
        // Skipping the invite leads to the permission screen.
        invite.findViewById(R.id.tv_skip).performClick();
        Intent next = StandIns.waitForStarted(invite);
        GrantPermissionActivity grant = Robolectric.buildActivity(GrantPermissionActivity.class, next).setup().get();

        grant.findViewById(R.id.btn_grant).performClick();
        // The grant button asks for fine and coarse location, in that order.
        ShadowActivity.PermissionsRequest asked = shadowOf(grant).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(asked.requestedPermissions));
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Feeds the activity a denial of both permissions, as the system dialog would.
        grant.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A denial shows a dialog with a title, a message and a button leading to settings;
        // StandIns.texts lists the dialog's texts in order.
        assertEquals(Arrays.asList("Location access is off",
                "Open Settings and allow location access \"All the time\" for Group Organizer.", "Go to settings"),
                StandIns.texts(dialog.getWindow().getDecorView()));
        dialog.findViewById(R.id.tv_button).performClick();
        // The button opens the app details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(grant).getNextStartedActivity().getAction());

        // allowed while in use: all the time is still missing, so settings again
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Fine and coarse location are now granted, but background location is not.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        grant.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // A new dialog is showing, since background location is still missing.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());

        // all the time, allowed in settings
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With background location granted as well, the grant button goes straight on to Home.
        grant.findViewById(R.id.btn_grant).performClick();
        assertEquals(HomeActivity.class, StandIns.classOf(shadowOf(grant).getNextStartedActivity()));
    }

    /** Puts an expired id token in place of the user's (the backend answers TOKEN_OUT) and returns it. */
    private String expireIdToken() {
        // The claim is the user id, a colon and a time in milliseconds one second before now; for
        // a user "u1" at 1000000 ms it is "u1:999000".
        String claim = SpManager.getUserId(app) + ":" + (System.currentTimeMillis() - 1000);
        // The claim is Base64url encoded without padding and followed by ":x", which is the form
        // the backend reads as an id token.
        String stale = Base64.getUrlEncoder().withoutPadding().encodeToString(claim.getBytes(StandardCharsets.UTF_8)) + ":x";
        // SpManager now hands this token to the app's next backend call.
        SpManager.setToken(app, stale);
        return stale;
    }

    /** A new user signs in by phone and completes the profile: the create-or-join screen. */
    private Activity signUp(String phone, String firstName) {
        // StandIns.signIn returns the profile screen of a new user.
        Activity info = StandIns.signIn(phone);
        ((EditText) info.findViewById(R.id.et_first_name)).setText(firstName);
        ((EditText) info.findViewById(R.id.et_last_name)).setText("Lee");
        info.findViewById(R.id.btn_continue).performClick();
        Intent next = StandIns.waitForStarted(info);
        // A new user with no group goes on to the create-or-join screen.
        assertEquals(CreateJoinGroupActivity.class, StandIns.classOf(next));
        return Robolectric.buildActivity(CreateJoinGroupActivity.class, next).setup().get();
    }

    /** The user before logs out; another one, with a key pair of its own (another phone), signs up. */
    private Activity signUpOther(Activity screen, String phone, String firstName) {
        // Logging out from the given screen must start the guide screen.
        AppManager.logout(screen);
        assertEquals(GuidePageActivity.class, StandIns.classOf(shadowOf(screen).getNextStartedActivity()));
        // Clearing the e2ee key preferences lets the next user get a key pair of its own instead
        // of reusing the previous user's pair.
        app.getSharedPreferences("e2ee_rsa_config", Context.MODE_PRIVATE).edit().clear().commit();
        return signUp(phone, firstName);
    }

    /** Creates a group from the create-or-join screen: the intent of the invite screen. */
    private Intent createGroup(Activity createJoin, String name) {
        createJoin.findViewById(R.id.cl_create_group).performClick();
        Intent next = StandIns.waitForStarted(createJoin);
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class, next).setup().get();
        ((EditText) create.findViewById(R.id.et_group_name)).setText(name);
        create.findViewById(R.id.btn_create_group).performClick();
        // Returns without checking where the intent leads; callers use it as the invite screen's
        // intent.
        return StandIns.waitForStarted(create);
    }

    /** The invite screen once the code and its QR code are shown. */
    private static InviteActivity openInvite(Intent intent) {
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, intent).setup().get();
        // Waits until the QR image is set, so the code is on screen too.
        StandIns.waitFor(() -> ((ImageView) invite.findViewById(R.id.iv_QR_code)).getDrawable() != null);
        return invite;
    }

    private static InviteCodeActivity openJoin(Activity createJoin) {
        // cv_join_group is the join row of the create-or-join screen.
        createJoin.findViewById(R.id.cv_join_group).performClick();
        Intent next = StandIns.waitForStarted(createJoin);
        return Robolectric.buildActivity(InviteCodeActivity.class, next).setup().get();
    }

    private static String code(InviteActivity invite) {
        return text(invite, R.id.tv_group_code_value);
    }

    /** The shared text (what the QR code holds). */
    private static String shareText(InviteActivity invite) {
        invite.findViewById(R.id.btn_share).performClick();
        Intent send = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Types the code box by box. */
    private static void type(InviteCodeActivity join, String code) {
        VerificationCodeView boxes = join.findViewById(R.id.verification_code_view);
        // The join screen must have exactly 8 boxes, one per character of the code.
        assertEquals(8, boxes.getChildCount());
        // Clears any earlier code, last box first, before typing.
        for (int i = 7; i >= 0; i--) {
            ((EditText) boxes.getChildAt(i)).setText("");
        }
        // One character per box; a code shorter than 8 characters makes substring throw.
        for (int i = 0; i < 8; i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        // The join button must be enabled once all 8 boxes are filled.
        assertTrue(join.findViewById(R.id.btn_join).isEnabled());
    }

    private static String codeTyped(InviteCodeActivity join) {
        // getResult returns the code as it is held in the boxes.
        return ((VerificationCodeView) join.findViewById(R.id.verification_code_view)).getResult();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
