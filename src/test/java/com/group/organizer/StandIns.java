package com.group.organizer;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrafen.lib.security.NET;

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

    /** Call before the application is created (a static block of the test class). */
    public static synchronized void start() {
        if (ImServer.get(IM_HOST) == null) {
            try {
                im = ImServer.start(IM_HOST);
                backend = new BackendServer(im, NET.AppId.LOCATOR);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("net.server", backend.url());
        System.setProperty("im.server", IM_HOST);
    }

    /** Idles the main looper until the condition holds (work and network threads answer meanwhile), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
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
        if (!view.isShown()) return;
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
