/*
 * Tests GroupEditActivity and the home screen's Group tab against the shared servers that
 * StandIns.start launches before the class runs. ownerRenamesAndManagesMembers signs up two users
 * through the phone screens, renames the group on the server, and checks that B's Group tab
 * follows. Then A signs back in and renames, promotes and removes B from the edit screen, checking
 * both the server and the local DAO. The other two tests connect directly and seed SpManager and
 * the DAO with store, so the screen opens on a known group and member list. Every wait goes
 * through waitFor: the main looper is idled every 10 ms, for up to 10 s.
 */
package com.group.organizer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember.GroupMemberType;
import cn.wildfirechat.model.ModifyMyInfoEntry;
import cn.wildfirechat.model.ModifyMyInfoType;
import cn.wildfirechat.model.ModifyGroupInfoType;
import cn.wildfirechat.remote.ChatManager;

import com.group.organizer.R;
import com.group.organizer.StandIns;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.manager.AppManager;
import com.group.organizer.manager.SpManager;
import com.im.e2ee.E2EEChatManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.im.ImServer;

/**
 * The group edit screen over the IM and backend stand-ins: owner A renames the group and manages member B, and the
 * Group tab of each member's home screen follows a rename; B, an administrator demoted while the screen is open, is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupEditActivityTest {

    private final ImServer server = StandIns.im;
    private Application app;
    private String tokenB;

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server.issueToken("A", "Ann", null); // the owner in demotedAdminRenameIsRefused
        // tokenB is used when demotedAdminRenameIsRefused signs B in directly; the other tests
        // sign B up through the phone screens.
        tokenB = server.issueToken("B", "Bob", null);
    }

    @Test
    public void ownerRenamesAndManagesMembers() throws Exception {
        // The ids come from the sign-up flow, not from fixed strings; A is the group's owner and B
        // its only listed member.
        String a = signUp("2015550801", "Ann");
        String b = signUp("2015550802", "Bob");
        String groupId = server.createGroup(a, null, "Family", "", GroupInfo.GroupType.Restricted,
                Collections.singletonList(b), null);
        // B has the home screen open while the group is renamed on A's phone: his Group tab follows
        ActivityController<HomeActivity> homeB = Robolectric.buildActivity(HomeActivity.class).setup();
        // This wait first makes sure the tab shows the old name, so the next wait shows that the
        // tab followed the rename.
        waitFor(() -> "Family".equals(groupTabName(homeB.get())));
        // The rename is made on the server as A, without A's app; B's open screen only learns of
        // it through the IM connection.
        server.modifyGroupInfo(a, groupId, ModifyGroupInfoType.Modify_Group_Name, "Lees", null);
        waitFor(() -> "Lees".equals(groupTabName(homeB.get())));
        // B's screen is destroyed before A takes over the device.
        homeB.pause().stop().destroy();

        // A's phone: her home screen, then the edit screen from it
        logOut();
        // The screen that signIn returns isn't used; the home screen is built separately so its
        // Group tab can be read.
        StandIns.signIn("2015550801");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> "Lees".equals(groupTabName(home)));
        GroupEditActivity activity = Robolectric.buildActivity(GroupEditActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_members);
        // Two rows: A and B.
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        EditText name = activity.findViewById(R.id.et_group_name);
        assertEquals("Lees", name.getText().toString());
        // Confirming an empty name leaves the field at "Lees".
        rename(activity, "");
        assertEquals("Lees", name.getText().toString());
        rename(activity, "Smiths");
        // The server shows the new name first; then A's own Group tab follows.
        waitFor(() -> "Smiths".equals(server.getGroupInfo(groupId).name));
        waitFor(() -> "Smiths".equals(groupTabName(home)));

        // rows: A (owner, the user), then B
        memberAction(rv, 1, R.id.tv_as_admin);
        // The local row's type is an int, so it is compared with the Manager value that
        // GroupMember defines.
        waitFor(() -> DaoManager.getInstance(app).queryGroupMember(groupId, b).getType()
                == GroupMember.GroupMemberType.Manager.value());
        // The promotion reached the server as well, not only the local DAO.
        assertEquals(GroupMemberType.Manager, server.getGroupMember(groupId, b).type);

        // Removing B leaves a single row, and the server and the local DAO both no longer have a
        // member record for B.
        memberAction(rv, 1, R.id.tv_delete_member);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertNull(server.getGroupMember(groupId, b));
        assertNull(DaoManager.getInstance(app).queryGroupMember(groupId, b));
    }

    @Test
    public void demotedAdminRenameIsRefused() throws Exception {
        // The group belongs to A, while the device is signed in as B, the group's only listed
        // member.
        String groupId = server.createGroup("A", null, "Family", "", GroupInfo.GroupType.Restricted,
                Collections.singletonList("B"), null);
        // B is promoted before the screen opens, so the edit screen opens with admin rights.
        server.setGroupManager("A", groupId, true, Collections.singletonList("B"), null);
        signIn("B", tokenB);
        // The local data says Manager; demoting B on the server afterwards leaves the screen and
        // the DAO believing B may rename.
        store(groupId, "B", GroupMemberType.Manager);

        GroupEditActivity activity = Robolectric.buildActivity(GroupEditActivity.class).setup().get();
        // Demoted only after the screen is open, so it is the server that refuses the rename, not
        // the screen's check.
        server.setGroupManager("A", groupId, false, Collections.singletonList("B"), null);
        rename(activity, "Mine");
        // The refusal shows up as the no_permission toast.
        waitFor(() -> app.getString(R.string.no_permission).equals(ShadowToast.getTextOfLatestToast()));

        EditText name = activity.findViewById(R.id.et_group_name);
        // The field goes back to the old name, and the server keeps it too.
        assertEquals("Family", name.getText().toString());
        assertEquals("Family", server.getGroupInfo(groupId).name);
    }

    /** The rows that members' share messages leave (no name yet) list; a photo gone from the server shows the error image. */
    @Test
    public void unnamedMembersListAndAGonePhotoShowsTheErrorImage() throws Exception {
        // C and D exist on the server with names; the app learns those names only from the server.
        server.issueToken("C", "Cy", null);
        server.issueToken("D", "Di", null);
        // Stores one byte of media and appends "-gone", so the portrait names media the server
        // doesn't have.
        String gone = server.storeMedia(1, new byte[]{1}) + "-gone";
        server.modifyUserInfo("C", Collections.singletonList(new ModifyMyInfoEntry(ModifyMyInfoType.Modify_Portrait, gone)));
        String groupId = server.createGroup("A", null, "Family", "", GroupInfo.GroupType.Restricted,
                Arrays.asList("C", "D"), null);
        // A gets a token with no name given; only this token is used for the connection.
        signIn("A", server.issueToken("A", null, null));
        // A is stored as owner; C and D get rows with only group and user ids, so their names must
        // be fetched.
        store(groupId, "A", GroupMemberType.Owner);
        for (String userId : Arrays.asList("C", "D")) {
            GroupMember member = new GroupMember();
            member.setGroupId(groupId);
            member.setUserId(userId);
            DaoManager.getInstance(app).insertGroupMember(member);
        }

        GroupEditActivity activity = Robolectric.buildActivity(GroupEditActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_members);
        // Three rows: A, C and D. The wait lasts until C's row shows "Cy", which comes from the
        // server because the DAO row has no name.
        waitFor(() -> rv.getChildCount() == 3
                && "Cy".equals(((TextView) rv.getChildAt(1).findViewById(R.id.tv_user_name)).getText().toString()));
        ImageView photo = rv.getChildAt(1).findViewById(R.id.iv_user_head);
        // The error image shows once loading the missing portrait fails; it is recognised by the
        // resource the drawable was created from.
        waitFor(() -> photo.getDrawable() != null
                && shadowOf(photo.getDrawable()).getCreatedFromResId() == R.mipmap.icon_group_head_default);
    }

    /** A new user (another phone: the one before logs out) signs up by phone with a name; returns the user id. */
    private String signUp(String phone, String firstName) {
        // The previous user logs out first, so this sign-up starts on a signed-out device.
        logOut();
        // The screen reached after the code is the name form, which has the first and last name
        // fields.
        Activity info = StandIns.signIn(phone);
        ((EditText) info.findViewById(R.id.et_first_name)).setText(firstName);
        ((EditText) info.findViewById(R.id.et_last_name)).setText("Lee");
        info.findViewById(R.id.btn_continue).performClick();
        // Waits until the form starts the next screen, meaning the sign-up finished; then the id
        // the app stored is read back.
        StandIns.waitForStarted(info);
        return SpManager.getUserId(app);
    }

    /** The user logs out; the next one signs in on the same device, with keys of its own. */
    private void logOut() {
        AppManager.logout(app);
        // Clearing the key pair makes the next user on this device get keys of its own.
        app.getSharedPreferences("e2ee_rsa_config", Context.MODE_PRIVATE).edit().clear().commit();
        // Throws away the started-activity intents recorded so far, so a later wait for a started
        // screen only sees new ones.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    /** The group name on the home screen's Group tab. */
    private static String groupTabName(HomeActivity home) {
        // Position 2 is the Group tab; idling lets the fragment's views update before the name is
        // read.
        home.mBottomNavBar.setCurrentPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) home.mGroupFragment.getView().findViewById(R.id.tv_group_name)).getText().toString();
    }

    private void signIn(String userId, String token) {
        // The id and token are stored as the app would store them after sign-in; then the
        // connection is made and confirmed.
        SpManager.setUserId(app, userId);
        SpManager.setImToken(app, token);
        E2EEChatManager.connect(userId, token);
        waitFor(() -> userId.equals(ChatManager.Instance().getUserId()));
    }

    /**
     * Points SpManager at the group the edit screen opens, and adds the group and the user's
     * membership to the DAO with the given role.
     */
    private void store(String groupId, String userId, GroupMemberType type) {
        SpManager.setGroupId(app, groupId);
        Groupp group = new Groupp();
        group.setUserId(userId);
        group.setTarget(groupId);
        group.setName("Family");
        DaoManager.getInstance(app).insertGroupList(userId, Collections.singletonList(group));
        GroupMember member = new GroupMember();
        member.setGroupId(groupId);
        member.setUserId(userId);
        member.setUserName(userId);
        member.setType(type.value());
        DaoManager.getInstance(app).insertGroupMember(member);
    }

    /** Edit mode by the pencil, then the text, then the keyboard's Done. */
    private void rename(GroupEditActivity activity, String text) {
        // The pencil must switch on edit mode before the text is set; the Done action then submits
        // it, and idling runs the work that follows.
        activity.findViewById(R.id.iv_edit_group_name).performClick();
        EditText name = activity.findViewById(R.id.et_group_name);
        name.setText(text);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the row's menu and taps the item. */
    private void memberAction(RecyclerView rv, int position, int itemId) {
        // Position 1 is the second row; the wait lasts until the layout has created its view.
        waitFor(() -> rv.getLayoutManager().findViewByPosition(position) != null);
        rv.getLayoutManager().findViewByPosition(position).findViewById(R.id.iv_menu_more).performClick();
        // The latest popup is the row menu that the click just opened.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(itemId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (the IM work thread answers meanwhile), at most 10 s. */
    private static void waitFor(BooleanSupplier condition) {
        // The condition is checked before the deadline in every round, so a condition met in the
        // last round still passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
