/*
 * Runs the e2ee chat layer against an ImServer for two users who share one device and one group.
 * It checks decrypted delivery, message history, refused sends, empty conversation lists and group
 * actions. Each test gets fresh user ids from setUp. Every switch of user goes through signIn,
 * which disconnects, swaps the key pair held in the "e2ee_rsa_config" preferences and reconnects
 * with a token kept per user. One user's messages are read only after signIn to the other, so a
 * listener must be registered before that signIn; the shared listener is removed from both
 * registries in tearDown.
 */
package com.group.organizer.e2ee;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.ModifyMyInfoEntry;
import cn.wildfirechat.model.ModifyMyInfoType;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GeneralCallback;
import cn.wildfirechat.remote.SendMessageCallback;

import com.group.organizer.StandIns;
import com.im.e2ee.E2EEChatHelper;
import com.im.e2ee.E2EEChatManager;
import com.im.e2ee.bean.DecryptConversationInfo;
import com.im.e2ee.bean.DecryptMessage;
import com.im.e2ee.bean.GroupAction;
import com.im.e2ee.bean.UserInfoExt;
import com.im.e2ee.callback.GetConversationsCallback;
import com.im.e2ee.callback.GetEncryptMessageCallback;
import com.im.e2ee.callback.OnGroupActionListener;
import com.im.e2ee.callback.OnReceiveDecryMessageListener;
import com.im.e2ee.callback.OnUserInfoExtUpdateListener;
import com.im.e2ee.content.TextMessageBean;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.im.ImServer;

/**
 * The e2ee layer over the IM stand-in: users A and B take turns on one device, each with the RSA key pair its own
 * phone would keep in "e2ee_rsa_config" and publishes with E2EEChatManager.changeUserInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class E2EEChatTest {

    /** In a static block this would run after the first test's application had read im.server. */
    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    /**
     * The server whose users, tokens and groups the tests create and change directly, beside what
     * the chat layer does.
     */
    private final ImServer server = ImServer.get(StandIns.IM_HOST);
    /**
     * Maps each user id to its public and private key strings, read back from the preferences
     * after that user's first signIn; each later signIn writes them back so the user keeps one key
     * pair.
     */
    private final Map<String, String[]> keys = new HashMap<>();
    /**
     * One token per user, issued on that user's first signIn and reused afterwards.
     */
    private final Map<String, String> tokens = new HashMap<>();
    /**
     * Collects whatever the listeners hand over: decrypted messages, or the formatted action
     * strings in the group action test.
     */
    private final List<Object> received = new ArrayList<>();
    /**
     * Adds every message of a batch whatever hasMore says; each test registers it with
     * E2EEChatManager or E2EEChatHelper.
     */
    private final OnReceiveDecryMessageListener listener = (messages, hasMore) -> received.addAll(messages);
    private String a, b, groupId;

    @Before
    public void setUp() throws Exception {
        // Suffixing the ids with System.nanoTime gives each test users and a group that earlier
        // tests never touched.
        String id = Long.toString(System.nanoTime());
        a = "a" + id;
        b = "b" + id;
        // Signing both users in once here creates and publishes both key pairs, so either user can
        // be encrypted to before any test sends.
        signIn(a);
        signIn(b);
        // a creates the restricted group with a and b as members; the tests that send to the group
        // rely on both being in it.
        groupId = server.createGroup(a, null, "Family", "", GroupInfo.GroupType.Restricted, Arrays.asList(a, b), null);
    }

    @After
    public void tearDown() {
        // Tests register the shared listener with either E2EEChatManager or E2EEChatHelper, so it
        // is removed from both.
        E2EEChatManager.removeReceiveMessageListener(listener);
        E2EEChatHelper.removeReceiveDecryMessageListener(listener);
        // Disconnects so the next test's first signIn starts from no connection.
        E2EEChatManager.disconnect();
    }

    @Test
    public void groupLocationMessageIsReadByTheOtherMember() {
        signIn(a);
        // A JSON location string that must come back character for character after encryption and
        // decryption.
        String location = "{\"share\":true,\"name\":\"Ann\",\"lat\":51.5,\"lng\":-0.12}";
        int[] sent = {0};
        // Callback sets sent[0] to 1 on success and to -1 on failure; the wait below ends only on
        // success.
        E2EEChatManager.sendGroupMessage(groupId, location, new Callback(sent));
        StandIns.waitFor(() -> sent[0] == 1);

        // Registered before b signs in, so the message delivered on b's connection reaches
        // received.
        E2EEChatManager.addReceiveMessageListener(listener);
        signIn(b);
        StandIns.waitFor(() -> !received.isEmpty());
        // The first item received is a's message: its content must equal the plain JSON and its
        // sender must be a.
        DecryptMessage message = (DecryptMessage) received.get(0);
        assertEquals(location, message.getContent());
        assertEquals(a, message.getSender());
    }

    @Test
    public void encryptedChatGoesBothWays() {
        // A group conversation keyed by the group id from setUp, used for both sends and for the
        // history read.
        Conversation group = new Conversation(Conversation.ConversationType.Group, groupId);
        signIn(a);
        send(group, "Hello B");

        // Registered with E2EEChatHelper this time; its messages carry a bean that text can read.
        E2EEChatHelper.addReceiveDecryMessageListener(listener);
        signIn(b);
        StandIns.waitFor(() -> !received.isEmpty());
        assertEquals("Hello B", text((DecryptMessage) received.get(0)));
        // b replies while still signed in, so the history that a reads later holds one message
        // from each side.
        send(group, "Hi A");

        // a comes back with its saved key pair, which it needs to decrypt its history.
        signIn(a);
        List<String> texts = new ArrayList<>();
        // onFail adds a "failed" entry, so the wait also ends on failure and the assertion shows
        // the error code.
        E2EEChatHelper.getEncryptMessages(group, new GetEncryptMessageCallback() {
            @Override
            public void onSuccess(List<DecryptMessage> messages, boolean hasMore) {
                for (DecryptMessage m : messages) texts.add(text(m));
            }

            @Override
            public void onFail(int errorCode) {
                texts.add("failed " + errorCode);
            }
        });
        StandIns.waitFor(() -> !texts.isEmpty());
        // The expected list fixes the order as oldest first: a's message, then b's reply.
        assertEquals(Arrays.asList("Hello B", "Hi A"), texts);
    }

    @Test
    public void memberWithoutPublicKeyCannotBeWritten() throws Exception {
        // b's info carries names but no public key (e.g. set up on a client that has none)
        server.modifyUserInfo(b, Collections.singletonList(new ModifyMyInfoEntry(ModifyMyInfoType.Modify_Extra,
                "{\"firstName\":\"Bob\",\"lastName\":\"Lee\"}")));
        // a signs in after b's extra was replaced, so a's side sees b without a public key.
        signIn(a);
        // Stays 0 until onFail runs; any non-zero error code ends the wait below.
        int[] failed = {0};
        E2EEChatManager.sendMessage(b, "Hi", new SendMessageCallback() {
            @Override
            public void onSuccess(long messageUid, long timestamp) {
            }

            @Override
            public void onFail(int errorCode) {
                failed[0] = errorCode;
            }

            @Override
            public void onPrepare(long messageId, long savedTime) {
            }
        });
        StandIns.waitFor(() -> failed[0] != 0);
        // The test expects error code -500 when the recipient's info carries no public key.
        assertEquals(-500, failed[0]);

        // then a client that keeps plain text there: a hears of b without names, and b still cannot be written
        UserInfoExt[] plain = new UserInfoExt[1];
        // Keeps only the update whose raw extra is the plain string, ignoring other updates that
        // may arrive.
        OnUserInfoExtUpdateListener users = infos -> infos.forEach(info -> {
            if ("Bob Lee".equals(info.getUserInfo().extra)) plain[0] = info;
        });
        E2EEChatManager.addUserInfoUpdateListener(users);
        // try/finally removes the listener even if the wait fails, so it cannot collect updates in
        // later tests.
        try {
            server.modifyUserInfo(b, Collections.singletonList(new ModifyMyInfoEntry(ModifyMyInfoType.Modify_Extra,
                    "Bob Lee")));
            StandIns.waitFor(() -> plain[0] != null);
        } finally {
            E2EEChatManager.removeUserInfoUpdateListener(users);
        }
        // Plain text in extra yields no first name, so getFirstName is the empty string.
        assertEquals("", plain[0].getFirstName());
        int[] sent = {0};
        // Callback reports a failure as -1, the value asserted below.
        E2EEChatManager.sendMessage(b, "Hi", new Callback(sent));
        StandIns.waitFor(() -> sent[0] != 0);
        assertEquals(-1, sent[0]);
    }

    @Test
    public void userWithoutConversationsGetsAnEmptyList() {
        // A user who is in no group and has sent nothing; signIn also creates its key pair.
        signIn("c" + System.nanoTime());
        List<Object> answers = new ArrayList<>();
        // Success and failure both add to answers, so the wait ends either way, and a failure code
        // would fail the equality check.
        E2EEChatHelper.getConversations(new GetConversationsCallback() {
            @Override
            public void onSuccess(List<DecryptConversationInfo> conversations) {
                answers.add(conversations);
            }

            @Override
            public void onFailed(int code) {
                answers.add(code);
            }
        });
        StandIns.waitFor(() -> !answers.isEmpty());
        assertEquals(Collections.emptyList(), answers.get(0));
    }

    @Test
    public void quitReachesTheOtherMemberAsGroupAction() {
        // b quits while a is signed out, so a learns of it on its next sign-in.
        signIn(b);
        boolean[] quit = {false};
        E2EEChatManager.quitGroup(groupId, new GeneralCallback() {
            @Override
            public void onSuccess() {
                quit[0] = true;
            }

            @Override
            public void onFail(int errorCode) {
            }
        });
        StandIns.waitFor(() -> quit[0]);

        // Each action becomes one string made of the action, the group id and the operator,
        // separated by spaces; the assertion compares it as a whole.
        OnGroupActionListener actions = (action, group, operator, members) ->
                received.add(action + " " + group + " " + operator);
        E2EEChatManager.addGroupActionListener(actions);
        try {
            signIn(a);
            StandIns.waitFor(() -> !received.isEmpty());
        } finally {
            E2EEChatManager.removeGroupActionListener(actions);
        }
        // The operator must be b, the member who quit.
        assertEquals(GroupAction.QUIT + " " + groupId + " " + b, received.get(0));
    }

    /**
     * Signs the device in as userId with that user's own key pair; the first time, the app makes the pair and
     * publishes its public half with the user's names.
     */
    private void signIn(String userId) {
        // Disconnects before touching the preferences, so the previous user's session is gone
        // first.
        E2EEChatManager.disconnect();
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("e2ee_rsa_config", Context.MODE_PRIVATE);
        // Clearing first keeps the previous user's key pair from being picked up by this user.
        SharedPreferences.Editor editor = prefs.edit().clear();
        String[] pair = keys.get(userId);
        if (pair != null) editor.putString("public", pair[0]).putString("private", pair[1]);
        // commit writes synchronously, so the pair is in place before connect is called.
        editor.commit();
        if (!tokens.containsKey(userId)) tokens.put(userId, server.issueToken(userId, userId, null));
        E2EEChatManager.connect(userId, tokens.get(userId));
        // Waits until ChatManager reports this user as signed in before going on.
        StandIns.waitFor(() -> userId.equals(ChatManager.Instance().getUserId()));
        // No saved pair means this is the user's first sign-in.
        if (pair == null) {
            boolean[] done = {false};
            E2EEChatManager.changeUserInfo(userId, "Lee", "", "", new GeneralCallback() {
                @Override
                public void onSuccess() {
                    done[0] = true;
                }

                @Override
                public void onFail(int errorCode) {
                }
            });
            StandIns.waitFor(() -> done[0]);
            // Saves the pair the app wrote to the preferences, so later sign-ins of this user
            // restore it.
            keys.put(userId, new String[]{prefs.getString("public", null), prefs.getString("private", null)});
        }
    }

    private void send(Conversation conversation, String text) {
        TextMessageBean bean = new TextMessageBean();
        bean.setText(text);
        int[] sent = {0};
        // The third argument is passed as null; the wait ends only on success.
        E2EEChatHelper.sendEncryptMessage(conversation, bean, null, new Callback(sent));
        StandIns.waitFor(() -> sent[0] == 1);
    }

    private static String text(DecryptMessage message) {
        // Works only for messages whose bean is a TextMessageBean; any other bean makes the cast
        // throw ClassCastException.
        return ((TextMessageBean) message.getMessageBean()).getText();
    }

    /** Counts a success as 1, a failure as -1. */
    private static final class Callback implements SendMessageCallback {
        /**
         * A one-element array owned by the caller, which reads it in its wait condition; 0 means
         * no answer yet.
         */
        private final int[] result;

        Callback(int[] result) {
            this.result = result;
        }

        @Override
        public void onSuccess(long messageUid, long timestamp) {
            result[0] = 1;
        }

        @Override
        public void onFail(int errorCode) {
            result[0] = -1;
        }

        @Override
        public void onPrepare(long messageId, long savedTime) {
        }
    }
}
