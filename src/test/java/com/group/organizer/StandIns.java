package com.group.organizer;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.PhoneAuthProvider;
import com.group.organizer.activity.AuthPhoneActivity;
import com.group.organizer.activity.AuthSmsCodeActivity;
import com.group.organizer.view.VerificationCodeView;
import com.renrafen.lib.security.NET;

import com.im.e2ee.E2EEChatHelper;
import com.im.e2ee.E2EEChatManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;
import standin.im.ImServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-ins of stubs/ in this JVM (the IM server and the app backend) and points the app's settings at them,
 * before the application starts; and what the tests and the start command share.
 */
public final class StandIns {

    public static final String IM_HOST = "127.0.0.1";

    public static ImServer im;
    public static BackendServer backend;

    private StandIns() {
    }

    /** Starts them once per JVM (a static block of the test class); the pom sets im.server before any application starts. */
    public static synchronized void start() {
        // A server already registered under IM_HOST means this JVM started them before; im and
        // backend keep those instances.
        if (ImServer.get(IM_HOST) == null) {
            try {
                im = ImServer.start(IM_HOST);
                // The backend is built over the same IM server.
                backend = new BackendServer(im, NET.AppId.LOCATOR);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Set on every call, not only the first, so they hold again after a test class pointed
        // them elsewhere.
        System.setProperty("net.server", backend.url());
        System.setProperty("im.server", IM_HOST);
        // each test class is a new app process: no screen of an earlier class listens to the IM layer any more
        for (Class<?> holder : new Class<?>[]{E2EEChatManager.class, E2EEChatHelper.class}) {
            // Every static List field of both classes is emptied through reflection, including any
            // List field added there later.
            for (Field field : holder.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && List.class.isAssignableFrom(field.getType())) {
                    ((List<?>) ReflectionHelpers.getStaticField(holder, field.getName())).clear();
                }
            }
        }
    }

    /**
     * Signs a user in by phone the way a person does (number screen, then the code the Firebase Auth stand-in sent) and
     * returns the screen the app went on to; the number is the digits after the first country's dial code.
     */
    public static Activity signIn(String digits) {
        AuthPhoneActivity phone = Robolectric.buildActivity(AuthPhoneActivity.class).setup().get();
        // The dial code appears asynchronously, and the number sent is built from it, so Continue
        // must wait for it.
        waitFor(() -> ((TextView) phone.findViewById(R.id.tv_country_code)).getText().length() > 0);
        ((EditText) phone.findViewById(R.id.et_phone_number)).setText(digits);
        phone.findViewById(R.id.btn_continue).performClick();
        Intent sms = waitForStarted(phone);
        AuthSmsCodeActivity code = Robolectric.buildActivity(AuthSmsCodeActivity.class, sms).setup().get();
        // The full number from the intent is the key under which the sent code is looked up.
        String number = sms.getStringExtra(AuthPhoneActivity.PHONE_NUMBER_WITH_CODE);
        ((VerificationCodeView) code.findViewById(R.id.verification_code_view)).setContent(PhoneAuthProvider.lastCodeFor(number));
        Intent next = waitForStarted(code);
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    /** Runs the steps with the device offline, then gives the network back. */
    public static void offline(Runnable steps) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The earlier network is kept and restored in finally, even when the steps throw.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            steps.run();
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
    }

    /** Waits until the activity starts another screen, and returns its intent. */
    public static Intent waitForStarted(Activity activity) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is kept in an array; a lambda cannot
        // assign a local.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Needs an explicit intent; getComponent() is read without a null check.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds (work and network threads answer meanwhile), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, checked after the condition, so a condition met on the
        // last pass still counts. The loop polls about every 10 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts shown on screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) return;
        // Empty texts are left out; EditText is a TextView, so typed input is listed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
