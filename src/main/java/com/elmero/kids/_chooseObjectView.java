/*
 * Draws three randomly chosen entries from one of the categories in gameResources.categories over
 * a translucent trapezoid. pickIndices chooses three distinct positions for the current mode, and
 * loadChoices turns them into drawables or strings. onDraw then lays out one entry high in the
 * centre and two below it, left and right. Callers set mode, viewWidth and viewHeight, call
 * pickIndices and then loadChoices, and only then let the view draw, because onDraw reads choices
 * 0 to 2 without checking their count.
 */
package com.elmero.kids;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;

public class _chooseObjectView extends androidx.appcompat.widget.AppCompatImageView {

    private final Paint paint = new Paint();
    private final Rect textBounds = new Rect();
    /**
     * onMeasure forces exactly these pixel sizes, ignoring what the parent offers.
     */
    public int viewHeight = 0;
    public int viewWidth = 0;
    /**
     * mode selects which category is read; modes 1 and 2 also restrict picks to a fixed candidate
     * list.
     */
    public int mode = 0;
    private final Path trapezoidPath = new Path();

    /**
     * indices holds positions into categories.get(mode). choices holds what loadChoices resolved
     * from them.
     */
    private final ArrayList indices = new ArrayList();
    private final ArrayList choices = new ArrayList();

    public _chooseObjectView(Context context) {
        super(context);
    }

    public _chooseObjectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the current top-left corner and shrinks the box to the intrinsic aspect ratio.
     * Example: 60x60 bounds with intrinsic 100x50 gives fitWidth=120, which exceeds 60, so the box
     * becomes 60x30.
     */
    private void fitDrawable(VectorDrawableCompat d) {
        if (d != null) {
            int h = d.getBounds().height();
            int boxWidth = d.getBounds().width();
            int fitWidth = (int) ((float) h * d.getIntrinsicWidth() / d.getIntrinsicHeight());
            if (fitWidth > boxWidth && boxWidth > 0) {
                h = (int) ((float) boxWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            } else {
                boxWidth = fitWidth;
            }
            // The left and top of the bounds are kept, so the drawable stays anchored at the
            // corner onDraw assigned.
            d.setBounds(d.getBounds().left, d.getBounds().top, d.getBounds().left + boxWidth, d.getBounds().top + h);
        }
    }


    /**
     * Integer entries are resolved through gameResources.loadDrawable and String entries are added
     * as they are. Any other type adds nothing, leaving fewer choices than onDraw reads.
     * pickIndices must run first.
     */
    public void loadChoices() {
        this.choices.clear();
        for (int i = 0; i < this.indices.size(); i++) {
            // The stored index is unboxed to an int to look up the entry; the entry's runtime type
            // decides how it is added.
            if (GameActivity.gameResources.categories.get(mode).get((int) this.indices.get(i)) instanceof Integer) {
                int drawableId = (int) GameActivity.gameResources.categories.get(mode).get((int) this.indices.get(i));
                this.choices.add(GameActivity.gameResources.loadDrawable(drawableId));
            }
            if (GameActivity.gameResources.categories.get(mode).get((int) this.indices.get(i)) instanceof String) {
                this.choices.add(GameActivity.gameResources.categories.get(mode).get((int) this.indices.get(i)));
            }
        }
    }

    public void pickIndices() {
        this.indices.clear();
        if (this.mode == 1) {
            // Mode 1 picks only from these ten positions. The loop retries on duplicates until
            // three distinct values are held, so the number of iterations varies.
            int[] candidates = new int[]{15, 17, 1, 19, 21, 23, 2, 3, 5, 7};
            int i = 0;
            while (i < 3) {
                // nextInt(10) covers every slot of the ten-element array.
                int pick = GameActivity.random.nextInt(10);
                if (!this.indices.contains(candidates[pick])) {
                    this.indices.add(candidates[pick]);
                    i++;
                }
            }
            return;
        }

        if (this.mode == 2) {
            // Mode 2 draws three of these five positions, so retries on duplicates are more
            // frequent here.
            int[] candidates = new int[]{10, 11, 13, 1, 3};
            int i = 0;
            while (i < 3) {
                int pick = GameActivity.random.nextInt(5);
                if (!this.indices.contains(candidates[pick])) {
                    this.indices.add(candidates[pick]);
                    i++;
                }
            }
            return;
        }

        int i = 0;
        while (i < 3) {
            // Every other mode picks from the whole category; the category needs at least three
            // entries, otherwise the loop never exits.
            int pick = GameActivity.random.nextInt(GameActivity.gameResources.categories.get(this.mode).size());
            if (!this.indices.contains(pick)) {
                this.indices.add(pick);
                i++;
            }
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // The path is rebuilt on each draw, so changes to viewWidth or viewHeight take effect. The
        // bottom edge spans the full width; the top edge runs from 20% to 80% at 70% of the
        // height. For a 200x100 view, the corners are (0,100), (200,100), (160,70) and (40,70).
        this.trapezoidPath.reset();
        this.trapezoidPath.moveTo(0, viewHeight);
        this.trapezoidPath.lineTo(viewWidth, viewHeight);
        this.trapezoidPath.lineTo(viewWidth * 0.8f, viewHeight * 0.7f);
        this.trapezoidPath.lineTo(viewWidth * 0.2f, viewHeight * 0.7f);
        this.trapezoidPath.lineTo(0, viewHeight);

        paint.setStyle(Paint.Style.FILL);
        // The fill is black at alpha 80 of 255, a translucent shade behind the choices.
        paint.setColor(Color.argb(80, 0, 0, 0));
        canvas.drawPath(trapezoidPath, paint);

        // The type of the first choice decides the layout for all three, and the casts assume the
        // other two have the same type.
        if (choices.get(0) instanceof VectorDrawableCompat) {
            ((VectorDrawableCompat) choices.get(0)).setBounds((int) (viewWidth * 0.2), (int) (viewWidth * 0.15), (int) (viewWidth * 0.8), (int) (viewWidth * 0.75));
            fitDrawable((VectorDrawableCompat) choices.get(0));
            ((VectorDrawableCompat) choices.get(0)).draw(canvas);
            ((VectorDrawableCompat) choices.get(1)).setBounds(0, (int) (viewHeight * 0.4), (int) (viewWidth * 0.6), viewHeight);
            fitDrawable((VectorDrawableCompat) choices.get(1));
            ((VectorDrawableCompat) choices.get(1)).draw(canvas);
            ((VectorDrawableCompat) choices.get(2)).setBounds((int) (viewWidth * 0.4), (int) (viewHeight * 0.4), viewWidth, viewHeight);
            fitDrawable((VectorDrawableCompat) choices.get(2));
            ((VectorDrawableCompat) choices.get(2)).draw(canvas);
        }

        if (choices.get(0) instanceof String) {
            // The text size is 70% of viewHeight, and each label is centred horizontally on the
            // width of its first character.
            paint.setTypeface(GameActivity.gameResources.typeface);
            paint.setTextSize((int) (viewHeight * 0.7));
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            paint.getTextBounds((String) choices.get(0), 0, 1, textBounds);
            // The red label is centred at 50% of the width with its baseline at 40% of the width
            // plus half the glyph height; for viewWidth 200 that puts x at 100 minus half the
            // glyph width.
            canvas.drawText((String) choices.get(0), (int) (viewWidth * 0.5) - textBounds.width() / 2, (int) (viewWidth * 0.4) + textBounds.height() / 2, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The outline stroke is 2% of viewHeight and is drawn in black over each filled label.
            paint.setStrokeWidth((int) (viewHeight * 0.02));
            paint.setColor(Color.BLACK);
            canvas.drawText((String) choices.get(0), (int) (viewWidth * 0.5) - textBounds.width() / 2, (int) (viewWidth * 0.4) + textBounds.height() / 2, paint);


            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLUE);
            paint.getTextBounds((String) choices.get(1), 0, 1, textBounds);
            // The blue label sits at 30% across and the green one at 70% across, both with the
            // baseline near 70% of the width.
            canvas.drawText((String) choices.get(1), (int) (viewWidth * 0.3) - textBounds.width() / 2, (int) (viewWidth * 0.7) + textBounds.height() / 2, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((int) (viewHeight * 0.02));
            paint.setColor(Color.BLACK);
            canvas.drawText((String) choices.get(1), (int) (viewWidth * 0.3) - textBounds.width() / 2, (int) (viewWidth * 0.7) + textBounds.height() / 2, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GREEN);
            paint.getTextBounds((String) choices.get(2), 0, 1, textBounds);
            canvas.drawText((String) choices.get(2), (int) (viewWidth * 0.7) - textBounds.width() / 2, (int) (viewWidth * 0.7) + textBounds.height() / 2, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((int) (viewHeight * 0.02));
            paint.setColor(Color.BLACK);
            canvas.drawText((String) choices.get(2), (int) (viewWidth * 0.7) - textBounds.width() / 2, (int) (viewWidth * 0.7) + textBounds.height() / 2, paint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent constraints are discarded, so viewWidth and viewHeight must be set before layout;
        // zero values give an empty view.
        widthMeasureSpec =
                MeasureSpec.makeMeasureSpec(
                        this.viewWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec =
                MeasureSpec.makeMeasureSpec(
                        this.viewHeight, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
