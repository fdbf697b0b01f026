/*
 * Wraps a cut of the picture in an ImageView and keeps the cell it belongs to. place adds the view
 * to a parent once and moves it: a loose piece sits at the given point at reduced size, a placed
 * one is scaled back up and put on its target cell. Set placed before calling place again to snap
 * a piece.
 */
package board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One cut of the jigsaw picture. The view shows the cut at 0.6 of the full piece size while the
 * piece is loose; target is its cell in board coordinates.
 */
public class PuzzlePiece {

	public View view;
	public int scale;
	public Rect target;
	public boolean placed = false;

	public PuzzlePiece(Context context, Bitmap cut, Rect target) {
		// Only the cell width: the view is square, so a non-square cut is stretched to fit by
		// FIT_XY.
		this.scale = target.width();
		this.target = target;
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setImageBitmap(cut);
		this.view = image;
	}

	/**
	 * Adds the view to parent. A loose piece goes to (x, y); a placed one goes on its target, with
	 * (x, y) the board's corner in parent, enlarged from its top-left corner to the full size.
	 */
	public void place(ViewGroup parent, int x, int y) {
		if (this.view.getParent() == null) {
			// Added only the first time; later calls just move it. With a 240-pixel cell the view
			// is 144 x 144.
			parent.addView(this.view, (int)(0.6F * this.scale), (int)(0.6F * this.scale));
		}

		if (this.placed) {
			this.view.setPivotX(0.0F);
			this.view.setPivotY(0.0F);
			// The ratio is 1 / 0.6, about 1.67, which grows 144 back to 240; the pivot at the
			// corner keeps the view's top-left on the target.
			this.view.setScaleX(this.scale / (this.scale * 0.6F));
			this.view.setScaleY(this.scale / (this.scale * 0.6F));
			this.view.setX(x + this.target.left);
			this.view.setY(y + this.target.top);
		} else {
			this.view.setX(x);
			this.view.setY(y);
		}
	}
}
