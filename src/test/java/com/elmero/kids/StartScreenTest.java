/*
 * Robolectric tests of the game's launching activity and its train start screen: the sky and
 * sounds chosen by the hour, restarts into a named screen, clouds and smoke cleared on pause and
 * rebuilt on resume, chaining of the uncaught-error handler, and the low-memory and touch hooks.
 * atHour shifts the JVM-wide default time zone before a launch, and restoreTimeZone puts it back
 * after each test.
 */
package com.elmero.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class StartScreenTest extends GameTestBase {
    /**
     * Read when the test instance is built, before any atHour call, so it holds the zone the run
     * started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Test
    public void startShowsTheTrainSceneWithTheSkyOfTheHour() throws Exception {
        // Hour 13 must give timeOfDay 1 and a laugh from the sun; hour 22 below gives 3 and a
        // yawn.
        atHour(13);
        launch(null);
        awaitSoundPlayer();
        idle(3000);
        TrainSceneView scene = (TrainSceneView) screen();
        assertEquals(R.id.main_screen_id, scene.getId());
        assertEquals(6, ((ArrayList<?>) field(scene, "wagons")).size());
        assertEquals(480, GameActivity.gameResources.screenHeight);
        assertEquals(1, GameActivity.timeOfDay);
        ((View) field(scene, "sunView")).performClick();
        assertTrue(soundPlayed(R.raw.kid_laugh));
        ((View) field(scene, "trainView")).performClick();
        assertTrue(soundPlayed(R.raw.train_comes));
        controller.pause().stop().destroy();

        atHour(22);
        launch(null);
        awaitSoundPlayer();
        idle(300);
        assertEquals(3, GameActivity.timeOfDay);
        ((View) field(screen(), "sunView")).performClick();
        assertTrue(soundPlayed(R.raw.yawn));
    }

    // GameActivity reads the hour of the default time zone: a zone is chosen in which it is now
    // that hour.
    private static void atHour(int hour) {
        // The double modulo brings the difference from the current UTC hour into 0..23, since
        // Java's % keeps the sign, and the ternary below maps it into -11..12 for the zone ID: at
        // UTC 20 and hour 13, (-7 % 24 + 24) % 24 = 17, and 17 - 24 gives "GMT-7".
        int offset = ((hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void aRestartOpensTheNamedScreenAndABadNameTheStartScreen() {
        launch(new Intent().putExtra("restart_screen", FireworksView.class.getName()));
        assertTrue(screen() instanceof FireworksView);
        controller.pause().stop().destroy();

        launch(new Intent().putExtra("restart_screen", "com.elmero.kids.NoSuchScreen"));
        assertTrue(screen() instanceof TrainSceneView);
    }

    @Test
    public void pauseClearsTheSceneAndResumeRebuildsIt() throws Exception {
        launch(null);
        idle(3500);
        TrainSceneView scene = (TrainSceneView) screen();
        assertTrue(transientChildren(scene) > 0);

        controller.pause();
        assertEquals(0, transientChildren(scene));
        // Back while paused is reported as handled, and the isFinishing check after resume shows
        // it did not end the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        controller.resume();
        idle(1500);
        assertTrue(transientChildren(scene) > 0);
        assertFalse(activity.isFinishing());

        // A wagon opens its game: the scene left behind puffs no more smoke.
        tap((View) ((ArrayList<?>) field(scene, "wagons")).get(0));
        idle(100);
        assertTrue(screen() instanceof ElmeRoView);
        idle(1600);
        assertEquals(0, transientChildren(scene));
    }

    @Test
    public void anUncaughtErrorGoesOnToTheHandlerThatWasThereBefore() throws Exception {
        List<Throwable> caught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Set before launch so the activity finds it as the handler already in place; the finally
        // block restores the process-wide one for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> caught.add(error));
        try {
            launch(null);
            RuntimeException error = new IllegalStateException("worker failed");
            Thread worker = new Thread(() -> {
                throw error;
            });
            worker.start();
            // The uncaught handler runs on the worker before that thread dies, so after join the
            // list already holds the error.
            worker.join();
            assertTrue(caught.contains(error));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void lowMemoryClearsTheCachesAndATouchHidesTheSystemBars() {
        launch(null);
        idle(200);
        assertFalse(GameActivity.gameResources.drawableCache.isEmpty());
        activity.getApplication().onLowMemory();
        assertTrue(GameActivity.gameResources.drawableCache.isEmpty());

        View decor = activity.getWindow().getDecorView();
        // All flags are cleared first, so a fullscreen bit seen after the touch can only come from
        // the touch handling.
        decor.setSystemUiVisibility(0);
        touch(screen(), MotionEvent.ACTION_DOWN, 10, 10);
        idle(50);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    // Clouds and smoke puffs carry tag 2.
    private static int transientChildren(ViewGroup scene) {
        // Only direct children are counted; calling equals on the boxed 2 means a null or
        // non-Integer tag counts as nothing, so tags null, 2, "a", 2 give 2.
        int count = 0;
        for (int i = 0; i < scene.getChildCount(); i++) {
            if (Integer.valueOf(2).equals(scene.getChildAt(i).getTag())) {
                count++;
            }
        }
        return count;
    }
}
