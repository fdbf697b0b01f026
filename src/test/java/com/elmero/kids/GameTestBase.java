/*
 * Shared harness for the screen tests. Each test starts with Robolectric's choreographer paused at
 * a 16 ms frame delay and with no sound player, then launches GameActivity through an
 * ActivityController. Tests move the main looper's clock with idle or frames while sending
 * synthetic touches. Reflection helpers read private fields so tests can check internal state.
 * soundPlayed polls in real time because sounds are played from another thread. launch or
 * launchScreen must run before screen, bursts, frames or soundPlayed, since these read activity.
 */
package com.elmero.kids;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import app.game.SoundPlayer;
import particles.ParticleBurst;

/**
 * Launches GameActivity as Android would (GameApplication first) on a landscape screen, with
 * frames every 16 ms of the looper's clock. Each test ends paused, so the app's freeze watchdog
 * stays quiet between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Clearing the static player makes awaitSoundPlayer wait for the one this test's launch
        // creates, instead of returning at once on a player left over from an earlier test.
        GameActivity.soundPlayer = null;
    }

    @After
    public void pauseActivity() {
        // Pauses only when GameActivity.state is 2; any other state, or a test that never
        // launched, is left as it is.
        if (controller != null && GameActivity.state == 2) {
            controller.pause();
        }
    }

    protected GameActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Opens a screen as restartApp's relaunch does. */
    protected <T extends View> T launchScreen(Class<T> screen) {
        // The screen's class name goes in the restart_screen extra, and 100 ms of looper time
        // passes before the first content child is taken.
        launch(new Intent().putExtra("restart_screen", screen.getName()));
        idle(100);
        return screen.cast(screen());
    }

    /** The screen the activity shows now. */
    protected View screen() {
        // Only child 0 of the content frame counts; views added later at higher indexes are
        // ignored.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected List<ParticleBurst> bursts() {
        return findAll(activity.findViewById(android.R.id.content), ParticleBurst.class);
    }

    protected void idle(long millis) {
        // Advances the clock in slices of at most 50 ms: 120 ms runs as 50, 50 and 20, and 0 ms
        // runs nothing.
        for (long step = 0; step < millis; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - step)));
        }
    }

    /**
     * Robolectric's frames lay out but do not draw (no surface): each 50 ms step draws the window
     * as a frame would, at the looper's time, so view animations and animated vectors run.
     */
    protected void frames(long millis) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view as it is laid out now, so a zero width or height
        // here makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        Object attachInfo = field(root, "mAttachInfo");
        // View.draw takes its animation time from the attach info's mDrawingTime, so each step
        // sets it to the looper clock before drawing.
        Field drawingTime = attachInfo.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        // Only whole 50 ms steps are taken: 1300 ms draws 26 times, while 130 ms draws 3 times and
        // moves the clock 150 ms.
        for (long step = 0; step < millis; step += 50) {
            idle(50);
            drawingTime.setLong(attachInfo, SystemClock.uptimeMillis());
            root.draw(canvas);
        }
    }

    /** A touch as a finger gives it, in the view's own coordinates. */
    protected static boolean touch(View view, int action, float x, float y) {
        // Down time, event time and metaState are all 0, so a handler that compares event times
        // sees no time pass between down and up.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean handled = view.dispatchTouchEvent(event);
        // The event came from the obtain pool and goes back to it here, so a view must not keep it
        // after dispatch.
        event.recycle();
        return handled;
    }

    /** One event of several fingers: pointer ids[i] at (xy[2i], xy[2i+1]) of the view's own coordinates. */
    protected static void fingers(View view, int action, int[] ids, float... xy) {
        // xy must hold two values per id; a shorter array throws ArrayIndexOutOfBoundsException in
        // the loop.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the coordinates come metaState 0, buttonState 0, precision 1 and 1, deviceId 0,
        // edgeFlags 0, the touchscreen source and flags 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Finger id 0 goes down at (ax, ay), finger id 1 at (bx, by), then finger 0 lets go first. */
    protected static void secondFingerStays(View view, float ax, float ay, float bx, float by) {
        fingers(view, MotionEvent.ACTION_DOWN, new int[]{0}, ax, ay);
        // The pointer-down event carries both fingers and marks index 1 as the new one. The
        // pointer-up marks index 0, so finger id 1 stays down as the only finger, and no final
        // ACTION_UP is sent.
        fingers(view, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), new int[]{0, 1}, ax, ay, bx, by);
        fingers(view, pointer(MotionEvent.ACTION_POINTER_UP, 0), new int[]{0, 1}, ax, ay, bx, by);
    }

    /** ACTION_POINTER_DOWN or ACTION_POINTER_UP of the finger at index. */
    protected static int pointer(int action, int index) {
        // Puts the index into the action's pointer-index bits: pointer(ACTION_POINTER_DOWN, 1) is
        // 5 | 1 << 8, which is 0x105.
        return action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    protected static void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger down and up at (x, y) of the view's own coordinates. */
    protected static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Depth first, with each parent before its children, and the root itself included when it
     * matches; index 0 is the first match in child order.
     */
    protected static <T> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws Exception {
        // Walks from the runtime class up through its superclasses, so a private field declared by
        // a parent is found and the nearest declaration wins. The last NoSuchFieldException is
        // rethrown once the superclass is null. The cast to T is unchecked, so a wrong type fails
        // only where the caller uses the value.
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** The SoundPlayer is made on a thread of its own at start; sounds need it. */
    protected static void awaitSoundPlayer() throws InterruptedException {
        // Polls up to 200 times at 10 ms, about 2 s of real time, and returns either way; a player
        // that is still missing shows up later as soundPlayed returning false.
        for (int i = 0; i < 200 && GameActivity.soundPlayer == null; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Waits up to 1 s of real time for the worker thread to play the raw sound through the
     * activity's SoundPlayer. The shadow's list of plays isn't guarded: a look that meets the
     * worker adding a play is tried again.
     */
    protected boolean soundPlayed(int rawId) throws Exception {
        // 50 tries at 20 ms give the 1 s limit. The player and its soundPool field are read again
        // on every try, since the player may only appear partway through.
        for (int i = 0; i < 50; i++) {
            SoundPlayer player = GameActivity.soundPlayer;
            SoundPool pool = player == null ? null : field(player, "soundPool");
            try {
                if (pool != null && shadowOf(pool).wasResourcePlayed(rawId)) {
                    return true;
                }
            } catch (ConcurrentModificationException e) {
                // read again below
            }
            Thread.sleep(20);
        }
        return false;
    }
}
