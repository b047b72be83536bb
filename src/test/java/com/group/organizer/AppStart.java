package com.group.organizer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.group.organizer.activity.GuidePageActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the stand-ins, launches the launcher screen with the real BaseApplication, prints
 * the texts shown and saves a screenshot to target/start.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Runs before the application starts, so the application reads the server properties set by
     * StandIns.start.
     */
    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        // A condition that is always true returns after one idle of the main looper, so work
        // posted during setup() runs before the screen is read.
        StandIns.waitFor(() -> true);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : StandIns.texts(screen)) {
            System.out.println("  " + text);
        }
        // createBitmap rejects a width or height of 0, so the decor view must already be laid out
        // by setup().
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality value is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
