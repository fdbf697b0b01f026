/*
 * Draws three result items inside an image view, in one of three layouts chosen by mode. The
 * caller sets mode and then calls populateItems, which fills items with the matching content. Mode
 * 0 uses three loaded drawables, mode 1 uses three strings, and mode 2 uses three strings plus one
 * drawable. onDraw picks a layout from both mode and the type of the first item, so mode should
 * not change after populateItems without calling it again. Every position and size is a fraction
 * of the inherited width and height fields, and onMeasure forces the view to exactly that size.
 */
package app.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.elmero.kids.GameActivity;
import com.elmero.kids._AppCompatImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;

public class ResultView extends _AppCompatImageView {

    private final Paint textPaint = new Paint();

    /**
     * Selects the layout: 0, 1 or 2. Any other value leaves items empty, so nothing extra is
     * drawn.
     */
    public int mode = 0;
    
    /**
     * Holds either VectorDrawableCompat objects or Strings, depending on mode, and onDraw reads it
     * by index.
     */
    private final ArrayList items = new ArrayList();

    // Constructor:
    public ResultView(Context context){
        super(context);
    }
    
    // Shrinks the drawable's bounds so that it keeps its intrinsic aspect ratio:
    private void fitDrawableBounds(VectorDrawableCompat drawable){
        // The top-left corner is kept, and only the side that overflows the intrinsic ratio is
        // reduced. For example, 100x200 bounds with a square intrinsic size give fitWidth 200 >
        // 100, so the height becomes 100. When fitWidth fits, or the bounds have zero width, the
        // width becomes fitWidth.
        if(drawable!=null){
            int borderHeight = drawable.getBounds().height();
            int borderWidth = drawable.getBounds().width();
            float fitWidth = (float)borderHeight * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            if(((int)fitWidth)>borderWidth && borderWidth>0) {
                borderHeight = (int)((float)borderWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
            }else{
                borderWidth = (int)fitWidth;
            }
            drawable.setBounds(
                (drawable.getBounds().left),
                (drawable.getBounds().top),
                (drawable.getBounds().left + borderWidth),
                (drawable.getBounds().top + borderHeight)
            );
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        if(items.size()==0)return;

        // This branch depends on the item type, not on mode, so it draws the three drawables from
        // mode 0. Each slot is 25% of the width, starting at x = 10%, 40% and 70%, and spans y
        // from 27% to 85%.
        if(items.get(0) instanceof VectorDrawableCompat) {
            ((VectorDrawableCompat)items.get(0)).setBounds(
                (int)(0.10*width),
                (int)(0.27*height),
                (int)(width*0.35),
                (int)(height*0.85)
            );
            // For example, in a 400x200 view the first slot is 100x116. A square drawable would
            // then be fitted to 100x100.
            fitDrawableBounds((VectorDrawableCompat)items.get(0));
            ((VectorDrawableCompat)items.get(0)).draw(canvas);

            ((VectorDrawableCompat)items.get(1)).setBounds(
                (int)(0.40*width),
                (int)(0.27*height),
                (int)(width*0.65),
                (int)(height*0.85)
            );
            fitDrawableBounds((VectorDrawableCompat)items.get(1));
            ((VectorDrawableCompat)items.get(1)).draw(canvas);

            ((VectorDrawableCompat)items.get(2)).setBounds(
                (int)(0.70*width),
                (int)(0.27*height),
                (int)(width*0.95),
                (int)(height*0.85)
            );
            fitDrawableBounds((VectorDrawableCompat)items.get(2));
            ((VectorDrawableCompat)items.get(2)).draw(canvas);

        }
        // Each string is drawn twice: first filled in its colour, then again as a black outline 2%
        // of the height thick. The text sizes grow from 30% to 45% to 60% of the height.
        if(mode==1 && items.get(0) instanceof String) {

            // Typeface and antialiasing are set again on every draw because textPaint is shared by
            // both text modes.
            textPaint.setTypeface(GameActivity.gameResources.typeface);
            textPaint.setAntiAlias(true);

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize((int)(height*0.30));
            textPaint.setColor(Color.RED);
            canvas.drawText((String)items.get(0), (int)(width*0.10), (int)(width*0.5), textPaint);

            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth((int)(height*0.02));
            textPaint.setColor(Color.BLACK);
            canvas.drawText((String)items.get(0), (int)(width*0.10), (int)(width*0.5), textPaint);
            
            textPaint.setTextSize((int)(height*0.45));
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.BLUE);
            canvas.drawText((String)items.get(1), (int)(width*0.32), (int)(width*0.5), textPaint);

            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth((int)(height*0.02));
            textPaint.setColor(Color.BLACK);
            canvas.drawText((String)items.get(1), (int)(width*0.32), (int)(width*0.5), textPaint);
            
            textPaint.setTextSize((int)(height*0.60));
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.GREEN);
            canvas.drawText((String)items.get(2), (int)(width*0.60), (int)(width*0.5), textPaint);

            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth((int)(height*0.02));
            textPaint.setColor(Color.BLACK);
            canvas.drawText((String)items.get(2), (int)(width*0.60), (int)(width*0.5), textPaint);
        }
        // All three strings use the same size here, at x = 15%, 40% and 65%. The fourth item is a
        // drawable fitted into the box from 30% to 60% of the width and 17% to 70% of the height.
        if(mode==2 && items.get(0) instanceof String) {

            textPaint.setTypeface(GameActivity.gameResources.typeface);
            textPaint.setAntiAlias(true);

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize((int)(height*0.30));
            textPaint.setColor(Color.RED);
            canvas.drawText((String)items.get(0), (int)(width*0.15), (int)(width*0.5), textPaint);

            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth((int)(height*0.02));
            textPaint.setColor(Color.BLACK);
            canvas.drawText((String)items.get(0), (int)(width*0.15), (int)(width*0.5), textPaint);
            
            textPaint.setTextSize((int)(height*0.30));
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.BLUE);
            canvas.drawText((String)items.get(1), (int)(width*0.40), (int)(width*0.5), textPaint);

            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth((int)(height*0.02));
            textPaint.setColor(Color.BLACK);
            canvas.drawText((String)items.get(1), (int)(width*0.40), (int)(width*0.5), textPaint);
            
            textPaint.setTextSize((int)(height*0.30));
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.GREEN);
            canvas.drawText((String)items.get(2), (int)(width*0.65), (int)(width*0.5), textPaint);
            
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth((int)(height*0.02));
            textPaint.setColor(Color.BLACK);
            canvas.drawText((String)items.get(2), (int)(width*0.65), (int)(width*0.5), textPaint);
            
            ((VectorDrawableCompat)items.get(3)).setBounds(
                (int)(0.30*width),
                (int)(0.17*height),
                (int)(width*0.60),
                (int)(height*0.70)
            );
            fitDrawableBounds((VectorDrawableCompat)items.get(3));
            ((VectorDrawableCompat)items.get(3)).draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored, so width and height must be set before the view
        // is measured.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }
    
    public void populateItems() {

        // Clearing first means repeated calls replace the items instead of adding to them. onDraw
        // reads fixed indexes 0 to 3.
        items.clear();

        if(mode==0) {
            // Entries 1 to 3 of category 3 are cast to int and passed to loadDrawable. Mode 2
            // reuses entry 3.
            items.add( GameActivity.gameResources.loadDrawable( (int)(GameActivity.gameResources.categories.get(3).get(1)) ) );
            items.add( GameActivity.gameResources.loadDrawable( (int)(GameActivity.gameResources.categories.get(3).get(2)) ) );
            items.add( GameActivity.gameResources.loadDrawable( (int)(GameActivity.gameResources.categories.get(3).get(3)) ) );
        }
        if(mode==1){
            items.add( "A" );
            items.add( "A" );
            items.add( "A" );
        }
        if(mode==2){
            items.add( "A" );
            items.add( "A" );
            items.add( "A" );
            items.add( GameActivity.gameResources.loadDrawable( (int)(GameActivity.gameResources.categories.get(3).get(3)) ) );
        }
    }
}
