/*
 * Tests of the xylophone screen: keys sound under several fingers and throw particle bursts that
 * animate and remove themselves, the puppy barks, and a chosen song either lights the child's way
 * key by key or plays itself. open must run first, because it fills screen and keys for every
 * helper. chooseSong reaches the song dialog by touching a drawn item, not a view.
 */
package com.elmero.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.game.DrawableItem;
import particles.ParticleBurst;

public class XylophoneTest extends GameTestBase {

    private BabyXylophoneView screen;
    private List<View> keys;

    private void open() throws Exception {
        screen = launchScreen(BabyXylophoneView.class);
        awaitSoundPlayer();
        keys = field(screen, "keyViews");
        frames(50);
    }

    private static float cx(View v) {
        return v.getX() + v.getWidth() / 2f;
    }

    /** Just below the key's top edge, where the song buttons must not reach. */
    private static float nearTop(View v) {
        return v.getY() + 3;
    }

    private void tapKey(View key) {
        // cx and nearTop are in the key's parent's coordinates, which match the screen's only when
        // the keys are its direct children.
        tap(screen, cx(key), nearTop(key));
    }

    /** A second finger comes down while the first still holds its key. */
    private void secondFinger(float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] at = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
        }
        // ACTION_POINTER_DOWN is 5 and the index shift is 8, so the action is 0x105: pointer index
        // 1, the new finger with id 1, goes down while pointer 0 stays where the first finger is.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        screen.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the song button (note or play) drawn at the top and picks the second song. */
    private void chooseSong(String button) throws Exception {
        DrawableItem item = field(screen, button);
        // The buttons are DrawableItems painted by the screen, not views, so they are hit by
        // touching the centre of their bounds.
        touch(screen, MotionEvent.ACTION_DOWN, item.x + item.width / 2f, item.y + item.height / 2f);
        frames(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        ListView list = findAll(dialog.getWindow().getDecorView(), ListView.class).get(0);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Up and Down", findAll(row, TextView.class).get(0).getText().toString());
        list.performItemClick(row, 1, 1);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void keysSoundTheirNotesWithSeveralFingersAndThePuppyBarks() throws Exception {
        open();
        assertEquals(8, keys.size());
        View first = keys.get(0), fifth = keys.get(4);
        touch(screen, MotionEvent.ACTION_DOWN, cx(first), nearTop(first));
        // Pointer 0 repeats the first touch's point, so both keys are held at once, and each must
        // sound and burst.
        secondFinger(cx(first), nearTop(first), cx(fifth), nearTop(fifth));
        assertTrue(soundPlayed(R.raw.x1));
        assertTrue(soundPlayed(R.raw.x5));
        assertEquals(2, bursts().size());

        View puppy = null;
        for (View v : findAll(screen, View.class)) {
            if (v.getClass().getSimpleName().equals("PuppyView")) {
                puppy = v;
            }
        }
        Object idle = ((ImageView) puppy).getDrawable();
        tap(puppy);
        frames(100);
        // This is an identity comparison: the tap must put a different drawable object on the
        // puppy.
        assertTrue(((ImageView) puppy).getDrawable() != idle);
        assertTrue(soundPlayed(R.raw.dog_bark1));
    }

    @Test
    public void noteParticlesMoveGrowFadeAndGoAway() throws Exception {
        open();
        tapKey(keys.get(2));
        ParticleBurst burst = bursts().get(0);
        assertEquals(7, burst.particles.size());
        ParticleBurst.Particle p = burst.particles.get(0);
        float x0 = p.x, y0 = p.y, rotation0 = p.rotation, scale0 = p.scale;
        idle(250);
        assertTrue(p.x != x0 || p.y != y0);
        assertTrue(p.rotation > rotation0);
        assertTrue(p.scale > scale0);
        assertTrue(p.alpha < 255 && p.alpha > 120);
        idle(300);
        // At 550 ms in all, every particle is gone from the list and the burst view has left its
        // parent.
        assertEquals(0, burst.particles.size());
        assertNull(burst.getParent());
    }

    @Test
    public void guidedSongLightsOnlyTheNextKeyAndCelebratesAtTheEnd() throws Exception {
        open();
        chooseSong("noteButton");
        // Up and Down: keys 1..8, a pause, then 8..1.
        int[] song = {1, 2, 3, 4, 5, 6, 7, 8, 8, 7, 6, 5, 4, 3, 2, 1};
        for (int i = 0; i < song.length; i++) {
            for (int k = 0; k < 8; k++) {
                // Only the next key in the song is at full alpha; every other key is dimmed to
                // 0.4, within 0.01.
                assertEquals("step " + i + " key " + (k + 1), k == song[i] - 1 ? 1f : 0.4f, keys.get(k).getAlpha(), 0.01f);
            }
            assertNotNull(field(keys.get(song[i] - 1), "overlay"));
            if (i == 0) {
                // A dimmed key plays no note and does not move the song on.
                tapKey(keys.get(5));
                idle(150);
                assertTrue(bursts().isEmpty());
                assertEquals(1f, keys.get(0).getAlpha(), 0.01f);
            }
            tapKey(keys.get(song[i] - 1));
            // Step 7 plays key 8, the end of the upward run, so it waits 1150 frames instead of
            // 150 to cover the pause before the song turns down.
            frames(i == 7 ? 1150 : 150);
        }
        assertTrue(soundPlayed(R.raw.x8));
        // After the last key, 500 more frames let the celebration add its confetti view and play
        // the win sound.
        frames(500);
        assertNotNull(screen.findViewById(R.id.konfeti_id));
        assertTrue(soundPlayed(R.raw.win));
    }

    @Test
    public void playButtonPlaysTheSongByItself() throws Exception {
        open();
        chooseSong("playButton");
        // No key is tapped, so the first three notes can only come from the song playing itself.
        frames(1300);
        assertTrue(soundPlayed(R.raw.x1));
        assertTrue(soundPlayed(R.raw.x2));
        assertTrue(soundPlayed(R.raw.x3));
    }
}
