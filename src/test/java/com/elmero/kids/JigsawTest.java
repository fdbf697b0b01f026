/*
 * Tests the jigsaw screen. It checks the layout of the board and pieces, a drop on the wrong cell
 * and one on the right cell, and a drop made by a second finger while the first lifts. It also
 * solves a whole board and checks the celebration and the new board that follows. Pieces move only
 * through down, move and up touches sent to the screen, and results are read from each
 * PuzzlePiece's placed flag and the board's solved flag.
 */
package com.elmero.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import board.PuzzleBoard;
import board.PuzzlePiece;

public class JigsawTest extends GameTestBase {

    @Test
    public void theBoardFitsTheLandscapeScreenAndAWrongDropLeavesThePieceLoose() throws Exception {
        BoardView screen = launchScreen(BoardView.class);
        PuzzleBoard board = findAll(screen, PuzzleBoard.class).get(0);
        assertEquals(800, screen.getWidth());
        // The board width is 480 × 0.75, which is 360 px, and its centre must sit on the screen's
        // centre at 400.
        assertEquals((int) (480 * 0.75f), board.getWidth());
        assertEquals(screen.getWidth() / 2, board.getLeft() + board.getWidth() / 2);
        assertTrue(board.getBottom() <= screen.getHeight());

        List<PuzzlePiece> pieces = field(screen, "pieces");
        assertEquals(9, pieces.size());
        // One of the nine pieces starts out placed, so eight drops solve the board.
        assertEquals(8, loose(pieces).size());
        for (PuzzlePiece piece : pieces) {
            View view = piece.view;
            assertTrue(view.getX() >= 0 && view.getX() + view.getWidth() <= screen.getWidth());
        }

        PuzzlePiece first = loose(pieces).get(0);
        PuzzlePiece other = loose(pieces).get(1);
        drag(screen, first, other.target);
        assertFalse(first.placed);
        // A refused piece must be back at scale 1, not left enlarged from being picked up.
        assertEquals(1f, first.view.getScaleX(), 0f);

        drag(screen, first, first.target);
        assertTrue(first.placed);
        // Target cells are in board coordinates, so the margins are added to get the snapped
        // position on the screen.
        assertEquals(screen.leftMargin + first.target.left, first.view.getX(), 0f);
        assertEquals(screen.topMargin + first.target.top, first.view.getY(), 0f);

        // A second finger drags a piece on while the first finger, put down on the board, lets go.
        PuzzlePiece next = loose(pieces).get(0);
        float ax = screen.leftMargin + first.target.centerX(), ay = screen.topMargin + first.target.centerY();
        float bx = next.view.getX() + 5, by = next.view.getY() + 5;
        float x = screen.leftMargin + next.target.centerX(), y = screen.topMargin + next.target.centerY();
        secondFingerStays(screen, ax, ay, bx, by);
        // Only finger 1 is in the move and up events, because secondFingerStays has already lifted
        // finger 0.
        fingers(screen, MotionEvent.ACTION_MOVE, new int[]{1}, x, y);
        idle(100);
        fingers(screen, MotionEvent.ACTION_UP, new int[]{1}, x, y);
        assertTrue(next.placed);
    }

    @Test
    public void placingEveryPieceShowsThePictureCelebratesAndDealsANewOne() throws Exception {
        BoardView screen = launchScreen(BoardView.class);
        awaitSoundPlayer();
        PuzzleBoard board = findAll(screen, PuzzleBoard.class).get(0);
        List<PuzzlePiece> pieces = field(screen, "pieces");
        for (PuzzlePiece piece : loose(pieces)) {
            assertFalse(board.solved);
            drag(screen, piece, piece.target);
            assertTrue(piece.placed);
        }
        assertTrue(board.solved);

        // 1600 ms is enough for the confetti view to appear.
        idle(1600);
        assertNotNull(screen.findViewById(R.id.konfeti_id));
        assertTrue(soundPlayed(R.raw.win));

        // 3100 ms more lets the confetti go and a different PuzzleBoard instance be dealt.
        idle(3100);
        assertNull(screen.findViewById(R.id.konfeti_id));
        PuzzleBoard next = findAll(screen, PuzzleBoard.class).get(0);
        assertNotSame(board, next);
        assertFalse(next.solved);
        // Read from the screen again, so the counts check whatever list the new deal holds.
        pieces = field(screen, "pieces");
        assertEquals(9, pieces.size());
        assertEquals(8, loose(pieces).size());
    }

    private static List<PuzzlePiece> loose(List<PuzzlePiece> pieces) {
        // A new list in the screen's order, so index 0 moves on to another piece once a piece is
        // placed.
        List<PuzzlePiece> loose = new ArrayList<>();
        for (PuzzlePiece piece : pieces) {
            if (!piece.placed) {
                loose.add(piece);
            }
        }
        return loose;
    }

    /** Picks the piece up near its corner and lets go over the middle of the cell. */
    private void drag(BoardView screen, PuzzlePiece piece, Rect cell) {
        float x = screen.leftMargin + cell.centerX();
        float y = screen.topMargin + cell.centerY();
        // Pressing 5 px inside the piece's top-left corner keeps the press on the piece even if
        // the piece is small.
        touch(screen, MotionEvent.ACTION_DOWN, piece.view.getX() + 5, piece.view.getY() + 5);
        touch(screen, MotionEvent.ACTION_MOVE, x, y);
        // The 100 ms between move and up, and the 50 ms after up, give the screen's looper time
        // before the caller checks the results.
        idle(100);
        touch(screen, MotionEvent.ACTION_UP, x, y);
        idle(50);
    }
}
