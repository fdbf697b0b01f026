/*
 * Builds a horizontal bar of image buttons that sits centred at the bottom of a RelativeLayout
 * parent, over a translucent trapezoid drawn behind the buttons. The bar's height is fixed when it
 * is constructed. addButton gives every button 90% of that height and puts a gap of half the bar
 * height before each button except the first. After all buttons are added, layoutButtons must be
 * called once: it sums the buttons' widths to set the bar width, the padding and the parent layout
 * params. onDraw uses those same height and width fields.
 */
package app.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elmero.kids.GameActivity;
import com.elmero.kids._AppCompatImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class ButtonBar extends LinearLayout {

    private GameActivity activity = null;

    private final Paint paint = new Paint();

    public int height = 0;
    private int width = 0;
    
    private final Path path = new Path();
    public int fillColor = Color.argb(100, 0, 0, 0);

    public ButtonBar(Context context){
        super(context);

        activity = (GameActivity) context;
        
        // The bar is 12% of the screen height, for example 120 px on a 1000 px screen.
        height = (int)(GameActivity.gameResources.screenHeight*0.12);

        setId(IdGenerator.next());
        
        setWillNotDraw(false);
    }
    
    public void addButton(VectorDrawableCompat drawable, OnClickListener listener){
        // Button:
        _AppCompatImageView button = new _AppCompatImageView(activity);
        // Height and drawable are set before adjustWidth, and button.width is read only after that
        // call.
        button.height = (int)(height*0.9);
        button.setImageDrawable(drawable);
        button.adjustWidth();
        button.setOnClickListener(listener);

        LayoutParams layoutParams = new LayoutParams(button.width, button.height);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // With a 120 px bar, every button after the first gets a 60 px left margin.
        if(getChildCount()>0) {
            layoutParams.setMargins((int) (height*0.5), 0, 0, 0);
        }

        layoutParams.weight = 1.0f;
        addView(button, layoutParams);
    }

    public void layoutButtons() {

        // Calculate width:
        width = 0;
        for(int n=0; n<getChildCount(); n++){
            width += ((_AppCompatImageView)getChildAt(n)).width;
        }
        // There must be at least one button, because this divides by the child count.
        int averageWidth = width / getChildCount();
        // For example, widths 100, 140 and 120 with a 120 px bar give 360 + 60*2 + 120 = 600 px.
        // The extra average width is used up by marginX padding, 60 px on each side.
        width += ((int)(height*0.5)) * (getChildCount()-1) + averageWidth;

        int marginX = averageWidth / 2;
        
        setPadding(marginX, (int)(height*0.05), marginX, (int)(height*0.05));

        // Set LayoutParams:
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        
        // These params only work when the parent is a RelativeLayout.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        activity = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Trapezoid background:
        path.reset();

        int h = height;
        int w = width;

        // The trapezoid's base is the bar's full bottom edge, and its top edge runs from 20% to
        // 80% of the width at 60% of the height. With a 600x120 bar, it covers y 72 to 120.
        path.moveTo(0, h);
        path.lineTo(w, h);
        path.lineTo(w*0.8f, h*0.6f);
        path.lineTo(w*0.2f, h*0.6f);
        path.lineTo(0, h);

        paint.setColor(fillColor);
        canvas.drawPath(path, paint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
