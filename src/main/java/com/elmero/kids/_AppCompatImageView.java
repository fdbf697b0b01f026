/*
 * Extends an image view with its own pixel width and height fields. fitToDrawable adjusts these to
 * the drawable's aspect ratio, or to the text bounds of a PlacedItem or String tag, and onMeasure
 * then forces exactly that size. onDraw draws the image, then draws the tag text filled and again
 * with a black outline. Touch-downs record the view's class name as a Crashlytics custom key.
 */
package com.elmero.kids;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class _AppCompatImageView extends AppCompatImageView {

    /**
     * width and height are set by callers before measuring, and fitToDrawable may rewrite one of
     * them.
     */
    public int height = 0;
    public int width = 0;
    /**
     * When true, fitToDrawable leaves width and height untouched and only applies them to the
     * drawable bounds.
     */
    public boolean lockSize = false;
    public int textColor = 0;
    /**
     * String tags use their own flag, while drawable and PlacedItem sizing share sized, so a view
     * already sized from its drawable never re-sizes from a PlacedItem tag.
     */
    boolean textSized = false;
    /**
     * This rect is shared: text measuring, getBound and getBoundWithOffset all write into it, and
     * onDraw reads its height.
     */
    private final Rect bounds = new Rect();
    final Paint paint = new Paint();
    private boolean sized = false;


    public _AppCompatImageView(Context context) {
        super(context);
        // Only this constructor sets the typeface; views inflated with attributes keep the default
        // paint typeface.
        paint.setTypeface(GameActivity.gameResources.typeface);
    }

    public _AppCompatImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    public void fitToDrawable() {
        if (getDrawable() != null) {
            if (!sized && !lockSize) {
                // Width is derived from height. For example, height 100 with a 200x100 drawable
                // gives w = 200; if width is 150, then 200 exceeds 150, so height becomes
                // 150*100/200 = 75 and the result is 150x75. A width of 0 always takes w.
                int w = (int) ((float) height * this.getDrawable().getIntrinsicWidth() / this.getDrawable().getIntrinsicHeight());
                if (w > this.width && this.width > 0) {
                    this.height = (int) ((float) this.width * this.getDrawable().getIntrinsicHeight() / this.getDrawable().getIntrinsicWidth());
                } else {
                    this.width = w;
                }
                sized = true;
            }
            // Bounds are applied on every call, even after sizing, so later changes to width or
            // height reach the drawable.
            getDrawable().setBounds(0, 0, this.width, this.height);
        }

        if (getTag() != null && getTag() instanceof PlacedItem) {
            if (!sized && !lockSize) {
                paint.setAntiAlias(true);
                // The text size is 1.3 times the current height, and only the first character is
                // measured, so the content must be non-empty.
                paint.setTextSize((int) (height * 1.3));
                paint.getTextBounds((String) ((PlacedItem) getTag()).sprite.content, 0, 1, bounds);
                this.width = bounds.width();
                this.height = bounds.height();
                sized = true;
            }

        }
        if (getTag() != null && getTag() instanceof String) {
            if (!textSized && !lockSize) {
                paint.setAntiAlias(true);
                paint.setTextSize((int) (height * 1.3));
                paint.getTextBounds((String) getTag(), 0, 1, bounds);
                this.width = bounds.width();
                this.height = bounds.height();
                textSized = true;
            }
        }
    }

    public void adjustHeight() {
        if (this.getDrawable() != null && this.getDrawable() instanceof VectorDrawableCompat) {
            this.height = (int) ((float) this.width * ((VectorDrawableCompat) this.getDrawable()).getIntrinsicHeight() / ((VectorDrawableCompat) this.getDrawable()).getIntrinsicWidth());
        }
    }

    public void adjustWidth() {
        if (this.getDrawable() != null && this.getDrawable() instanceof VectorDrawableCompat) {
            this.width = (int) ((float) this.height * ((VectorDrawableCompat) this.getDrawable()).getIntrinsicWidth() / ((VectorDrawableCompat) this.getDrawable()).getIntrinsicHeight());
        }
    }

    /**
     * The returned Rect is the shared field, so a later call or a text measurement overwrites it;
     * callers should copy it if they keep it.
     */
    public Rect getBound() {
        bounds.set((int) getX(), (int) getY(), (int) getX() + width, (int) getY() + height);
        return bounds;
    }

    public Rect getBoundWithOffset(int offset) {

        // A negative rotation grows the box up and left by offset; any other rotation grows it
        // down and right.
        if (getRotation() < 0) {
            bounds.set((int) getX() - offset, (int) getY() - offset, (int) getX() + width, (int) getY() + height);
        } else {
            bounds.set((int) getX(), (int) getY(), (int) getX() + width + offset, (int) getY() + height + offset);
        }
        return bounds;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (!GameActivity.resumed) return;
        if (this.getDrawable() != null) {
            super.onDraw(canvas);
        }
        if (getTag() != null && getTag() instanceof PlacedItem) {
            paint.setAlpha(255);
            String content = (String) ((PlacedItem) getTag()).sprite.content;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(((PlacedItem) getTag()).sprite.textColor);
            // The baseline uses the current contents of bounds, whichever of the text measurement,
            // getBound or getBoundWithOffset wrote it last.
            canvas.drawText(content, 0, height / 2 + bounds.height() / 2, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The outline stroke is 3% of the text size, drawn over the fill.
            paint.setStrokeWidth((int) (paint.getTextSize() * 0.03f));
            paint.setColor(Color.BLACK);
            canvas.drawText(content, 0, height / 2 + bounds.height() / 2, paint);
        }
        if (getTag() != null && getTag() instanceof String) {
            paint.setAlpha(255);
            String content = (String) getTag();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
            canvas.drawText(content, 0, height / 2 + bounds.height() / 2, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((int) (paint.getTextSize() * 0.03f));
            paint.setColor(Color.BLACK);
            canvas.drawText(content, 0, height / 2 + bounds.height() / 2, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a drawable the parent's specs pass through unchanged, so text-only views are
        // measured by the base class.
        if (this.getDrawable() != null) {
            this.fitToDrawable();
            widthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(
                            width, MeasureSpec.EXACTLY);
            heightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(
                            height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                // Any exception while setting the key is ignored, and the touch is always passed
                // to the base class.
                FirebaseCrashlytics.getInstance().setCustomKey("click-view", this.getClass().getName());
            } catch (Exception ignored) {

            }
        }
        return super.onTouchEvent(event);
    }

}
