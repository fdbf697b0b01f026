/*
 * Draws one tile of the paper chooser: the image view's own picture, then a text label centred
 * over it. finishSetup builds the label and its paint from itemIndex and the tile height, and
 * measures the text once; onDraw only places it. width and height are fields of the base class,
 * read by both methods.
 */
package app.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.elmero.kids.GameActivity;
import com.elmero.kids._AppCompatImageView;

import java.util.ArrayList;

/**
 * A tile of DrawingScreen's paper chooser: its paper image with a label telling the board apart.
 * Set itemIndex, width and height, then call finishSetup.
 */
public class PaperView extends _AppCompatImageView {

    private final Paint labelPaint = new Paint();
    private final Rect labelBounds = new Rect();
    /**
     * Empty until finishSetup, so a tile drawn earlier shows no text.
     */
    private String label = "";

    /**
     * The board the tile opens: 0 the letters board, 1 the digits board, 2 the single letter.
     */
    public int itemIndex = 0;

    public PaperView(Context context){
        super(context);
    }

    /**
     * Tile 0 shows the first three letters of the chosen alphabet and tile 1 shows "123", both
     * at 40% of the height; tile 2 shows one black "A" at 75%.
     */
    public void finishSetup() {
        if(itemIndex==0) {
            // Needs at least three letters in list 4 of the shared resources, which applyAlphabet
            // fills.
            ArrayList letters = GameActivity.gameResources.categories.get(4);
            // The leading empty string makes + join the three letters as text rather than anything
            // else.
            label = "" + letters.get(0) + letters.get(1) + letters.get(2);
        } else if(itemIndex==1) {
            label = "123";
        } else {
            label = "A";
        }
        labelPaint.setTypeface(GameActivity.gameResources.typeface);
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(itemIndex==2 ? Color.BLACK : Color.DKGRAY);
        labelPaint.setTextSize((int)(height*(itemIndex==2 ? 0.75 : 0.40)));
        // Measured once here; changing the label or the height later without calling finishSetup
        // again leaves the centring off.
        labelPaint.getTextBounds(label, 0, label.length(), labelBounds);
    }

    @Override
    protected void onDraw(Canvas canvas){
        // The paper picture goes first so the label lands on top of it.
        super.onDraw(canvas);
        // The label is centred on the tile by its measured bounds.
        canvas.drawText(label, width/2f - labelBounds.exactCenterX(), height/2f - labelBounds.exactCenterY(), labelPaint);
    }
}
