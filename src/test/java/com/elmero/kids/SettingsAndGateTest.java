/*
 * Covers the settings dialog, the two-padlock exit gate and the store button. Settings views are
 * found by type and index and clicked. The results are checked in GameActivity.gameResources and
 * in the savedata preferences, then the activity is relaunched to see them take effect. The gate
 * tests press fingers at the centres of the ParentalLockLayout's firstRect and secondRect while
 * moving the looper clock. They show that only both fingers held together long enough close the
 * gate, which either finishes the activity or opens the store page.
 */
package com.elmero.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.game.ButtonBar;

public class SettingsAndGateTest extends GameTestBase {

    private ButtonBar buttonBar() {
        // Bar children are used by position: 0 opens the exit gate, 1 opens settings, and 2, when
        // present, opens the store gate.
        return findAll(activity.findViewById(android.R.id.content), ButtonBar.class).get(0);
    }

    @Test
    public void settingsAreSavedWhenTheDialogClosesAndTakeEffectAtTheNextStart() throws Exception {
        launch(null);
        idle(200);
        SharedPreferences saved = activity.getSharedPreferences("savedata", Context.MODE_PRIVATE);
        // A first start has already written three values into savedata before any setting is
        // changed.
        assertEquals(3, saved.getAll().size());
        assertEquals(1, GameActivity.gameResources.soundEnabled);
        assertEquals("A", GameActivity.gameResources.categories.get(4).get(0));

        buttonBar().getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View panel = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        List<_AppCompatImageView> checks = findAll(panel, _AppCompatImageView.class);
        // Clicking checks 1 and 2 is what later reads back as sounds 0 and sscreenon 1.
        checks.get(1).performClick();
        checks.get(2).performClick();
        List<TextView> labels = findAll(panel, TextView.class);
        // Labels 2 and 3 are clicked in turn. Label 3 then shows the alphabet name, and category 4
        // switches at once through Cyrillic, Greek, Latin and back to Cyrillic. The expected first
        // letters look alike but are from different scripts.
        String[] names = {activity.getString(R.string.cyrillic), activity.getString(R.string.greek),
                activity.getString(R.string.latin), activity.getString(R.string.cyrillic)};
        String[] firstLetters = {"А", "Α", "A", "А"};
        for (int i = 0; i < names.length; i++) {
            labels.get(2 + i % 2).performClick();
            assertEquals(names[i], labels.get(3).getText().toString());
            assertEquals(firstLetters[i], GameActivity.gameResources.categories.get(4).get(0));
        }
        dialog.dismiss();
        idle(50);
        assertEquals(0, saved.getInt("sounds", -1));
        assertEquals(1, saved.getInt("sscreenon", -1));
        assertEquals(1, saved.getInt("letters", -1));
        // sscreenon is saved as 1, yet the keep-screen-on flag stays clear in this run; it only
        // applies from the next start.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        controller.pause().stop().destroy();
        // A relaunch inside the same test does not go through the @Before, so the static player is
        // cleared here by hand.
        GameActivity.soundPlayer = null;
        launch(null);
        awaitSoundPlayer();
        idle(200);
        assertEquals(0, GameActivity.gameResources.soundEnabled);
        assertEquals("А", GameActivity.gameResources.categories.get(4).get(0));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ((View) field(activity.findViewById(R.id.main_screen_id), "trainView")).performClick();
        // Sounds were saved as off, so clicking the train plays nothing; soundPlayed spends its
        // full second of polling before it returns false.
        assertFalse(soundPlayed(R.raw.train_comes));
    }

    @Test
    public void theExitGateFinishesOnlyWhenBothPadlocksAreHeldFor1200ms() {
        launch(null);
        idle(200);
        buttonBar().getChildAt(0).performClick();
        Dialog gate = ShadowDialog.getLatestDialog();
        ParentalLockLayout lock = gateLock(gate);

        // Both held for 1000 ms and then released, then one finger alone for 1500 ms: the time
        // both were held is not carried over, and one padlock alone does not unlock.
        holdBoth(lock);
        idle(1000);
        letGo(lock);
        fingers(lock, MotionEvent.ACTION_DOWN, lock.firstRect);
        idle(1500);
        fingers(lock, MotionEvent.ACTION_UP, lock.firstRect);
        assertTrue(gate.isShowing());

        // The first finger lets go before the second: then one finger alone doesn't unlock.
        secondFingerStays(lock, lock.firstRect.centerX(), lock.firstRect.centerY(), lock.secondRect.centerX(),
                lock.secondRect.centerY());
        // Finger 1 lifts in an ACTION_UP that carries only itself, so no finger is down before the
        // single-finger retry.
        fingers(lock, MotionEvent.ACTION_UP, new int[]{1}, lock.secondRect.centerX(), lock.secondRect.centerY());
        fingers(lock, MotionEvent.ACTION_DOWN, lock.firstRect);
        idle(1500);
        fingers(lock, MotionEvent.ACTION_UP, lock.firstRect);
        assertTrue(gate.isShowing());
        assertFalse(activity.isFinishing());

        holdBoth(lock);
        // 1250 ms is just past the 1200 ms hold, after which the gate is closed and the activity
        // is finishing.
        idle(1250);
        assertFalse(gate.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStoreInstallAddsTheStoreButtonWhoseGateOpensTheStorePage() {
        launch(null);
        idle(300);
        assertEquals(2, buttonBar().getChildCount());
        controller.pause().stop().destroy();

        // Recording the store installer for the app's own package is what adds the third button at
        // the next launch.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        launch(null);
        idle(200);
        assertEquals(3, buttonBar().getChildCount());
        unlockStoreButton();
        // getNextStartedActivity removes the intent it returns, so the next call sees only later
        // starts.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());

        // With no store app only the web page resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=" + store.getData().getQueryParameter("id"));
        // With activity checks on, only the web address built from the market link's id parameter
        // resolves. So the market intent is not started, and exactly one start, the web one, is
        // recorded.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        unlockStoreButton();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void unlockStoreButton() {
        buttonBar().getChildAt(2).performClick();
        Dialog gate = ShadowDialog.getLatestDialog();
        holdBoth(gateLock(gate));
        idle(1250);
        assertFalse(gate.isShowing());
    }

    /** The gate's padlocks are placed when its window attaches, at the next frame. */
    private ParentalLockLayout gateLock(Dialog gate) {
        idle(50);
        // get(0) throws if the gate's window holds no ParentalLockLayout.
        return findAll(gate.getWindow().getDecorView(), ParentalLockLayout.class).get(0);
    }

    private static void holdBoth(ParentalLockLayout lock) {
        fingers(lock, MotionEvent.ACTION_DOWN, lock.firstRect);
        // Both fingers are in the pointer-down event, with index 1 marked as the one that went
        // down.
        fingers(lock, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, lock.firstRect, lock.secondRect);
    }

    private static void letGo(ParentalLockLayout lock) {
        // Reverse order: finger 1 lifts first, then finger 0 ends the gesture with ACTION_UP.
        fingers(lock, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, lock.firstRect, lock.secondRect);
        fingers(lock, MotionEvent.ACTION_UP, lock.firstRect);
    }

    /** One finger on the middle of each rectangle, pointer ids 0, 1, ... */
    private static void fingers(View view, int action, Rect... at) {
        // Pointer ids follow the order of the arguments, so the first rectangle is always id 0.
        int[] ids = new int[at.length];
        float[] xy = new float[2 * at.length];
        for (int i = 0; i < at.length; i++) {
            ids[i] = i;
            xy[2 * i] = at[i].centerX();
            xy[2 * i + 1] = at[i].centerY();
        }
        fingers(view, action, ids, xy);
    }
}
