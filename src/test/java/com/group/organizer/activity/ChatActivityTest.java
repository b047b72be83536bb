/*
 * Drives ChatActivity for a group chat against an ImServer that each test starts under its own
 * host, so the app's "im.server" property points at that host for the class and is set back to the
 * shared host afterwards. Each test issues tokens for A and B, publishes each user's public key in
 * the user's extra info, and creates a restricted group of both. signIn switches the device
 * between users by clearing and refilling "e2ee_rsa_config" before connecting, so the device holds
 * only the signed-in user's key pair. The list's texts are read after a forced layout, and await
 * polls the main looper for about 5 s.
 */
package com.group.organizer.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.ModifyMyInfoEntry;
import cn.wildfirechat.model.ModifyMyInfoType;
import cn.wildfirechat.remote.ChatManager;

import com.google.gson.Gson;
import com.group.organizer.R;
import com.group.organizer.StandIns;
import com.im.e2ee.E2EEChatManager;
import com.im.e2ee.bean.UserExtra;
import com.im.e2ee.util.KeyUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Pair;
import standin.im.ImServer;

/**
 * Group chat over an IM server stand-in of its own: users A and B take turns on one device, each
 * with its own RSA key pair in the app's "e2ee_rsa_config" (as on a device of its own). The chat
 * from sign-in on is chat.ChatJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * The host this class's server runs under; it differs from StandIns.IM_HOST, which
     * restoreServerProperty puts back.
     */
    private static final String HOST = "im.chat-activity-test";

    private ImServer server;
    private Application app;
    private String groupId;
    private String tokenA, tokenB;
    /**
     * Each pair is (public, private): publishKey publishes the first half, and signIn stores the
     * first under "public" and the second under "private".
     */
    private Pair<String, String> keysA, keysB;

    @BeforeClass
    public static void pointAppAtStandIn() {
        // Set before any test of the class builds an activity, so the app connects to the server
        // that setUp starts under the same host.
        System.setProperty("im.server", HOST);
    }

    @AfterClass
    public static void restoreServerProperty() {
        // Puts back the shared host, so test classes that run later in this JVM reach the server
        // StandIns started.
        System.setProperty("im.server", StandIns.IM_HOST);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server for each test, stopped in tearDown, so tokens, groups and messages don't
        // carry over from one test to the next.
        server = ImServer.start(HOST);
        tokenA = server.issueToken("A", "Ann", null);
        tokenB = server.issueToken("B", "Bob", null);
        // Both key pairs are made before anyone signs in, because the public halves must be
        // published before A sends anything.
        keysA = KeyUtil.INSTANCE.generateKey();
        keysB = KeyUtil.INSTANCE.generateKey();
        publishKey("A", keysA);
        publishKey("B", keysB);
        // Created by A with both users as members, so A's message goes to B as well.
        groupId = server.createGroup("A", null, "Family", "", GroupInfo.GroupType.Restricted, Arrays.asList("A", "B"), null);
    }

    @After
    public void tearDown() {
        // Disconnects the client first and then stops the server; the next setUp starts a new
        // server under the same host.
        E2EEChatManager.disconnect();
        server.stop();
    }

    @Test
    public void memberWhoseKeyIsGoneSeesUnreadableMessage() {
        // A signs in with her own keys, sends, and waits until the message is delivered; her
        // screen is destroyed before the device switches to B.
        signIn("A", tokenA, keysA);
        ActivityController<ChatActivity> chatA = openGroupChat();
        send(chatA, "Secret");
        awaitSent(chatA, "Secret");
        chatA.pause().stop().destroy();

        // B's app data was emptied: the key pair whose public half A used is gone.
        signIn("B", tokenB, null);
        // B's device stores no private key, so the message encrypted for B's published key can't
        // be decrypted, and the only row shown is the notice.
        ActivityController<ChatActivity> chatB = openGroupChat();
        // Equality with a one-item list checks that the notice is the only row, not just one of
        // several.
        await(() -> texts(chatB).equals(Collections.singletonList(
                "[Encrypted messages can't be read again after emptying data or changing devices]")));
        chatB.pause().stop().destroy();
    }

    private void publishKey(String userId, Pair<String, String> keys) throws ImServer.Refused {
        // The extra carries the public half of the pair, the user id and an empty third value.
        String extra = new Gson().toJson(new UserExtra(keys.getFirst(), userId, ""));
        // Written on the server directly, as if the user's own app had published the key.
        server.modifyUserInfo(userId, Collections.singletonList(new ModifyMyInfoEntry(ModifyMyInfoType.Modify_Extra, extra)));
    }

    /** Signs the device in as userId with that user's key pair (null: none stored). */
    private void signIn(String userId, String token, Pair<String, String> keys) {
        // The earlier user is disconnected before the preferences change under it; connect then
        // starts a session for userId.
        E2EEChatManager.disconnect();
        // clear() runs first, so with null keys nothing of the earlier user's pair is left behind.
        SharedPreferences.Editor editor = app.getSharedPreferences("e2ee_rsa_config", Context.MODE_PRIVATE).edit().clear();
        if (keys != null) {
            editor.putString("public", keys.getFirst()).putString("private", keys.getSecond());
        }
        // commit writes synchronously, so the keys are stored before connect runs.
        editor.commit();
        E2EEChatManager.connect(userId, token);
        // Connecting is asynchronous; the wait ends once ChatManager reports this user as signed
        // in.
        await(() -> userId.equals(ChatManager.Instance().getUserId()));
    }

    private ActivityController<ChatActivity> openGroupChat() {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.buildConversationIntent(app, Conversation.ConversationType.Group, groupId, "group"));
        // buildActivity doesn't run onCreate yet; the theme is set before setup inflates the
        // layout.
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        // Runs the work that setup posted to the main looper before the screen is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void send(ActivityController<ChatActivity> chat, String text) {
        ((EditText) chat.get().findViewById(R.id.et_message)).setText(text);
        // The text must already be in the field when the click is handled, because the send button
        // takes it from there.
        chat.get().findViewById(R.id.btn_send).performClick();
    }

    /** Waits until the list shows exactly these texts and the last one is sent (neither sending nor failed). */
    private static void awaitSent(ActivityController<ChatActivity> chat, String... expected) {
        await(() -> {
            List<String> texts = texts(chat);
            // The last row is checked only once the rows match exactly; otherwise the sent message
            // might not be the last row.
            if (!texts.equals(Arrays.asList(expected))) {
                return false;
            }
            // A row counts as sent when both its loading and failed indicators are GONE.
            View last = holder(chat, texts.size() - 1).itemView;
            return last.findViewById(R.id.iv_loading).getVisibility() == View.GONE
                    && last.findViewById(R.id.iv_failed).getVisibility() == View.GONE;
        });
    }

    private static List<String> texts(ActivityController<ChatActivity> chat) {
        RecyclerView rv = chat.get().findViewById(R.id.rv_message);
        // Measures and lays out the list at 1080×1920 so it binds view holders; without a layout,
        // findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
            // An item that isn't laid out gives null, so a comparison with the expected texts
            // keeps failing until every row fits on screen.
            texts.add(holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.tv_content)).getText().toString());
        }
        return texts;
    }

    private static RecyclerView.ViewHolder holder(ActivityController<ChatActivity> chat, int position) {
        return ((RecyclerView) chat.get().findViewById(R.id.rv_message)).findViewHolderForAdapterPosition(position);
    }

    /** Idles the main looper until the condition holds, while the IM work thread runs (at most 5 s). */
    private static void await(BooleanSupplier condition) {
        // 500 rounds with a 10 ms sleep make about 5 s, plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when no round saw the condition hold.
        fail("condition not met in time");
    }
}
