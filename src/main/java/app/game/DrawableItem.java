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

    public DrawableItem(GameActivity g, VectorDrawableCompat pd) {
        source = pd;
        activity = g;
        content = pd;
    }

    public DrawableItem(GameActivity g, Object p) {
        source = p;
        activity = g;

        // content stays null for sources other than Integer or String, and then every draw method
        // draws nothing.
        if (p instanceof Integer) {
            content = GameActivity.gameResources.loadDrawable((Integer) p);
        }

        if (p instanceof String) {
            content = (String) p;
        }
    }

    public DrawableItem(GameActivity g, Object p, boolean t) {
        source = p;
        activity = g;

        if (p instanceof Integer) {
            // mutate() gives this item drawable state not shared with other drawables from the
            // same resource, so alpha and filters set here stay local.
            content = GameActivity.gameResources.loadDrawable((Integer) p).mutate();
        }

        if (p instanceof String) {
            content = (String) p;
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
            // width=80, height=60 gives g1=120, which is too wide, so height becomes 40. With width of 0 only the
            // width is derived.
            int g1 = (int) ((float) height * ((VectorDrawableCompat) content).getIntrinsicWidth() / ((VectorDrawableCompat) content).getIntrinsicHeight());
            if (g1 > width && width > 0) {
                height = (int) ((float) width * ((VectorDrawableCompat) content).getIntrinsicHeight() / ((VectorDrawableCompat) content).getIntrinsicWidth());
            } else {
                width = g1;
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

            int p = width;
            if (height > p) {
                p = height;
            }

            // A negative inset grows the shadow by 3% of the longer side, e.g. width=200, height=100 gives
            // p=-6, six pixels out on every side.
            p = -(int) (p * 0.03);
            setInsetBounds(shadowDrawable, p, p);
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

            int p = width;
            if (height > p) {
                p = height;
            }

            // A positive inset shrinks the tinted highlight by 3% of the longer side, so the gray
            // copy shows around it as a rim.
            p = (int) (p * 0.03);
            setInsetBounds(highlightDrawable, p, p);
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

    public void drawTinted(Canvas canvas, int color, PorterDuff.Mode p) {
        if (content != null && content instanceof VectorDrawableCompat) {
            updateBounds();

            if (rotation != 0) {
                canvas.save();
                canvas.rotate(rotation, ((VectorDrawableCompat) content).getBounds().centerX(), ((VectorDrawableCompat) content).getBounds().centerY());
            }

            ((VectorDrawableCompat) content).setAlpha(255);
            ((VectorDrawableCompat) content).setColorFilter(color, p);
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
    public void setBounds(Rect p) {
        if (content != null && content instanceof VectorDrawableCompat) {
            x = p.left;
            y = p.top;

            width = p.width();
            height = p.height();

            ((VectorDrawableCompat) content).setBounds(p);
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
