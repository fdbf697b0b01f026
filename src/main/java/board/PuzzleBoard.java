/*
 * Holds the jigsaw picture and paints it as the board background. build cuts the picture into a
 * grid of pieces for the caller to lay out, and onDraw shows the picture at low alpha until solved
 * is set, then fully opaque. Setting solved does not redraw by itself, so the caller must
 * invalidate the view for the new alpha to show.
 */
package board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.List;

import model.Difficulty;

/**
 * The jigsaw board: the picture drawn faintly under the pieces, and whole once solved.
 */
public class PuzzleBoard extends View {

	public Bitmap bitmap;
	public boolean solved = false;
	private final Paint paint = new Paint();

	public PuzzleBoard(Context context) {
		super(context);
	}

	/**
	 * Keeps the picture and adds one loose piece per cell to pieces, in row order. The last
	 * argument is not used (callers pass null).
	 */
	public void build(List<PuzzlePiece> pieces, Bitmap picture, Difficulty difficulty, Object unused) {
		this.bitmap = picture;
		this.solved = false;
		// Integer division drops leftover pixels: a 1000 x 700 picture on a 3 x 3 grid gives 333 x
		// 233 cells, leaving one column and one row of pixels uncut.
		int cellWidth = picture.getWidth() / difficulty.columns;
		int cellHeight = picture.getHeight() / difficulty.rows;
		for (int row = 0; row < difficulty.rows; row++) {
			for (int column = 0; column < difficulty.columns; column++) {
				// The cell in picture coordinates, which is also the piece's target on the board,
				// since onDraw draws the picture at (0, 0).
				Rect target = new Rect(column * cellWidth, row * cellHeight, (column + 1) * cellWidth, (row + 1) * cellHeight);
				Bitmap cut = Bitmap.createBitmap(picture, target.left, target.top, cellWidth, cellHeight);
				pieces.add(new PuzzlePiece(this.getContext(), cut, target));
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing to draw before build or once the bitmap is recycled.
		if (this.bitmap == null || this.bitmap.isRecycled()) return;
		// faint while pieces are missing, whole once solved
		this.paint.setAlpha(this.solved ? 255 : 70);
		// Drawn unscaled at the top-left corner, so the board shows the picture at its pixel size.
		canvas.drawBitmap(this.bitmap, 0, 0, this.paint);
	}
}
