package com.group.organizer.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.group.organizer.R;
import com.group.organizer.StandIns;
import com.group.organizer.activity.ChatActivity;
import com.group.organizer.activity.GuidePageActivity;
import com.group.organizer.activity.HomeActivity;
import com.group.organizer.manager.AppManager;
import com.group.organizer.view.VerificationCodeView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The encrypted group chat from sign-in on: Ann and Bob take turns on one device, each with the key pair of
 * a phone of their own; Ann sends a gallery picture and a text, Bob finds the conversation in his chat list, opens it,
 * sees both decrypted and answers (the conversation is read now), and Ann's list shows the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Runs before the first test's application is created; a static block would run only after it.
     */
    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void groupChatWithTextAndPictureFromTheChatList() throws Exception {
        // Ann creates the group; Bob joins it with the invite code
        Activity createJoin = signUp("2015550701", "Ann");
        createJoin.findViewById(R.id.cl_create_group).performClick();
        Activity create = start(createJoin);
        ((EditText) create.findViewById(R.id.et_group_name)).setText("Smiths");
        create.findViewById(R.id.btn_create_group).performClick();
        Activity invite = start(create);
        TextView codeView = invite.findViewById(R.id.tv_group_code_value);
        // An invite code is 8 characters long, and Bob's loop below types exactly 8 boxes.
        StandIns.waitFor(() -> codeView.getText().length() == 8);
        // Ann's pair is kept for her later turns. Bob starts with no pair, so the app makes his
        // when he signs up.
        String[] annKeys = nextUser(invite, null);
        Activity bobCreateJoin = signUp("2015550702", "Bob");
        bobCreateJoin.findViewById(R.id.cv_join_group).performClick();
        Activity join = start(bobCreateJoin);
        VerificationCodeView boxes = join.findViewById(R.id.verification_code_view);
        // Types one character per box, in order, from the code Ann's screen shows.
        for (int i = 0; i < 8; i++) {
            ((EditText) boxes.getChildAt(i)).setText(codeView.getText().subSequence(i, i + 1));
        }
        join.findViewById(R.id.btn_join).performClick();
        // The screen started after joining is not used; it only has to exist so it can be logged
        // out from.
        StandIns.waitForStarted(join);
        // Returns Bob's freshly made pair and puts Ann's back for her turn.
        String[] bobKeys = nextUser(join, annKeys);

        // Ann: Chats tab, the group in the strip above the (empty) list, a picture from the gallery and a text
        StandIns.signIn("2015550701");
        ActivityController<HomeActivity> home = chatsTab();
        RecyclerView strip = home.get().findViewById(R.id.rv_friends);
        // The strip holds the one group, while the conversation list is still empty.
        StandIns.waitFor(() -> strip.getAdapter().getItemCount() == 1);
        assertEquals("Smiths", text(row(strip, 0), R.id.tv_friend_name));
        row(strip, 0).performClick();
        ActivityController<ChatActivity> chat = chat(home.get());
        TextView title = chat.get().findViewById(R.id.tv_title);
        StandIns.waitFor(() -> "Smiths".equals(title.getText().toString()));
        chat.get().findViewById(R.id.iv_image).performClick();
        // The picture button only starts a GET_CONTENT request; the gallery's answer is faked with
        // receiveResult.
        Intent gallery = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = new File(app.getCacheDir(), "cake.png");
        // A 40x30 image, so "picture 40x30" shows that the size survives encryption and
        // decryption.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(chat.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picture must show decrypted, neither marked sending or failed nor left as a
        // placeholder.
        StandIns.waitFor(() -> shown(chat).equals(Arrays.asList("picture 40x30")));
        // A text of spaces only adds no row: the wait below expects just the picture and the text.
        send(chat, "   ");
        send(chat, "Dinner at 7");
        // The message field is emptied after a send.
        assertEquals("", ((EditText) chat.get().findViewById(R.id.et_message)).getText().toString());
        StandIns.waitFor(() -> shown(chat).equals(Arrays.asList("picture 40x30", "Dinner at 7")));
        // Both screens end before the device changes hands.
        close(chat, home);
        // The pair returned here is Ann's, which is the same as annKeys, so it is not kept.
        nextUser(home.get(), bobKeys);

        // Bob: the conversation in his list with Ann's last message decrypted and 2 unread; he opens it, answers, and
        // goes back to the list
        StandIns.signIn("2015550702");
        ActivityController<HomeActivity> bobHome = chatsTab();
        RecyclerView list = bobHome.get().findViewById(R.id.rv_conversation);
        StandIns.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The last message is prefixed with the sender's first and last name. The unread count of
        // 2 covers the picture and the text.
        assertEquals(Arrays.asList("Smiths", "Ann Lee: Dinner at 7", "2"), texts(row(list, 0)));
        row(list, 0).performClick();
        ActivityController<ChatActivity> bobChat = chat(bobHome.get());
        StandIns.waitFor(() -> shown(bobChat).equals(Arrays.asList("picture 40x30", "Dinner at 7")));
        send(bobChat, "On my way");
        StandIns.waitFor(() -> shown(bobChat).equals(Arrays.asList("picture 40x30", "Dinner at 7", "On my way")));
        // Leaving the chat marks the conversation read.
        bobChat.get().findViewById(R.id.iv_back).performClick();
        // read: no unread count any more
        StandIns.waitFor(() -> texts(row(list, 0)).equals(Arrays.asList("Smiths", "Me: On my way")));
        close(bobChat, bobHome);
        // Bob's pair is already known as bobKeys; Ann's is restored.
        nextUser(bobHome.get(), annKeys);

        // Ann reads the answer in her list
        StandIns.signIn("2015550701");
        RecyclerView annList = chatsTab().get().findViewById(R.id.rv_conversation);
        StandIns.waitFor(() -> annList.getAdapter().getItemCount() == 1);
        // The count is 1: only Bob's answer is new to Ann.
        assertEquals(Arrays.asList("Smiths", "Bob Lee: On my way", "1"), texts(row(annList, 0)));
    }

    /** A new user signs in by phone and completes the profile (publishing the key): the create-or-join screen. */
    private Activity signUp(String phone, String firstName) {
        Activity info = StandIns.signIn(phone);
        ((EditText) info.findViewById(R.id.et_first_name)).setText(firstName);
        ((EditText) info.findViewById(R.id.et_last_name)).setText("Lee");
        info.findViewById(R.id.btn_continue).performClick();
        return start(info);
    }

    /**
     * Logs the user out and hands the device to the next one with that user's key pair (null: a phone of its own
     * without one yet); returns the pair of the user who left.
     */
    private String[] nextUser(Activity screen, String[] keys) {
        // The app keeps the RSA pair in this file under the keys "public" and "private".
        SharedPreferences sp = app.getSharedPreferences("e2ee_rsa_config", Context.MODE_PRIVATE);
        String[] left = {sp.getString("public", null), sp.getString("private", null)};
        AppManager.logout(screen);
        assertEquals(GuidePageActivity.class, StandIns.classOf(shadowOf(screen).getNextStartedActivity()));
        // With null both entries are null, and putString with null removes the key, so the app
        // sees no pair and makes a new one.
        String[] next = keys == null ? new String[2] : keys;
        // commit writes synchronously, so the next sign-in already reads the new pair.
        sp.edit().putString("public", next[0]).putString("private", next[1]).commit();
        return left;
    }

    /** Home (location access not granted) once the user's groups are loaded, on the Chats tab (tapped in the bottom bar). */
    private static ActivityController<HomeActivity> chatsTab() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // the map asks for location access, which is left unanswered
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, StandIns.waitForStarted(home.get()).getAction());
        TextView groupName = home.get().findViewById(R.id.tv_group_name);
        StandIns.waitFor(() -> "Smiths".equals(groupName.getText().toString()));
        ((ViewGroup) home.get().findViewById(R.id.bottom_nav_bar)).getChildAt(1).performClick();
        // The conversation list exists only once the Chats tab is shown.
        StandIns.waitFor(() -> home.get().findViewById(R.id.rv_conversation) != null);
        return home;
    }

    /** The screen the activity started. */
    private static Activity start(Activity from) {
        Intent next = StandIns.waitForStarted(from);
        // Builds whatever activity class the intent names, with that intent.
        return Robolectric.buildActivity(StandIns.classOf(next), next).setup().get();
    }

    /** The chat screen the home screen started. */
    private static ActivityController<ChatActivity> chat(HomeActivity home) {
        Intent intent = StandIns.waitForStarted(home);
        assertEquals(ChatActivity.class, StandIns.classOf(intent));
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private static void close(ActivityController<ChatActivity> chat, ActivityController<HomeActivity> home) {
        chat.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    private static void send(ActivityController<ChatActivity> chat, String text) {
        ((EditText) chat.get().findViewById(R.id.et_message)).setText(text);
        chat.get().findViewById(R.id.btn_send).performClick();
    }

    /**
     * The messages shown: a text, or "picture WxH" for a decrypted picture; a message of mine still sending or failed
     * is marked so.
     */
    private static List<String> shown(ActivityController<ChatActivity> chat) {
        RecyclerView rv = chat.get().findViewById(R.id.rv_message);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = row(rv, i);
            ImageView picture = row.findViewById(R.id.iv_picture);
            Drawable drawable = picture.getDrawable();
            // A visible picture without a bitmap yet counts as "placeholder", so it never matches
            // "picture WxH".
            String item = picture.getVisibility() != View.VISIBLE ? text(row, R.id.tv_content)
                    : drawable instanceof BitmapDrawable ? size(((BitmapDrawable) drawable).getBitmap()) : "placeholder";
            View loading = row.findViewById(R.id.iv_loading);
            // Only rows that have iv_loading, the user's own messages, can carry the sending or
            // failed mark.
            if (loading != null && loading.getVisibility() == View.VISIBLE) item += " (sending)";
            // iv_failed is looked up only in rows that have iv_loading.
            if (loading != null && row.findViewById(R.id.iv_failed).getVisibility() == View.VISIBLE) item += " (failed)";
            shown.add(item);
        }
        return shown;
    }

    private static String size(Bitmap bitmap) {
        return "picture " + bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** The row at position, laid out. */
    private static View row(RecyclerView rv, int position) {
        // Without measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // The position must fall within the 1920-pixel height laid out above.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A conversation row's name, last message and unread count (when shown). */
    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<>(Arrays.asList(text(row, R.id.tv_name), text(row, R.id.tv_content)));
        // The unread count is added only while visible, so a read conversation gives two texts.
        if (row.findViewById(R.id.tv_unread).getVisibility() == View.VISIBLE) texts.add(text(row, R.id.tv_unread));
        return texts;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
