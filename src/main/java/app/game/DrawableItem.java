package app.game;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.elmero.kids.GameActivity;

public class DrawableItem {

    public Object content = null;

    public int textColor = Color.BLACK;
    public Object source = null;
    private GameActivity activity = null;
    private Drawable shadowDrawable = null;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    private Drawable highlightDrawable = null;
    private final Paint textPaint = new Paint();
    private final Rect textBounds = new Rect();
    private final Rect boundsRect = new Rect();

    public int rotation = 0;

    public DrawableItem(GameActivity activity, VectorDrawableCompat drawable) {
        source = drawable;
        this.activity = activity;
        content = drawable;
    }

    public DrawableItem(GameActivity activity, Object source) {
        this.source = source;
        this.activity = activity;

        // content stays null for sources other than Integer or String, and then every draw method
        // draws nothing.
        if (source instanceof Integer) {
            content = GameActivity.gameResources.loadDrawable((Integer) source);
        }

        if (source instanceof String) {
            content = source;
        }
    }

    public DrawableItem(GameActivity activity, Object source, boolean mutate) {
        this.source = source;
        this.activity = activity;

        if (source instanceof Integer) {
            // mutate() gives this item drawable state not shared with other drawables from the
            // same resource, so alpha and filters set here stay local.
            content = GameActivity.gameResources.loadDrawable((Integer) source).mutate();
        }

        if (source instanceof String) {
            content = source;
        }
    }

    // Places the drawable on the item's bounds, shrunk by dx/dy on each side (negative values enlarge it).
    private void setInsetBounds(Drawable drawable, int dx, int dy) {
        if (drawable != null) {
            drawable.setBounds(x + dx, y + dy, x + width - dx, y + height - dy);
        }
    }

    public void adjustHeight() {
        if (content != null && content instanceof VectorDrawableCompat) {
            // Keeps the aspect ratio, e.g. intrinsic 100x50 with width=80 gives height=40.
            height = (int) ((float) width * ((VectorDrawableCompat) content).getIntrinsicHeight() / ((VectorDrawableCompat) content).getIntrinsicWidth());
        }
    }

    public void fitTextToBounds() {
        if (content != null && content instanceof VectorDrawableCompat) {
            // Fits the drawable inside width by height and keeps its aspect ratio. Intrinsic 100x50 with
            // width=80, height=60 gives fitWidth=120, which is too wide, so height becomes 40. With
            // width of 0 only the width is derived.
            int fitWidth = (int) ((float) height * ((VectorDrawableCompat) content).getIntrinsicWidth() / ((VectorDrawableCompat) content).getIntrinsicHeight());
            if (fitWidth > width && width > 0) {
                height = (int) ((float) width * ((VectorDrawableCompat) content).getIntrinsicHeight() / ((VectorDrawableCompat) content).getIntrinsicWidth());
            } else {
                width = fitWidth;
            }
        }

        if (content != null && content instanceof String) {
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(GameActivity.gameResources.typeface);
            textPaint.setTextSize((int) (height * 1.3));
            // Only the first character is measured, so content needs at least one character, and
            // width, height then describe that character alone. Text size is 1.3 times the old height.
            textPaint.getTextBounds((String) content, 0, 1, textBounds);
            width = textBounds.width();
            height = textBounds.height();
        }
    }

    public void adjustWidth() {
        if (content != null && content instanceof VectorDrawableCompat) {
            width = (int) ((float) height * ((VectorDrawableCompat) content).getIntrinsicWidth() / ((VectorDrawableCompat) content).getIntrinsicHeight());
        }
    }

    public void release() {
        source = null;
        // With content null, every draw method does nothing.
        content = null;
        activity = null;
        shadowDrawable = null;
        highlightDrawable = null;
    }

    public void draw(Canvas canvas) {
        drawWithAlpha(canvas, 255);
    }

    public void drawWithAlpha(Canvas canvas, int alpha) {
        // Nothing is drawn while the activity is not resumed.
        if (!GameActivity.resumed) {
            return;
        }

        if (content != null && content instanceof VectorDrawableCompat) {

            // Bounds are refreshed from x, y, width, height first so the rotation pivot and drawn area
            // follow the current position. The filter is cleared because drawTinted and the shadow
            // leave one on content.
            updateBounds();

            if (rotation != 0) {
                canvas.save();
                canvas.rotate(rotation, ((VectorDrawableCompat) content).getBounds().centerX(), ((VectorDrawableCompat) content).getBounds().centerY());
            }

            ((VectorDrawableCompat) content).setAlpha(alpha);
            ((VectorDrawableCompat) content).setColorFilter(null);
            ((VectorDrawableCompat) content).draw(canvas);

            if (rotation != 0) {
                canvas.restore();
            }
        }

        if (content != null && content instanceof String) {
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(textColor);
            textPaint.setAlpha(alpha);
            // The baseline centers the text using textBounds from the last measure. Fill is drawn
            // first, then a black outline 3% of the text size wide, both at alpha.
            canvas.drawText((String)content, x, y+height/2+textBounds.height()/2, textPaint);

            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth((int)(textPaint.getTextSize()*0.03f));
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(alpha);

            canvas.drawText((String)content, x, y+height/2+textBounds.height()/2, textPaint);
        }
    }

    public void drawShadow(Canvas canvas, int alpha) {
        if (content != null && content instanceof VectorDrawableCompat) {

            if (shadowDrawable == null) {
                // mutate() on a Drawable returns that same drawable, so the shadow's gray filter,
                // alpha and inset bounds land on content itself; drawWithAlpha and drawTinted
                // reset alpha and filter before drawing, so they are set again on every draw.
                shadowDrawable = ((VectorDrawableCompat) content).mutate();
            }
            shadowDrawable.setAlpha(160);
            shadowDrawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);

            int inset = width;
            if (height > inset) {
                inset = height;
            }

            // A negative inset grows the shadow by 3% of the longer side, e.g. width=200, height=100 gives
            // inset=-6, six pixels out on every side.
            inset = -(int) (inset * 0.03);
            setInsetBounds(shadowDrawable, inset, inset);
            shadowDrawable.draw(canvas);

            if (highlightDrawable == null) {
                // Needs source to be an Integer resource id and activity to be set. This cache is
                // shared with drawGlow, so whichever method fills it first fixes its alpha and
                // tint.
                highlightDrawable = VectorDrawableCompat.create(activity.getResources(), (Integer) source, activity.getTheme()).mutate();
                highlightDrawable.setAlpha(80);
            }

            setInsetBounds(highlightDrawable, 0, 0);
            highlightDrawable.draw(canvas);
        }

        if (content != null && content instanceof String) {
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(textColor);
            textPaint.setAlpha(alpha);
            canvas.drawText((String)content, x, y+height/2+textBounds.height()/2 , textPaint);

            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth((int)(height*0.03));
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(alpha);

            canvas.drawText((String)content, x, y+height/2+textBounds.height()/2, textPaint);
        }
    }

    public void drawGlow(Canvas canvas, int color) {
        if (content != null && content instanceof VectorDrawableCompat) {
            if (rotation != 0) {
                canvas.save();
                canvas.rotate(rotation, ((VectorDrawableCompat) content).getBounds().centerX(), ((VectorDrawableCompat) content).getBounds().centerY());
            }

            if (shadowDrawable == null) {
                shadowDrawable = ((VectorDrawableCompat) content).mutate();
            }
            shadowDrawable.setAlpha(160);
            shadowDrawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);

            setInsetBounds(shadowDrawable, 0, 0);
            shadowDrawable.draw(canvas);

            if (highlightDrawable == null) {
                highlightDrawable = VectorDrawableCompat.create(activity.getResources(), (Integer) source, activity.getTheme()).mutate();
                highlightDrawable.setAlpha(140);
                highlightDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            int inset = width;
            if (height > inset) {
                inset = height;
            }

            // A positive inset shrinks the tinted highlight by 3% of the longer side, so the gray
            // copy shows around it as a rim.
            inset = (int) (inset * 0.03);
            setInsetBounds(highlightDrawable, inset, inset);
            highlightDrawable.draw(canvas);

            if (rotation != 0) {
                canvas.restore();
            }
        }

        if (content != null && content instanceof String) {
            textPaint.setStyle(Paint.Style.FILL);
            // Text ignores color here and is drawn as a translucent black fill and outline.
            textPaint.setColor(Color.argb(60, 0, 0, 0));
            canvas.drawText((String)content, x, y+height/2+textBounds.height()/2, textPaint);

            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth((int)(height*0.03));
            textPaint.setColor(Color.argb(120, 0, 0, 0));
            canvas.drawText((String)content, x, y+height/2+textBounds.height()/2, textPaint);
        }
    }

    public void drawTinted(Canvas canvas, int color, PorterDuff.Mode mode) {
        if (content != null && content instanceof VectorDrawableCompat) {
            updateBounds();

            if (rotation != 0) {
                canvas.save();
                canvas.rotate(rotation, ((VectorDrawableCompat) content).getBounds().centerX(), ((VectorDrawableCompat) content).getBounds().centerY());
            }

            ((VectorDrawableCompat) content).setAlpha(255);
            ((VectorDrawableCompat) content).setColorFilter(color, mode);
            ((VectorDrawableCompat) content).draw(canvas);

            if (rotation != 0) {
                canvas.restore();
            }
        }
    }

    /**
     * Returns one reused Rect that every call overwrites; copy it to keep a value.
     */
    public Rect getBoundsRect() {
        boundsRect.set(x, y, x + width, y + height);
        return boundsRect;
    }

    public void updateBounds() {
        if (content != null && content instanceof VectorDrawableCompat) {
            ((VectorDrawableCompat) content).setBounds(x, y, x + width, y + height);
        }
    }

    /**
     * Only vector items take the new rectangle; text items keep their x, y, width, height.
     */
    public void setBounds(Rect bounds) {
        if (content != null && content instanceof VectorDrawableCompat) {
            x = bounds.left;
            y = bounds.top;

            width = bounds.width();
            height = bounds.height();

            ((VectorDrawableCompat) content).setBounds(bounds);
        }
    }

    /**
     * content must be a non-empty String; only its first character sets width and height.
     */
    public void measureText(int textSize) {
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(GameActivity.gameResources.typeface);
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds((String) content, 0, 1, textBounds);
        width = textBounds.width();
        height = textBounds.height();
    }
}
