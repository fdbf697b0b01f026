/*
 * Runs one test that starts GameActivity on its own, outside GameTestBase. It advances the paused
 * main looper by 3 s in 100 ms steps, then prints the main screen's class, size and timeOfDay
 * together with each direct child's position and size. It then draws the decor view once into a
 * bitmap, writes it as a PNG and tears the activity down.
 */
package com.elmero.kids;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: launches GameActivity on a landscape screen under Robolectric,
 * lets the start screen settle, prints what it shows and saves a picture of it to
 * target/start-screen.png. Run it with -Dtest=StartApp (the test suite leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The same paused choreographer and 16 ms frame delay as GameTestBase, so the start screen
        // settles in the same way.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // main_screen_id has to name a ViewGroup, because the child listing below casts it to one.
        View screen = activity.findViewById(R.id.main_screen_id);
        System.out.println("Screen: " + screen.getClass().getName() + " " + screen.getWidth() + "x" + screen.getHeight()
                + ", time of day " + GameActivity.timeOfDay);
        ViewGroup scene = (ViewGroup) screen;
        for (int i = 0; i < scene.getChildCount(); i++) {
            View child = scene.getChildAt(i);
            System.out.println("  " + child.getClass().getSimpleName() + " at " + (int) child.getX() + "," + (int) child.getY()
                    + " size " + child.getWidth() + "x" + child.getHeight());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands under the working directory; if the target folder is
        // missing, FileOutputStream throws.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        // Pause, stop and destroy run in that order, so the activity ends the way Android would
        // end it.
        controller.pause().stop().destroy();
    }
}
