/*
 * Drives the animal puzzle screen under Robolectric through GameTestBase's launch, tap, touch and
 * idle helpers, reading private state with field. Each test opens the screen, picks a category in
 * the chooser dialog, then drags the active animal, checking sounds, highlights, bursts and the
 * round that follows. Order matters: choose renders the grid before tapping so its cells have
 * positions, then renders the puzzle so the pieces have sprite bounds before any drag reads them.
 * idle advances time so the animations and delayed steps the assertions wait for have run.
 */
package com.elmero.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class AnimalPuzzleTest extends GameTestBase {

    /**
     * Set by each test before choose, which renders it.
     */
    private ElmeRoView puzzle;

    /** Taps the chooser's cell of the category; the chooser holds one preview per category. */
    private void choose(int category) throws Exception {
        // Gives the chooser time to show.
        idle(100);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        GridView grid = findAll(chooser.getWindow().getDecorView(), GridView.class).get(0);
        assertEquals(6, grid.getChildCount());
        render(grid);
        // Checked only after render has drawn the cells.
        for (int i = 0; i < 6; i++) {
            assertEquals(3, ((List<?>) field(grid.getChildAt(i), "choices")).size());
        }
        View cell = grid.getChildAt(category);
        // Tapped at the cell's centre in grid coordinates; the dialog must then close within 400
        // ms of idling.
        tap(grid, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
        idle(400);
        assertFalse(chooser.isShowing());
        render(puzzle);
    }

    /** Draws the view as a frame of the screen would; the pieces take their bounds from it. */
    private static void render(View view) {
        // A throwaway bitmap of the view's size; the view must already have a non-zero size, as
        // createBitmap rejects 0.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private ArrayList<PlacedItem> pieces() throws Exception {
        return field(puzzle, "pieces");
    }

    private View animal() {
        // null once no animal is active, which the solved-round test checks.
        return puzzle.findViewById(R.id.active_animal_id);
    }

    /** Grabs the animal by its centre, holds it over (x, y) for eight moves and lets go there. */
    private void drag(float x, float y) {
        View animal = animal();
        // Down on the animal's centre picks it up; the moves step y from y to y + 7, and up is
        // sent at exactly (x, y).
        touch(puzzle, MotionEvent.ACTION_DOWN, animal.getX() + animal.getWidth() / 2f, animal.getY() + animal.getHeight() / 2f);
        for (int i = 0; i < 8; i++) {
            touch(puzzle, MotionEvent.ACTION_MOVE, x, y + i);
        }
        touch(puzzle, MotionEvent.ACTION_UP, x, y);
        // Leaves time for the drop's sound and any return or next-round step.
        idle(400);
    }

    private void dragOnto(PlacedItem piece) {
        // The sprite's centre, in the puzzle's coordinates as touch takes them.
        drag(piece.sprite.x + piece.sprite.width / 2f, piece.sprite.y + piece.sprite.height / 2f);
    }

    /** As dragOnto, with a second finger, while a first finger put down beside the pieces lets go. */
    private void dragOntoWithSecondFinger(PlacedItem piece) {
        View animal = animal();
        // The first finger rests at 10% of the width and half the height.
        float ax = GameActivity.gameResources.screenWidth * 0.1f, ay = GameActivity.gameResources.screenHeight * 0.5f;
        float bx = animal.getX() + animal.getWidth() / 2f, by = animal.getY() + animal.getHeight() / 2f;
        float x = piece.sprite.x + piece.sprite.width / 2f, y = piece.sprite.y + piece.sprite.height / 2f;
        // Afterwards only pointer id 1, on the animal, is used for the moves and the lift.
        secondFingerStays(puzzle, ax, ay, bx, by);
        for (int i = 0; i < 8; i++) {
            fingers(puzzle, MotionEvent.ACTION_MOVE, new int[]{1}, x, y + i);
        }
        fingers(puzzle, MotionEvent.ACTION_UP, new int[]{1}, x, y);
        idle(400);
    }

    private int target() throws Exception {
        // The index of the piece the active animal belongs to, read from the animal's view.
        return field(animal(), "pieceIndex");
    }

    @Test
    public void wagonOneOpensThePuzzleWhereTheAnimalFitsOnlyItsOwnPiece() throws Exception {
        // Starts from the activity's own first screen rather than opening the puzzle directly.
        launch(null);
        awaitSoundPlayer();
        // Long enough for the opening screen to settle before a wagon is tapped.
        idle(3000);
        // Wagon 0 opens the puzzle.
        tap((View) ((ArrayList<?>) field(screen(), "wagons")).get(0));
        idle(100);
        puzzle = (ElmeRoView) screen();
        choose(0);

        int w = GameActivity.gameResources.screenWidth, h = GameActivity.gameResources.screenHeight;
        // Four pieces, one per quadrant: odd positions on the right half and positions 2 and 3 on
        // the bottom, so position 3 is bottom right.
        assertEquals(4, pieces().size());
        for (PlacedItem piece : pieces()) {
            assertEquals(piece.position % 2 == 1, piece.sprite.x > w / 2);
            assertEquals(piece.position > 1, piece.sprite.y > h / 2);
        }
        // The animal starts centred on the screen, within 2 pixels.
        assertEquals(w / 2f, animal().getX() + animal().getWidth() / 2f, 2);
        assertEquals(h / 2f, animal().getY() + animal().getHeight() / 2f, 2);

        int own = target();
        // (own + 1) % 4 is always a different piece: with own 3 it is 0.
        dragOnto(pieces().get((own + 1) % 4));
        assertTrue(soundPlayed(R.raw.wrong));
        // A wrong drop plays the wrong sound and sends the animal back to the centre without
        // highlighting anything.
        assertEquals(w / 2f, animal().getX() + animal().getWidth() / 2f, 2);
        for (PlacedItem piece : pieces()) {
            assertFalse(piece.highlighted);
        }

        // A right drop highlights the piece, starts a particle burst, plays the right sound and
        // deals the next animal, whose target differs.
        dragOnto(pieces().get(own));
        assertTrue(pieces().get(own).highlighted);
        assertFalse(bursts().isEmpty());
        assertTrue(soundPlayed(R.raw.right));
        assertTrue(target() != own);

        // The first button of the bar leads back to the train scene.
        tap(((ViewGroup) field(puzzle, "buttonBar")).getChildAt(0));
        idle(100);
        assertTrue(screen() instanceof TrainSceneView);
    }

    @Test
    public void aSolvedRoundCelebratesThenDealsANewRoundOfTheSameCategory() throws Exception {
        // Opens the puzzle directly, skipping the train.
        puzzle = launchScreen(ElmeRoView.class);
        awaitSoundPlayer();
        // Cell 4 is chosen; the next round is later checked to keep style 4.
        choose(4);
        // A copy, so the check below compares against this round's pieces after the list is
        // refilled.
        List<PlacedItem> firstRound = new ArrayList<>(pieces());
        // The first right drop uses two fingers and the other three one each, every drag aimed at
        // the piece target() names at that moment.
        dragOntoWithSecondFinger(pieces().get(target()));
        for (int i = 1; i < 4; i++) {
            dragOnto(pieces().get(target()));
        }
        // With all four pieces placed no animal remains.
        assertNull(animal());
        // The counter before the celebration, to see it rise by one per solved round.
        int rounds = field(activity, "adCounter");

        // After one second the party views, confetti and win sound are present; three seconds
        // later they are gone and a fresh round of four unhighlighted pieces has a new animal.
        idle(1000);
        assertNotNull(puzzle.findViewById(R.id.party_left));
        assertNotNull(puzzle.findViewById(R.id.konfeti_id));
        assertTrue(soundPlayed(R.raw.win));

        idle(3000);
        assertNull(puzzle.findViewById(R.id.party_left));
        assertNull(puzzle.findViewById(R.id.konfeti_id));
        assertEquals(rounds + 1, (int) field(activity, "adCounter"));
        assertEquals(4, pieces().size());
        for (PlacedItem piece : pieces()) {
            // contains compares with equals, so no new piece may equal one of the first round.
            assertFalse(firstRound.contains(piece));
            assertFalse(piece.highlighted);
            assertEquals(4, piece.style);
        }
        assertNotNull(animal());
    }
}
