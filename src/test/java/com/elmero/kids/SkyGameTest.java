/*
 * Plays the sky screen in each of its three modes. open launches it, waits for the sound player
 * and taps the mode's preview in the chooser dialog's grid. Each test then drags tiles by touches
 * on the screen to targets read from private fields. A solved round ends in
 * assertCelebratesAndDeals, which expects a particle burst and the right sound, then confetti with
 * the win sound, then the confetti removed and a new deal of tiles.
 */
package com.elmero.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.game.DrawableItem;
import app.game.ResultView;

public class SkyGameTest extends GameTestBase {
    private SkyGameView sky;

    /** Opens the sky screen and taps the mode's preview in the chooser. */
    private void open(int mode) throws Exception {
        sky = launchScreen(SkyGameView.class);
        awaitSoundPlayer();
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = findAll(dialog.getWindow().getDecorView(), GridView.class).get(0);
        assertEquals(3, findAll(grid, ResultView.class).size());
        // Grid children are in mode order, and the tap goes to the grid at the cell's centre in
        // the grid's own coordinates.
        View cell = grid.getChildAt(mode);
        tap(grid, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
        idle(300);
        assertFalse(dialog.isShowing());
        assertEquals(mode, (int) (Integer) field(sky, "mode"));
    }

    private ArrayList<View> tiles() throws Exception {
        return field(sky, "tiles");
    }

    private View tile(int slot) throws Exception {
        for (View tile : tiles()) {
            // Tiles are matched by their private slot value; null comes back when no tile holds
            // it.
            if ((int) (Integer) field(tile, "slot") == slot) {
                return tile;
            }
        }
        return null;
    }

    /** Presses the tile at its middle and drags it to (x, y); lets go there when release is set. */
    private void drag(View tile, float x, float y, boolean release) {
        // The press lands on the tile's centre in screen coordinates; without release the tile
        // stays held at (x, y).
        touch(sky, MotionEvent.ACTION_DOWN, tile.getX() + tile.getWidth() / 2f, tile.getY() + tile.getHeight() / 2f);
        touch(sky, MotionEvent.ACTION_MOVE, x, y);
        if (release) {
            touch(sky, MotionEvent.ACTION_UP, x, y);
        }
    }

    private void assertCelebratesAndDeals(int tilesDealt) throws Exception {
        assertFalse(bursts().isEmpty());
        assertTrue(soundPlayed(R.raw.right));
        // After 1600 ms the confetti view is present, and 3100 ms later it is gone and the new
        // tiles are dealt.
        idle(1600);
        assertNotNull(sky.findViewById(R.id.konfeti_id));
        assertTrue(soundPlayed(R.raw.win));
        idle(3100);
        assertNull(sky.findViewById(R.id.konfeti_id));
        assertEquals(tilesDealt, tiles().size());
    }

    @Test
    public void numbersWrongCloudGoesBackAndTheMissingNumberSolves() throws Exception {
        open(0);
        int[] slots = field(sky, "slots");
        int blank = field(sky, "selectedSlot");
        // A copy, so the target point stays fixed even if the cloud's own bounds change later.
        Rect target = new Rect(((DrawableItem[]) field(sky, "slotClouds"))[blank].getBoundsRect());
        View right = tile(slots[blank]);
        // Whichever of the first two tiles is not the right one.
        View wrong = tiles().get(tiles().indexOf(right) == 0 ? 1 : 0);

        drag(wrong, target.centerX(), target.centerY(), true);
        assertTrue(soundPlayed(R.raw.wrong));
        assertEquals(3, tiles().size());
        assertFalse((Boolean) field(sky, "hintHidden"));
        idle(300);

        // Two fingers take a cloud each and the first lets go first: both clouds are free again.
        View third = tiles().get(3 - tiles().indexOf(right) - tiles().indexOf(wrong));
        float ax = wrong.getX() + wrong.getWidth() / 2f, ay = wrong.getY() + wrong.getHeight() / 2f;
        float bx = third.getX() + third.getWidth() / 2f, by = third.getY() + third.getHeight() / 2f;
        secondFingerStays(sky, ax, ay, bx, by);
        fingers(sky, MotionEvent.ACTION_UP, new int[]{1}, bx, by);
        idle(300);

        drag(right, target.centerX(), target.centerY(), true);
        assertTrue((Boolean) field(sky, "hintHidden"));
        assertCelebratesAndDeals(3);
    }

    @Test
    public void coloursEachSizeDroppedOnItsColumnSolves() throws Exception {
        open(1);
        DrawableItem big = field(sky, "bigCloud");
        int width = GameActivity.gameResources.screenWidth;
        // Four columns share the width left after the big cloud's x inset on both sides. With
        // width 800 and x 40, columns are 180 wide, and tile j goes to x 40 + 180j + 90.
        int column = (width - big.x * 2) / 4;
        // bottom is 80% of the cloud's height below its top; drops land at half of that.
        int bottom = big.y + (int) (big.height * 0.8f);
        for (int j = 0; j < 4; j++) {
            drag(tile(j), big.x + column * j + column / 2f, bottom / 2f, true);
            // Each correct drop removes its tile, so 3, 2, 1 and then 0 remain.
            assertEquals(3 - j, tiles().size());
        }
        assertCelebratesAndDeals(4);
    }

    @Test
    public void wordsEachNumberDroppedOnItsCloudSolves() throws Exception {
        open(2);
        ArrayList<Integer> numbers = field(sky, "numbers");
        DrawableItem big = field(sky, "bigCloud");
        int width = GameActivity.gameResources.screenWidth;
        int bottom = big.y + (int) (big.height * 0.8f);
        for (int j = 0; j < 3; j++) {
            // A number tile's slot is its number, so tile finds it by value; drops go to a
            // quarter, a half and three quarters of the width.
            drag(tile(numbers.get(j)), width / 4f * (j + 1), bottom / 2f, true);
            assertEquals(2 - j, tiles().size());
        }
        assertCelebratesAndDeals(3);
    }
}
