package com.group.organizer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember.GroupMemberType;
import cn.wildfirechat.remote.ChatManager;

import com.group.organizer.R;
import com.group.organizer.StandIns;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.manager.SpManager;
import com.im.e2ee.E2EEChatManager;
import com.im.e2ee.callback.CreateGroupCallback;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.im.ImServer;

/**
 * The group edit screen over the IM server stand-in: owner A renames the group and manages member
 * B; B, an administrator demoted while the screen is open, is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupEditActivityTest {

    private static final String HOST = "im.group-edit-test";

    private ImServer server;
    private Application app;
    private String tokenA, tokenB;

    @BeforeClass
    public static void pointAppAtStandIn() {
        System.setProperty("im.server", HOST);
    }

    @AfterClass
    public static void restoreServerProperty() {
        System.setProperty("im.server", StandIns.IM_HOST);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = ImServer.start(HOST);
        tokenA = server.issueToken("A", "Ann", null);
        tokenB = server.issueToken("B", "Bob", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ownerRenamesAndManagesMembers() throws Exception {
        signIn("A", tokenA);
        String[] created = new String[1];
        E2EEChatManager.createGroup("Family", "", new CreateGroupCallback() {
            @Override
            public void onSuccess(String groupId) {
                created[0] = groupId;
            }

            @Override
            public void onFail(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor(() -> created[0] != null);
        String groupId = created[0];
        server.addGroupMembers("A", groupId, Collections.singletonList("B"), null);
        // what the group tab has stored before it opens this screen: the group and A's own row
        store(groupId, "A", GroupMemberType.Owner);

        GroupEditActivity activity = Robolectric.buildActivity(GroupEditActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_members);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        EditText name = activity.findViewById(R.id.et_group_name);
        assertEquals("Family", name.getText().toString());
        rename(activity, "");
        assertEquals("Family", name.getText().toString());
        rename(activity, "Smiths");
        waitFor(() -> "Smiths".equals(server.getGroupInfo(groupId).name));

        // rows: A (owner, the user), then B
        memberAction(rv, 1, R.id.tv_as_admin);
        waitFor(() -> DaoManager.getInstance(app).queryGroupMember(groupId, "B").getType()
                == GroupMember.GroupMemberType.Manager.value());
        assertEquals(GroupMemberType.Manager, server.getGroupMember(groupId, "B").type);

        memberAction(rv, 1, R.id.tv_delete_member);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertNull(server.getGroupMember(groupId, "B"));
        assertNull(DaoManager.getInstance(app).queryGroupMember(groupId, "B"));
    }

    @Test
    public void demotedAdminRenameIsRefused() throws Exception {
        String groupId = server.createGroup("A", null, "Family", "", GroupInfo.GroupType.Restricted,
                Collections.singletonList("B"), null);
        server.setGroupManager("A", groupId, true, Collections.singletonList("B"), null);
        signIn("B", tokenB);
        store(groupId, "B", GroupMemberType.Manager);

        GroupEditActivity activity = Robolectric.buildActivity(GroupEditActivity.class).setup().get();
        server.setGroupManager("A", groupId, false, Collections.singletonList("B"), null);
        rename(activity, "Mine");
        waitFor(() -> app.getString(R.string.no_permission).equals(ShadowToast.getTextOfLatestToast()));

        EditText name = activity.findViewById(R.id.et_group_name);
        assertEquals("Family", name.getText().toString());
        assertEquals("Family", server.getGroupInfo(groupId).name);
    }

    private void signIn(String userId, String token) {
        SpManager.setUserId(app, userId);
        SpManager.setImToken(app, token);
        E2EEChatManager.connect(userId, token);
        waitFor(() -> userId.equals(ChatManager.Instance().getUserId()));
    }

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
        activity.findViewById(R.id.iv_edit_group_name).performClick();
        EditText name = activity.findViewById(R.id.et_group_name);
        name.setText(text);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the row's menu and taps the item. */
    private void memberAction(RecyclerView rv, int position, int itemId) {
        waitFor(() -> rv.getLayoutManager().findViewByPosition(position) != null);
        rv.getLayoutManager().findViewByPosition(position).findViewById(R.id.iv_menu_more).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(itemId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (the IM work thread answers meanwhile), at most 10 s. */
    private static void waitFor(BooleanSupplier condition) {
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
