/*
 * Exercises the drawing screen under Robolectric: the letters board's pencil matching and
 * celebration, and the filling of closed parts of a single letter. Each test launches
 * DrawingScreen, picks a paper in the chooser dialog with performItemClick, then taps and touches
 * at screen coordinates. Private fields are read to check counts, colours and the stroke bitmap's
 * pixels.
 */
package com.elmero.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.game.DrawableItem;

public class DrawingTest extends GameTestBase {

    /** Picks tile i of the newest dialog's grid, as a tap on it would. */
    private void pickInDialog(int i) {
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // performItemClick calls the grid's item listener directly, without touch or hit testing;
        // the id passed is just i.
        findAll(decor, GridView.class).get(0).performItemClick(null, i, i);
        idle(100);
    }

    /** Touches pencil i on the left edge. */
    private void selectPencil(DrawingScreen screen, int i) throws Exception {
        List<DrawableItem> pencils = field(screen, "pencils");
        // x 2 lies on the left edge where the pencils are, and y is the chosen pencil's centre.
        tap(screen, 2, pencils.get(i).getBoundsRect().centerY());
        // The tap must select exactly that pencil.
        assertEquals(i, (int) field(screen, "selectedIndex"));
    }

    /** Taps the letter button where it shows, at the bottom right of the screen. */
    private void tapLetterButton(DrawingScreen screen) throws Exception {
        View button = field(screen, "letterButton");
        // The button's centre, in the screen's coordinates.
        tap(screen, button.getX() + button.getWidth() / 2f, button.getY() + button.getHeight() / 2f);
        idle(50);
    }

    @Test
    public void theLettersBoardMarksRightAndWrongPencilsAndCelebratesThreeRight() throws Exception {
        DrawingScreen screen = launchScreen(DrawingScreen.class);
        awaitSoundPlayer();
        // Tile 0 opens the letters board.
        pickInDialog(0);
        List<Integer> colors = field(screen, "pencilColors");
        ArrayList<View> choices = new ArrayList<>(field(screen, "choices"));
        // The loop below colours choices 0, 2 and 4.
        assertEquals(6, choices.size());

        // White pencils are at even places; the one after each shows its colour.
        int first = colors.indexOf(field(choices.get(0), "color"));
        selectPencil(screen, (first + 1) % colors.size());
        tap(choices.get(0));
        idle(50);
        assertTrue(soundPlayed(R.raw.wrong));
        assertEquals(0, (int) field(screen, "correctCount"));

        for (int row = 0; row < 3; row++) {
            // Each of the three choices gets the pencil of its own colour, three right in a row.
            selectPencil(screen, colors.indexOf(field(choices.get(row * 2), "color")));
            tap(choices.get(row * 2));
            idle(50);
        }
        assertTrue(soundPlayed(R.raw.right));
        assertEquals(3, (int) field(screen, "correctCount"));
        // The celebration shows within 1.1 s and is gone 3.1 s later, when six new choices are
        // dealt and the count is back to 0.
        idle(1100);
        assertNotNull(screen.findViewById(R.id.konfeti_id));
        assertTrue(soundPlayed(R.raw.win));

        idle(3100);
        assertNull(screen.findViewById(R.id.konfeti_id));
        ArrayList<View> dealt = field(screen, "choices");
        assertEquals(6, dealt.size());
        assertNotSame(choices.get(0), dealt.get(0));
        assertEquals(0, (int) field(screen, "correctCount"));
    }

    @Test
    public void aTapInsideAClosedPartOfTheLetterFillsItWithThePencilColour() throws Exception {
        DrawingScreen screen = launchScreen(DrawingScreen.class);
        // Tile 2 opens the single letter board.
        pickInDialog(2);
        DrawableItem paper = field(screen, "paper");
        // The paper's centre on screen, which lines up with the stroke bitmap's centre (mx, my)
        // below.
        int cx = paper.x + paper.width / 2;
        int cy = paper.y + paper.height / 2;
        List<Integer> colors = field(screen, "pencilColors");
        selectPencil(screen, 3);

        // "C" is open on the right: its middle is not closed and stays empty.
        tapLetterButton(screen);
        pickInDialog(2);
        // A down touch alone is enough to fill.
        touch(screen, MotionEvent.ACTION_DOWN, cx, cy);
        Bitmap letter = field(screen, "strokeBitmap");
        int mx = letter.getWidth() / 2;
        int my = letter.getHeight() / 2;
        // A pixel of 0 is fully transparent: nothing was filled.
        assertEquals(0, letter.getPixel(mx, my));

        // "O" is drawn afresh and its hole takes pencil 3's colour; the open corner stays empty.
        tapLetterButton(screen);
        pickInDialog(14);
        Bitmap o = field(screen, "strokeBitmap");
        // A new bitmap, so nothing from the C can carry over into the O's checks.
        assertNotSame(letter, o);
        touch(screen, MotionEvent.ACTION_DOWN, cx, cy);
        assertEquals((int) colors.get(3), o.getPixel(mx, my));
        // 3 pixels in from the bitmap's top-left corner in screen terms, so (3, 3) in the bitmap,
        // outside the O's ring.
        touch(screen, MotionEvent.ACTION_DOWN, cx - o.getWidth() / 2 + 3, cy - o.getHeight() / 2 + 3);
        assertEquals(0, o.getPixel(1, 1));
        assertEquals(0, o.getPixel(3, 3));
    }
}
