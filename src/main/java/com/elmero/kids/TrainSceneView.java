/*
 * Builds a hillside railway scene: onDraw paints the sky or night backdrop, ground, trees and
 * rails, while child views carry the sun or moon, drifting clouds, smoke puffs, a locomotive and
 * six wagons. On attach it adds a button bar, refreshes the tag-2 scenery children, and 100 ms
 * later builds the train. The train rolls in along a curved track whose samples in GroundProfile
 * give each wagon its height and tilt. When that ride ends, a main-looper handler chain emits a
 * smoke puff about every second while GameActivity.state is 2. Tapping a wagon runs an ad flow,
 * then swaps the activity's content for another screen.
 */
package com.elmero.kids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.game.ButtonBar;
import app.game.DrawableItem;
import app.game.IdGenerator;

import java.util.ArrayList;
import java.util.Timer;

public class TrainSceneView extends RelativeLayout implements View.OnTouchListener {
    /**
     * initView turns on anti-aliasing and bitmap filtering and turns off dithering for this paint.
     */
    private final Paint paint = new Paint();

    /**
     * Set in initView by casting the constructor's context, so this view must be created with a
     * GameActivity; nearly every listener and child view below goes through it.
     */
    private GameActivity activity = null;

    /**
     * Drawn full-screen in onDraw only while GameActivity.timeOfDay is below 3; at 3 the night
     * colour replaces it.
     */
    private Drawable skyDrawable = null;
    /**
     * Loaded by updateSunMoon only when timeOfDay is 0 and drawn straight onto the canvas; for 1
     * to 3 the sun or moon is the sunView child instead.
     */
    private VectorDrawableCompat sunDrawable = null;
    /**
     * Animated sun or moon child, tagged 2 so the tag-2 sweeps in refreshScene and
     * stopTimerAndClear remove it along with clouds and smoke.
     */
    private _AppCompatImageView sunView = null;
    /**
     * Edge length of the sun or moon, recomputed by updateSunMoon as 40% of screen height, for
     * example 240 px on a 600 px tall screen.
     */
    private int sunSize = 0;

    /**
     * Both ground layers are drawn in onDraw with oversized bounds and darkened by a colour filter
     * at night.
     */
    private Drawable groundDrawable = null;
    private Drawable ground2Drawable = null;

    /**
     * Loaded by addClouds only for timeOfDay 1 or 2; onDraw checks just the left one for null, so
     * both must be set together.
     */
    private VectorDrawableCompat cloudLeftDrawable = null;
    private VectorDrawableCompat cloudRightDrawable = null;

    /**
     * Drawn last in onDraw across the bottom fifth of the screen.
     */
    private VectorDrawableCompat railroadDrawable = null;

    /**
     * Created once by createTrees and drawn in onDraw, tinted at night.
     */
    private DrawableItem treesLeft = null;
    private DrawableItem treesRight = null;

    /**
     * Shared by every star item from the current spawnStars call; nulled when no stars are needed.
     */
    private VectorDrawableCompat starDrawable = null;
    /**
     * Holds DrawableItem objects. spawnStars releases and refills it, and onDraw paints it at
     * night.
     */
    private final ArrayList stars = new ArrayList();
    /**
     * Samples of the current track, rebuilt by each buildTrack call and read by buildTrain for
     * start positions and wagon placement.
     */
    private final GroundProfile groundProfile = new GroundProfile();

    /**
     * Locomotive view; animateSmoke does nothing while it is null, so smoke starts only after
     * buildTrain.
     */
    private _AppCompatImageView trainView = null;

    /**
     * One of the two is picked at random for each smoke puff.
     */
    private VectorDrawableCompat smokeDrawable1 = null;
    private VectorDrawableCompat smokeDrawable2 = null;
    /**
     * WagonView instances in coupling order; a wagon's index i sets how far behind the locomotive
     * it sits.
     */
    private final ArrayList wagons = new ArrayList();

    /**
     * True while the entrance ride runs and false once it ends; animateSmoke picks the chimney
     * offset from it.
     */
    private boolean trainActive = false;
    /**
     * stopTimerAndClear cancels and purges it when it is non-null.
     */
    private Timer timer = null;
    /**
     * Quadratic curve from buildTrack; both the sampled profile and the locomotive animation
     * measure this same path.
     */
    private Path trackPath = null;
    /**
     * Resolved in initView from R.color.sky_night and painted as the whole backdrop when timeOfDay
     * is 3.
     */
    private int skyNightColor = 0;


    /**
     * Three parallel lists indexed together, where entry i holds the point at i/100 of the track's
     * length and a tilt. Lookups match by x within 1% of screen width.
     */
    class GroundProfile
    {
        final ArrayList<Float> xs = new ArrayList<>();
        final ArrayList<Float> ys = new ArrayList<>();
        final ArrayList<Float> rotations = new ArrayList<>();

        /**
         * Appending to all three lists at once keeps their indices aligned, which yAt and
         * rotationAt depend on.
         */
        void add(float x, float y, float rotation)
        {
            xs.add(x);
            ys.add(y);
            rotations.add(rotation);
        }

        void clear()
        {
            xs.clear();
            ys.clear();
            rotations.clear();
        }

        /**
         * Scans in list order and returns the y of the first sample whose truncated x lies
         * strictly within 1% of screen width of the truncated x. It returns 0 for x at or below 0
         * or when nothing matches, and callers read 0 as off the track. Example: screen width 1000
         * gives a tolerance of 10, so x = 305.7 matches a sample whose truncated x is 296 to 314.
         * The samples sit about 1% of the width apart, so such a window usually holds one. Below a
         * screen width of 100 the tolerance truncates to 0 and nothing ever matches.
         */
        float yAt(float x)
        {
            if (x>0)
            {
                for (int i = 0; i<xs.size(); i++)
                {
                    // The tolerance is cast to int separately, so for example 0.01 × 1250 = 12.5
                    // becomes 12.
                    if ((int)(float)xs.get(i) > (int)x-(int)(0.01*GameActivity.gameResources.screenWidth) && (int)(float)xs.get(i) < (int)x+(int)(0.01*GameActivity.gameResources.screenWidth))
                    {
                        return ys.get(i);
                    }
                }
            }

            return 0;
        }

        /**
         * Uses the same match rule as yAt but returns the stored tilt. A real tilt of 0 and no
         * match both return 0, and buildTrain skips setRotation in either case.
         */
        float rotationAt(float x)
        {
            if (x>0)
            {
                for (int i = 0; i<xs.size(); i++)
                {
                    if ((int)(float)xs.get(i) > (int)x-(int)(0.01*GameActivity.gameResources.screenWidth) && (int)(float)xs.get(i) < (int)x+(int)(0.01*GameActivity.gameResources.screenWidth))
                    {
                        return rotations.get(i);
                    }
                }
            }

            return 0;
        }
    }

    /**
     * Image view that paints its DrawableItem sprites first and then the wagon drawable over them.
     * The drawable is scaled to the full width and aligned to the bottom edge.
     */
    private class WagonView extends _AppCompatImageView
    {
        /**
         * Sprites are painted only when this is 0; every wagon in buildTrain sets 0.
         */
        int spriteMode = 0;
        /**
         * y at which the drawable starts, chosen so its bottom meets the view's height.
         */
        int top = 0;
        /**
         * Drawable height after scaling it to the view's width with its intrinsic aspect ratio.
         */
        int drawnHeight = 0;
        /**
         * Baseline 10% of the drawn height below the top; buildTrain places each sprite's y
         * relative to it.
         */
        int spriteBaseY = 0;
        final ArrayList<DrawableItem> sprites = new ArrayList<>();

        public WagonView(Context context)
        {
            super(context);
        }

        /**
         * super.onDraw is not called, so the drawable is placed only by the bounds set here and
         * the ImageView's own scaling plays no part. The sprites are drawn first, so the wagon
         * body covers their lower edges.
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
            if (spriteMode == 0)
            {
                for (int i = 0; i<sprites.size(); i++)
                {
                    sprites.get(i).draw(canvas);
                }
            }

            if (getDrawable() != null) {
                getDrawable().setBounds(0, top, width, height);
                getDrawable().draw(canvas);
            }
        }

        /**
         * The drawable must be an VectorDrawableCompat, because it is cast here. Passing null or another type
         * throws.
         */
        @Override
        public void setImageDrawable(Drawable drawable)
        {
            // The width and height fields are read below, so buildTrain sets them before calling
            // this.
            super.setImageDrawable(drawable);

            // Example: width 200 and an intrinsic size of 100 × 60 give drawnHeight 120; with
            // height 300, top is 180 and spriteBaseY is 180 + 12 = 192.
            drawnHeight = (int)((float)width * ((VectorDrawableCompat)getDrawable()).getIntrinsicHeight() / ((VectorDrawableCompat)getDrawable()).getIntrinsicWidth());
            top = height - drawnHeight;
            spriteBaseY = top + (int)(0.1f * drawnHeight);
        }
    }

    // Samples the rising track curve into 101 points with position and tilt.
    private void buildTrack() {
        // Clearing first keeps the profile at exactly 101 samples, matching the index 100 that
        // buildTrain reads.
        groundProfile.clear();
        trackPath = new Path();
        // The curve starts on the left edge at 66% of screen height.
        trackPath.moveTo(0, (int) (0.66 * GameActivity.gameResources.screenHeight));
        // Relative control point at half width and 20% of height higher, ending on the right edge
        // at the start height. On a 1000 × 600 screen this runs from (0, 396) through control
        // (500, 276) to (1000, 396), peaking at y = 336 midway.
        trackPath.rQuadTo((int) (0.5 * GameActivity.gameResources.screenWidth), -(int) (0.2 * GameActivity.gameResources.screenHeight), GameActivity.gameResources.screenWidth, 0);

        PathMeasure pm = new PathMeasure(trackPath, false);
        float[] position = {0.0f, 0.0f};
        for (int i = 0; i <= 100; i++) {
            // Distances are spread evenly along the arc length, not evenly in x.
            float distance = i * pm.getLength() / 100f;
            pm.getPosTan(distance, position, null);
            // The tilt rises linearly from -12° at i = 0 to +16° at i = 100, separate from the
            // curve's real slope; at i = 25 it is -12 + 7 = -5°.
            groundProfile.add(position[0], position[1], -12f + (28f * i / 100f));
        }
    }

    /**
     * Handler on the main looper. Any message runs animateSmoke with every throwable swallowed;
     * scheduleCycle posts its runnables here, and onDetachedFromWindow removes all pending
     * callbacks and messages.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            try {
                animateSmoke();
            } catch (Throwable e) {

            }
        }
    };

    /**
     * Adds one smoke puff child at the chimney and animates it along a short curve while it grows
     * and fades, then removes it. The guards skip the puff when there is no locomotive, the game
     * is not resumed, or the locomotive is hidden.
     */
    private void animateSmoke() {
        synchronized (this) {
            if (trainView == null) {
                return;
            }

            if (!GameActivity.resumed) {
                return;
            }

            if (trainView.getVisibility() != VISIBLE) {
                return;
            }

            // While moving, the puff starts 11% across and 2% down the locomotive; for a train at
            // (200, 300) sized 300 × 180 that is (233, 303).
            int smokeX = (int) trainView.getX() + (int) (0.11f * trainView.getWidth());
            int smokeY = (int) trainView.getY() + (int) (0.02f * trainView.getHeight());

            if (!trainActive) {
                // At rest the chimney offset is 18% across and 10% above, giving (254, 282) for
                // the same train.
                smokeX = (int) trainView.getX() + (int) (0.18f * trainView.getWidth());
                smokeY = (int) trainView.getY() - (int) (0.1f * trainView.getHeight());
            }

            final AppCompatImageView smoke = new AppCompatImageView(activity);
            // Tag 2 marks the puff as transient scenery for the tag-2 sweeps in refreshScene and
            // stopTimerAndClear.
            smoke.setTag(2);

            int smokeVariant = GameActivity.random.nextInt(2);

            if (smokeVariant == 0) {
                smoke.setImageDrawable(smokeDrawable1);
            }

            if (smokeVariant == 1) {
                smoke.setImageDrawable(smokeDrawable2);
            }

            // The puff is 5% of the locomotive's height, and its width follows the drawable's
            // aspect ratio. A 180 px locomotive gives a 9 px puff, and a 40 × 30 drawable makes it
            // 12 px wide.
            int smokeHeight = (int) (0.05 * trainView.getHeight());
            int smokeWidth = (int) ((float) smokeHeight * smoke.getDrawable().getIntrinsicWidth() / smoke.getDrawable().getIntrinsicHeight());

            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(smokeWidth, smokeHeight);
            // The margins put the puff's layout position at the chimney before any animation moves
            // it.
            llp.setMargins(smokeX, smokeY, 0, 0);
            smoke.setLayoutParams(llp);
            addView(smoke);

            final Path smokePath = new Path();
            smokePath.moveTo(smokeX, smokeY);
            // Drift path: control point 1% of width left and 10% of height up, end 5% right and
            // 20% up. From (300, 200) on a 1000 × 600 screen that is control (290, 140) and end
            // (350, 80).
            smokePath.quadTo(smokeX - (int) (0.01 * GameActivity.gameResources.screenWidth), smokeY - (int) (0.1 * GameActivity.gameResources.screenHeight), smokeX + (int) (0.05 * GameActivity.gameResources.screenWidth), smokeY - (int) (0.2 * GameActivity.gameResources.screenHeight));
            final PathMeasure pm = new PathMeasure(smokePath, false);
            float[] position = {0.0f, 0.0f};
            // These two reads only supply start and end X values for the animator; the update
            // listener sets both X and Y from the path on every frame.
            pm.getPosTan(0f * pm.getLength(), position, null);
            int startX = (int) position[0];
            pm.getPosTan(pm.getLength(), position, null);
            int endX = (int) position[0];

            ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(smoke, X, startX, endX);
            objectAnimatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Pausing cancels the puff; cancel also runs onAnimationEnd, which removes the
                    // view.
                    if (!GameActivity.resumed) {
                        animation.cancel();
                        return;
                    }

                    // The animated fraction is mapped to arc length, so the puff follows the curve
                    // rather than the animator's straight X range.
                    pm.getPosTan(animation.getAnimatedFraction() * pm.getLength(), position, null);
                    smoke.setX(position[0]);
                    smoke.setY(position[1]);
                }
            });

            objectAnimatorX.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);

                    // The puff may already have been removed by a tag-2 sweep, so it is removed
                    // only while it still has a parent.
                    if (smoke.getParent() != null)
                    {
                        ((RelativeLayout)smoke.getParent()).removeView(smoke);
                    }
                }
            });

            // Scaling to 5× on both axes happens together with the fade. The accelerate
            // interpolator keeps the puff mostly opaque early and fades it quickly near the end.
            Animator growAnimX = ObjectAnimator.ofFloat(smoke, "ScaleX", 1f, 5f);
            Animator growAnimY = ObjectAnimator.ofFloat(smoke, "ScaleY", 1f, 5f);
            Animator alphaAnim = ObjectAnimator.ofFloat(smoke, "alpha", 1.0f, 0.0f);
            alphaAnim.setInterpolator(new AccelerateInterpolator());

            final AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(objectAnimatorX, growAnimX, growAnimY, alphaAnim);
            // One duration for all four animators keeps drift, growth and fade in step over 1.5 s.
            animSet.setDuration(1500);
            animSet.start();
        }
    }

    public TrainSceneView(Context context) {
        super(context);
        // initView casts the context to GameActivity, so other contexts fail here.
        initView(context);
    }

    private void openStorePage() {
        try {
            // Tries the store app's market scheme first.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.paid"));
            activity.startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            // Falls back to the web page when no app handles the market URI; an
            // ActivityNotFoundException from this second call is not caught here.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.paid"));
            activity.startActivity(i);
        }
    }

    /**
     * Builds the modal settings panel. Every change is written straight into GameActivity.gameResources
     * and persisted when the dialog is dismissed, including when it is cancelled with Back.
     */
    private void showSettingsDialog() {
        // Dialog owned by the activity. Its content is built in code below and shown at the end.
        final Dialog settingsDialog = new Dialog(activity);

        settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back also cancels the dialog, and that still triggers the dismiss listener's save.
        settingsDialog.setCancelable(true);

        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (activity != null)
                {
                    // Runs on every dismissal, so toggles made below are saved only when the
                    // dialog closes.
                    activity.saveSettings();
                }
            }
        });

        // Example: a 600 px tall screen gives a 360 px panel, 504 px wide, with a 25 px margin.
        int panelHeight = (int) (0.6*GameActivity.gameResources.screenHeight);
        int margin = (int) (0.07f * panelHeight);
        int panelWidth = (int) (1.4f * panelHeight);
        LayoutParams lp = new LayoutParams(panelWidth, panelHeight);

        RelativeLayout main_layout = new RelativeLayout(activity);
        main_layout.setWillNotDraw(false);
        main_layout.setBackgroundColor(Color.TRANSPARENT);
        // The panel drawable replaces the transparent colour set just before it as the background.
        main_layout.setBackgroundResource(R.drawable.menu_panel);
        int pad = (int) (0.03 * GameActivity.gameResources.screenHeight);
        main_layout.setPadding(pad, pad, pad, pad);
        settingsDialog.addContentView(main_layout, lp);

        final _AppCompatImageView setup_header = new _AppCompatImageView(activity);
        setup_header.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.menu_setup));
        // The header and both check images are 12% of the panel's height.
        setup_header.height = (int)(panelHeight*0.12);
        // IDs from IdGenerator let later rows use BELOW rules against this header.
        setup_header.setId(IdGenerator.next());
        setup_header.adjustWidth();
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(0, 0);
        llp.setMargins(margin, margin, 0, 0);
        llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        setup_header.setLayoutParams(llp);
        main_layout.addView(setup_header);

        final _AppCompatImageView sound_check = new _AppCompatImageView(activity);
        TextView sound_label = new TextView(activity);
        // The label and its check image share the same toggle, so tapping either flips
        // soundEnabled between 1 and 0 and refreshes the check image.
        sound_label.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GameActivity.gameResources.soundEnabled = 1-GameActivity.gameResources.soundEnabled;
                sound_check.setImageDrawable(GameActivity.gameResources.loadDrawable(GameActivity.gameResources.soundEnabled==1?R.drawable.menu_check_on:R.drawable.menu_check_off));
            }
        });
        sound_label.setText(activity.getString(R.string.sounds));
        sound_label.setTypeface(GameActivity.gameResources.typeface);
        sound_label.setTextColor(Color.parseColor("#fbb040"));
        sound_label.setId(IdGenerator.next());
        // Text size in pixels is 6% of screen height, for example 36 px on a 600 px screen.
        sound_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (GameActivity.gameResources.screenHeight * 0.06));
        llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Each row hangs BELOW the previous row's view, so every ID must be set before a later
        // rule refers to it.
        llp.addRule(RelativeLayout.BELOW,setup_header.getId());
        llp.setMargins(margin, margin, 0, 0);
        sound_label.setLayoutParams(llp);
        main_layout.addView(sound_label);

        sound_check.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GameActivity.gameResources.soundEnabled = 1-GameActivity.gameResources.soundEnabled;
                sound_check.setImageDrawable(GameActivity.gameResources.loadDrawable(GameActivity.gameResources.soundEnabled==1?R.drawable.menu_check_on:R.drawable.menu_check_off));
            }
        });
        // The initial image reflects the stored flag; only a value of exactly 1 shows as on.
        sound_check.setImageDrawable(GameActivity.gameResources.soundEnabled==1?GameActivity.gameResources.loadDrawable(R.drawable.menu_check_on):GameActivity.gameResources.loadDrawable(R.drawable.menu_check_off));
        sound_check.height = (int)(panelHeight*0.12);
        sound_check.setId(IdGenerator.next());
        sound_check.adjustWidth();
        llp = new RelativeLayout.LayoutParams(0, 0);
        // Check images sit against the right edge at the same vertical rule as their label on the
        // left.
        llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        llp.addRule(RelativeLayout.BELOW,setup_header.getId());
        llp.setMargins(0, margin, margin, 0);
        sound_check.setLayoutParams(llp);
        main_layout.addView(sound_check);

        final _AppCompatImageView screen_on_setting_check = new _AppCompatImageView(activity);
        TextView screen_on_setting_label = new TextView(activity);
        // Flips screenOnSetting between 1 and 0. The value is kept in gameResources and saved on
        // dismiss, and this dialog does not apply it.
        screen_on_setting_label.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GameActivity.gameResources.screenOnSetting = 1-GameActivity.gameResources.screenOnSetting;
                screen_on_setting_check.setImageDrawable(GameActivity.gameResources.loadDrawable(GameActivity.gameResources.screenOnSetting==1?R.drawable.menu_check_on:R.drawable.menu_check_off));
            }
        });
        screen_on_setting_label.setId(IdGenerator.next());
        screen_on_setting_label.setText(activity.getString(R.string.screen_on));
        screen_on_setting_label.setTypeface(GameActivity.gameResources.typeface);
        screen_on_setting_label.setTextColor(Color.parseColor("#fbb040"));
        screen_on_setting_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (GameActivity.gameResources.screenHeight * 0.06));
        llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        llp.addRule(RelativeLayout.BELOW,sound_label.getId());
        llp.setMargins(margin, margin, 0, 0);
        screen_on_setting_label.setLayoutParams(llp);
        main_layout.addView(screen_on_setting_label);

        screen_on_setting_check.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GameActivity.gameResources.screenOnSetting = 1-GameActivity.gameResources.screenOnSetting;
                screen_on_setting_check.setImageDrawable(GameActivity.gameResources.loadDrawable(GameActivity.gameResources.screenOnSetting==1?R.drawable.menu_check_on:R.drawable.menu_check_off));
            }
        });
        screen_on_setting_check.setImageDrawable(GameActivity.gameResources.loadDrawable(GameActivity.gameResources.screenOnSetting==1?R.drawable.menu_check_on:R.drawable.menu_check_off));
        screen_on_setting_check.height = (int)(panelHeight*0.12);
        screen_on_setting_check.setId(IdGenerator.next());
        screen_on_setting_check.adjustWidth();
        llp = new RelativeLayout.LayoutParams(0, 0);
        llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        llp.addRule(RelativeLayout.BELOW,sound_label.getId());
        llp.setMargins(0, margin, margin, 0);
        screen_on_setting_check.setLayoutParams(llp);
        main_layout.addView(screen_on_setting_check);

        final TextView alphabet_value_label = new TextView(activity);

        final TextView alphabet_label = new TextView(activity);
        alphabet_label.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cycles the alphabet index 0 → 1 → 2 → 0, applies it through applyAlphabet, and
                // updates the value label.
                GameActivity.gameResources.alphabetIndex++;
                if (GameActivity.gameResources.alphabetIndex > 2)
                {
                    GameActivity.gameResources.alphabetIndex = 0;
                }
                GameActivity.gameResources.applyAlphabet(activity);

                // A case exists for each of the three indices the cycle can produce.
                switch(GameActivity.gameResources.alphabetIndex)
                {
                    case 0:
                    alphabet_value_label.setText(activity.getString(R.string.latin));
                    break;

                    case 1:
                    alphabet_value_label.setText(activity.getString(R.string.cyrillic));
                    break;

                    case 2:
                    alphabet_value_label.setText(activity.getString(R.string.greek));
                    break;

                    default:
                    break;
                }
            }
        });

        alphabet_label.setText(activity.getString(R.string.alphabet));
        alphabet_label.setId(IdGenerator.next());
        alphabet_label.setTypeface(GameActivity.gameResources.typeface);
        alphabet_label.setTextColor(Color.parseColor("#fbb040"));
        alphabet_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (GameActivity.gameResources.screenHeight * 0.06));
        llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        llp.addRule(RelativeLayout.BELOW,screen_on_setting_label.getId());
        llp.setMargins(margin, margin, 0, 0);
        alphabet_label.setLayoutParams(llp);
        main_layout.addView(alphabet_label);

        // Tapping the value label performs the same cycle as tapping its caption.
        alphabet_value_label.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GameActivity.gameResources.alphabetIndex++;
                if (GameActivity.gameResources.alphabetIndex > 2)
                {
                    GameActivity.gameResources.alphabetIndex = 0;
                }
                GameActivity.gameResources.applyAlphabet(activity);

                switch(GameActivity.gameResources.alphabetIndex)
                {
                    case 0:
                    alphabet_value_label.setText(activity.getString(R.string.latin));
                    break;

                    case 1:
                    alphabet_value_label.setText(activity.getString(R.string.cyrillic));
                    break;

                    case 2:
                    alphabet_value_label.setText(activity.getString(R.string.greek));
                    break;

                    default:
                    break;
                }
            }
        });

        // Shows the current alphabet when the dialog opens; an index outside 0–2 leaves the value
        // label blank.
        switch(GameActivity.gameResources.alphabetIndex)
        {
            case 0:
            alphabet_value_label.setText(activity.getString(R.string.latin));
            break;

            case 1:
            alphabet_value_label.setText(activity.getString(R.string.cyrillic));
            break;

            case 2:
            alphabet_value_label.setText(activity.getString(R.string.greek));
            break;

            default:
            break;
        }

        alphabet_value_label.setTypeface(GameActivity.gameResources.typeface);
        alphabet_value_label.setTextColor(Color.parseColor("#fbb040"));
        alphabet_value_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (GameActivity.gameResources.screenHeight * 0.06));
        llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        llp.addRule(RelativeLayout.BELOW,alphabet_label.getId());
        // The negative top margin lifts the value half a margin toward its caption, and the right
        // margin is double.
        llp.setMargins(0, -margin/2, margin*2, 0);
        alphabet_value_label.setLayoutParams(llp);
        main_layout.addView(alphabet_value_label);

        try
        {
            // A transparent window background lets only the rounded panel drawable show; any
            // exception from showing is swallowed and no dialog appears.
            settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            settingsDialog.show();
        }
        catch(Exception e) { }
    }

    private void buildTrain() {
        // The track and profile must exist before anything below reads the samples at indices 0
        // and 100.
        buildTrack();
        // Only the list is emptied here; views from an earlier build stay children until
        // clearWagons removes them.
        wagons.clear();

        trainView = new _AppCompatImageView(activity);
        // The locomotive is 30% of screen height, and fitToDrawable follows from that height.
        trainView.height = (int) (0.3 * GameActivity.gameResources.screenHeight);

        trainView.setImageDrawable(GameActivity.gameResources.locomotive);
        trainView.fitToDrawable();

        trainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored without a sound player or while paused.
                if (GameActivity.soundPlayer == null) {
                    return;
                }

                if (!GameActivity.resumed) {
                    return;
                }

                // Posts the same message that the ride's start sends 100 ms after it begins.
                activity.postMessage(10, 0, 0.5f);
            }
        });

        trainView.setId(IdGenerator.next());
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(0, 0);
        trainView.setLayoutParams(llp);
        addView(trainView);

        // The locomotive starts at the track's right end, index 100, where the reversed ride
        // begins.
        trainView.setX(groundProfile.xs.get(100));
        trainView.setY(groundProfile.ys.get(100));

        // Screen width left over after the locomotive, shared among 5.5 wagon widths. Example:
        // (1000 − 300) / 5.5 truncates to 127 px, and the overlaps below let six wagons fit.
        int wagonWidth = (int) ((GameActivity.gameResources.screenWidth - (float) trainView.width) / 5.5f);
        // The wagon view is 35% of screen height, while its drawable is bottom-aligned at its own
        // aspect ratio.
        int wagonHeight = (int) (0.35 * GameActivity.gameResources.screenHeight);
        WagonView wgnView = null;

        wgnView = new WagonView(activity);
        wgnView.spriteMode = 0;

        wgnView.lockSize = true;
        // The width and height must be set before setImageDrawable, because WagonView computes top
        // and spriteBaseY from them.
        wgnView.width = wagonWidth;
        wgnView.height = wagonHeight;

        wgnView.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.vagon1));

        // categories.get(0) must not be empty, or nextInt throws.
        int spriteIndex = GameActivity.random.nextInt(GameActivity.gameResources.categories.get(0).size());
        // First cargo sprite, picked at random from the first category. Each sprite here sets its
        // size, then calls fitTextToBounds, then derives y from the resulting height.
        wgnView.sprites.add(new DrawableItem(activity, (Integer) GameActivity.gameResources.categories.get(0).get(spriteIndex)));
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.4 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).height = (int)(0.2 * GameActivity.gameResources.screenHeight);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.2 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).fitTextToBounds();
        // Example: spriteBaseY 192 and sprite height 120 give y = 192 − 108 = 84, so the lowest
        // 10% of the sprite falls behind the wagon body drawn over it.
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.9 * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        spriteIndex = GameActivity.random.nextInt(GameActivity.gameResources.categories.get(0).size());
        wgnView.sprites.add(new DrawableItem(activity, (Integer) GameActivity.gameResources.categories.get(0).get(spriteIndex)));
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.4 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).height = (int)(0.2 * GameActivity.gameResources.screenHeight);
        // The second sprite sits nearer the left edge and lower, sinking 20% of its height below
        // the baseline.
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.04*wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).fitTextToBounds();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.8 * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        // These fixed indices require categories.get(2) to hold at least 14 entries.
        int[] icons = { 10,11,13,1,3 };
        // Picks uniformly among the five listed positions.
        int pick = GameActivity.random.nextInt(icons.length);
        wgnView.sprites.add(new DrawableItem(activity, (Integer) GameActivity.gameResources.categories.get(2).get(icons[pick])));
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.4 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).height = (int)(0.2 * GameActivity.gameResources.screenHeight);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.5*wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).fitTextToBounds();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.85 * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        // These fixed indices require categories.get(1) to hold at least 24 entries.
        int[] itemIndices = { 15,17,1,19,21,23,2,3,5,7 };
        // Picks uniformly among the ten listed positions.
        pick = GameActivity.random.nextInt(itemIndices.length);
        wgnView.sprites.add(new DrawableItem(activity, (Integer) GameActivity.gameResources.categories.get(1).get(itemIndices[pick])));
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.4 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).height = (int)(0.2 * GameActivity.gameResources.screenHeight);
        // x equals the sprite's own width, 40% of the wagon's width.
        wgnView.sprites.get(wgnView.sprites.size()-1).x = wgnView.sprites.get(wgnView.sprites.size()-1).width;
        wgnView.sprites.get(wgnView.sprites.size()-1).fitTextToBounds();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.8 * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        // Every wagon follows this tap flow: runWithAd, then on continue an optional message 18
        // when sound is available and resumed, and finally a new content view. This first wagon
        // opens ElmeRoView.
        wgnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.runWithAd(new GameActivity.AdContinueListener()
                {
                    @Override
                    public void onContinue()
                    {
                        if (GameActivity.soundPlayer != null && GameActivity.resumed) {
                            activity.postMessage(18, 0);
                        }

                        activity.setContentView(new ElmeRoView(activity));
                    }
                });
            }
        });

        // The list index fixes this wagon's place behind the locomotive, so the order of
        // wagons.add calls is the coupling order.
        wagons.add(wgnView);
        llp = new RelativeLayout.LayoutParams(0, 0);
        wgnView.setLayoutParams(llp);
        addView(wgnView);

        wgnView = new WagonView(activity);
        wagons.add(wgnView);
        wgnView.spriteMode = 0;

        wgnView.lockSize = true;
        wgnView.width = wagonWidth;
        wgnView.height = wagonHeight;

        wgnView.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.vagon2));

        // The four bars are about 19.5% of the wagon's width each, at x = 6%, 25.5%, 45% and
        // 64.5%, so each begins where the previous ends. adjustHeight after the width keeps their
        // proportions.
        wgnView.sprites.add(new DrawableItem(activity, R.drawable.xylofon_1));
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.195 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.06 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustHeight();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.8f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.xylofon_2));
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.195 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.255 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustHeight();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.8f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.xylofon_3));
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.195 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.45*wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustHeight();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.8f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.xylofon_4));
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.192 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.645 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustHeight();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.8f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        wgnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.runWithAd(new GameActivity.AdContinueListener()
                {
                    @Override
                    public void onContinue()
                    {
                        if (GameActivity.soundPlayer != null && GameActivity.resumed) {
                            activity.postMessage(18, 0);
                        }

                        // The second wagon opens BabyXylophoneView.
                        activity.setContentView(new BabyXylophoneView(activity));
                    }
                });
            }
        });

        llp = new RelativeLayout.LayoutParams(0, 0);
        wgnView.setLayoutParams(llp);
        addView(wgnView);

        wgnView = new WagonView(activity);
        wagons.add(wgnView);
        wgnView.spriteMode = 0;

        wgnView.lockSize = true;
        wgnView.width = wagonWidth;
        wgnView.height = wagonHeight;

        wgnView.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.vagon3));

        llp = new RelativeLayout.LayoutParams(0, 0);
        wgnView.setLayoutParams(llp);

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.fireworks_1));
        // The four rockets fan out at −15°, −5°, 5° and 10°.
        wgnView.sprites.get(wgnView.sprites.size()-1).rotation = -15;
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.195 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.06 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustHeight();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.85f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.fireworks_2));
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.195 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).rotation = -5;
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.255 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustHeight();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.8f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.fireworks_3));
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.195 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).rotation = 5;
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.45*wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustHeight();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.8f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.fireworks_4));
        wgnView.sprites.get(wgnView.sprites.size()-1).rotation = 10;
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.192 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.645 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustHeight();
        // The last rocket sits lower, sinking 40% of its height below the baseline.
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.6f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        wgnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.runWithAd(new GameActivity.AdContinueListener()
                {
                    @Override
                    public void onContinue()
                    {
                        if (GameActivity.soundPlayer != null && GameActivity.resumed) {
                            activity.postMessage(18, 0);
                        }

                        // The third wagon opens FireworksView.
                        activity.setContentView(new FireworksView(activity));
                    }
                });
            }
        });

        addView(wgnView);

        wgnView = new WagonView(activity);
        wagons.add(wgnView);
        wgnView.spriteMode = 0;

        wgnView.lockSize = true;
        wgnView.width = wagonWidth;
        wgnView.height = wagonHeight;

        wgnView.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.vagon4));

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.sky_cloud_2));
        wgnView.sprites.get(wgnView.sprites.size()-1).rotation = 0;
        // The cloud sprite spans 80% of the wagon's width and sets the backdrop for the next two
        // sprites.
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.80*wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.01 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustHeight();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.8f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        // The index is 1–9, so categories.get(3) needs at least 10 entries, and entry 0 is never
        // chosen.
        wgnView.sprites.add(new DrawableItem(activity, GameActivity.gameResources.categories.get(3).get(1+GameActivity.random.nextInt(9))));
        // This category entry is passed as is, without the Integer cast used for the first wagon's
        // items.
        wgnView.sprites.get(wgnView.sprites.size()-1).rotation = 0;
        wgnView.sprites.get(wgnView.sprites.size()-1).width = (int)(0.3*wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.15 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustHeight();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.97f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        // categories.get(4) needs at least 20 entries.
        wgnView.sprites.add(new DrawableItem(activity, GameActivity.gameResources.categories.get(4).get(GameActivity.random.nextInt(20))));
        wgnView.sprites.get(wgnView.sprites.size()-1).rotation = 0;
        // Red text and a height of 40% of the wagon's width, not of screen height, are set before
        // fitTextToBounds sizes this item.
        wgnView.sprites.get(wgnView.sprites.size()-1).textColor = Color.RED;
        wgnView.sprites.get(wgnView.sprites.size()-1).height = (int)(0.4f * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.35*wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).fitTextToBounds();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.9f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        llp = new RelativeLayout.LayoutParams(0, 0);
        wgnView.setLayoutParams(llp);
        wgnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.runWithAd(new GameActivity.AdContinueListener()
                {
                    @Override
                    public void onContinue()
                    {
                        if (GameActivity.soundPlayer != null && GameActivity.resumed) {
                            activity.postMessage(18, 0);
                        }

                        // The fourth wagon opens SkyGameView.
                        activity.setContentView(new SkyGameView(activity));
                    }
                });
            }
        });

        addView(wgnView);

        wgnView = new WagonView(activity);
        wagons.add(wgnView);
        wgnView.spriteMode = 0;

        wgnView.lockSize = true;
        wgnView.width = wagonWidth;
        wgnView.height = wagonHeight;

        wgnView.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.vagon5));

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.draw_pencil_blue));
        // The pencils lean between −110° and −80°. Each takes a height of 15% of the wagon's width
        // and derives its width from it.
        wgnView.sprites.get(wgnView.sprites.size()-1).rotation = -110;
        wgnView.sprites.get(wgnView.sprites.size()-1).height = (int)(0.15 * wagonWidth);
        // A negative x starts the first pencil left of the wagon's edge; the parent's
        // setClipChildren(false) lets that part show.
        wgnView.sprites.get(wgnView.sprites.size()-1).x = -(int)(0.16 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustWidth();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.7f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.draw_pencil_green));
        wgnView.sprites.get(wgnView.sprites.size()-1).height = (int)(0.15 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).rotation = -95;
        wgnView.sprites.get(wgnView.sprites.size()-1).x = 0*wagonWidth;
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustWidth();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.7f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.draw_pencil_purple));
        wgnView.sprites.get(wgnView.sprites.size()-1).height = (int)(0.15 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).rotation = -85;
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.1*wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustWidth();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.7f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.draw_pencil_red));
        wgnView.sprites.get(wgnView.sprites.size()-1).rotation = -80;
        wgnView.sprites.get(wgnView.sprites.size()-1).height = (int)(0.15 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.245*wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustWidth();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.7f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        llp = new RelativeLayout.LayoutParams(0, 0);
        wgnView.setLayoutParams(llp);
        wgnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.runWithAd(new GameActivity.AdContinueListener()
                {
                    @Override
                    public void onContinue()
                    {
                        if (GameActivity.soundPlayer != null && GameActivity.resumed) {
                            activity.postMessage(18, 0);
                        }

                        // The fifth wagon opens DrawingScreen.
                        activity.setContentView(new DrawingScreen(activity));
                    }
                });
            }
        });

        addView(wgnView);

        wgnView = new WagonView(activity);
        wagons.add(wgnView);
        wgnView.spriteMode = 0;

        wgnView.lockSize = true;
        wgnView.width = wagonWidth;
        wgnView.height = wagonHeight;

        wgnView.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.vagon6));

        wgnView.sprites.add(new DrawableItem(activity, R.drawable.jigsaw));
        // The puzzle sprite is sized by height, 80% of the wagon's width, and its width follows
        // from it.
        wgnView.sprites.get(wgnView.sprites.size()-1).height = (int)(0.80 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).x = (int)(0.06 * wagonWidth);
        wgnView.sprites.get(wgnView.sprites.size()-1).adjustWidth();
        wgnView.sprites.get(wgnView.sprites.size()-1).y = wgnView.spriteBaseY-(int)(0.8f * wgnView.sprites.get(wgnView.sprites.size()-1).height);

        wgnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.runWithAd(new GameActivity.AdContinueListener()
                {
                    @Override
                    public void onContinue()
                    {
                        if (GameActivity.soundPlayer != null && GameActivity.resumed) {
                            activity.postMessage(18, 0);
                        }

                        // The sixth wagon opens BoardView.
                        activity.setContentView(new BoardView(activity));
                    }
                });
            }
        });

        llp = new RelativeLayout.LayoutParams(0, 0);
        wgnView.setLayoutParams(llp);

        addView(wgnView);

        // Rest height: 3% below the track's right-end y, shifted by the locomotive-to-wagon height
        // difference so the bottoms line up. Example: 396 × 1.03 = 407.88, plus (180 − 210) gives
        // 377.88.
        for (int i = 0; i<wagons.size(); i++) {
            ((_AppCompatImageView) wagons.get(i)).setY(groundProfile.ys.get(100) * 1.03f + (trainView.getHeight() - ((_AppCompatImageView) wagons.get(i)).height));
        }

        // A separate measure over the same path drives the locomotive, so buildTrack's own measure
        // is not shared.
        final PathMeasure pm = new PathMeasure(trackPath, false);
        final float[] position = {0.0f, 0.0f};

        final ObjectAnimator objectAnimatorX;
        // The X range only satisfies the animator; the update listener overrides X and Y from the
        // path on every frame.
        objectAnimatorX = ObjectAnimator.ofFloat(trainView, X, groundProfile.xs.get(0), groundProfile.xs.get(groundProfile.xs.size() - 1));
        objectAnimatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Pausing cancels the ride, and cancel still runs onAnimationEnd, which parks the
                // wagons and starts the smoke cycle.
                if (!GameActivity.resumed) {
                    animation.cancel();
                    return;
                }

                // The reversing interpolator makes the fraction run from 1 down to 0, so the
                // locomotive moves from the right end of the track to the left.
                pm.getPosTan(animation.getAnimatedFraction() * pm.getLength(), position, null);
                trainView.setX(position[0]);
                trainView.setY(position[1]);

                for (int i = 0; i < wagons.size(); i++) {
                    try
                    {
                        // Wagons trail to the right of the locomotive. Example: train at 0 and 300
                        // wide with 127 px wagons gives wagon 1 at 300 + 127 − 48 − 15 = 364,
                        // since 16% of 300 truncates to 48 and 12% of 127 to 15.
                        float x = trainView.getX() + trainView.getWidth() + (float) ((_AppCompatImageView) wagons.get(i)).getWidth() * i;
                        x -= (int) (0.16 * trainView.getWidth());
                        x -= (int) (0.12 * ((_AppCompatImageView) wagons.get(i)).getWidth()) * i;

                        ((_AppCompatImageView) wagons.get(i)).setX(x);

                        // Height is looked up half a locomotive width to the right of the wagon's
                        // x. Off the right end, or at zero or negative x, no sample matches and
                        // the wagon falls back to the rest height and the 16° end tilt.
                        float wagonY = groundProfile.yAt(x + trainView.getWidth() / 2);
                        if (wagonY > 0) {
                            ((_AppCompatImageView) wagons.get(i)).setY(wagonY + (trainView.getHeight() - ((_AppCompatImageView) wagons.get(i)).getHeight()));

                            // Tilt is looked up at x itself, not the shifted point; a 0 result
                            // leaves the wagon's previous rotation in place.
                            float wagonRot = groundProfile.rotationAt(x);
                            if (wagonRot != 0) {
                                ((_AppCompatImageView) wagons.get(i)).setRotation(wagonRot);
                            }
                        } else {
                            ((_AppCompatImageView) wagons.get(i)).setY(groundProfile.ys.get(100) * 1.03f + (trainView.getHeight() - ((_AppCompatImageView) wagons.get(i)).height));
                            ((_AppCompatImageView) wagons.get(i)).setRotation(groundProfile.rotations.get(100));
                        }
                    }
                    catch(Exception e)
                    {
                        // Any exception stops positioning the remaining wagons for this frame
                        // only; the next frame tries again.
                        break;
                    }
                }
            }
        });

        objectAnimatorX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Final placement uses smaller overlaps of 9% and 11%. With the train at 0 and 300
                // wide, wagon 0 lands at 273 and wagon 1 at 300 + 127 − 27 − 13 = 387.
                for (int i = 0; i < wagons.size(); i++) {
                    float x = trainView.getX() + trainView.getWidth() + (float) ((_AppCompatImageView) wagons.get(i)).getWidth() * i;
                    x -= (int) (0.09 * trainView.getWidth());
                    x -= (int) (0.11 * ((_AppCompatImageView) wagons.get(i)).getWidth()) * i;
                    ((_AppCompatImageView) wagons.get(i)).setX(x);

                    float wagonY = groundProfile.yAt(x + trainView.getWidth() / 2);
                    if (wagonY > 0) {
                        ((_AppCompatImageView) wagons.get(i)).setY(wagonY + (trainView.getHeight() - ((_AppCompatImageView) wagons.get(i)).getHeight()));
                    } else {
                        ((_AppCompatImageView) wagons.get(i)).setY(groundProfile.ys.get(100) * 1.03f + (trainView.getHeight() - ((_AppCompatImageView) wagons.get(i)).height));
                    }

                    // Unlike the per-frame path, the tilt is applied whichever height branch was
                    // taken.
                    float wagonRot = groundProfile.rotationAt(x);
                    if (wagonRot != 0) {
                        ((_AppCompatImageView) wagons.get(i)).setRotation(wagonRot);
                    }
                }

                // From here smoke uses the resting chimney offset, and the one-second smoke chain
                // begins.
                trainActive = false;
                scheduleCycle(false);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // The handler is bound to the looper of the thread running onAnimationStart, and
                // the message is sent 100 ms after the ride begins if sound and resume allow it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (GameActivity.soundPlayer != null && GameActivity.resumed) {
                            activity.postMessage(10, 0, 0.5f);
                        }
                    }
                }, 100);
            }
        });

        objectAnimatorX.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                // Maps elapsed fraction f to 1 − f for f in 0..1, for example 0.25 → 0.75, so the
                // ride runs the path backwards at constant speed.
                return Math.abs(input - 1f);
            }
        });
        Animator rotationAnimator = null;

        // 16° to −12° matches the profile's tilts at index 100 and index 0, the ride's start and
        // end.
        rotationAnimator = ObjectAnimator.ofFloat(trainView, "rotation", 16f, -12f);

        rotationAnimator.setInterpolator(new LinearInterpolator());
        // Pivoting on the top-left corner, the point placed on the track by setX/setY, keeps that
        // corner on the curve while the locomotive tilts.
        trainView.setPivotX(0f);
        trainView.setPivotY(0f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(objectAnimatorX, rotationAnimator);

        // Position and rotation share the 2 s duration, so tilt and travel stay in step.
        animSet.setDuration(2000);
        trainActive = true;
        animSet.start();
    }

    private void createTrees()
    {
        // Both groves are 35% of screen width, and their tops sit at 48% of screen height, just
        // above the ground edge.
        int treesWidth = (int)(0.35*GameActivity.gameResources.screenWidth);
        treesLeft = new DrawableItem(activity, R.drawable.trees_left);
        treesLeft.height = (int)(0.15*GameActivity.gameResources.screenHeight);
        treesLeft.width = treesWidth;
        // The left grove leans −4° and the right one 11°, on top of their different heights of 15%
        // and 17%.
        treesLeft.rotation = -4;
        treesLeft.y = (int)(0.48*GameActivity.gameResources.screenHeight);
        treesLeft.x = (int)(0.02*GameActivity.gameResources.screenWidth);

        treesRight = new DrawableItem(activity, R.drawable.trees_right);
        treesRight.height = (int)(0.17*GameActivity.gameResources.screenHeight);
        treesRight.width = treesWidth;
        treesRight.rotation = 11;
        treesRight.y = (int)(0.48*GameActivity.gameResources.screenHeight);
        treesRight.x = (int)(0.65*GameActivity.gameResources.screenWidth);
    }

    private void initView(Context context) {
        // The layout editor gets a bare view, because everything below needs GameActivity's static
        // resources.
        if (this.isInEditMode()) {
            return;
        }

        // Children may draw outside their own bounds, for example a wagon sprite at negative x.
        setClipChildren(false);
        this.setOnTouchListener(this);

        // Fails with a ClassCastException for any context that is not a GameActivity.
        activity = (GameActivity) context;
        skyDrawable = GameActivity.gameResources.getDrawable(R.drawable.sky);
        groundDrawable = GameActivity.gameResources.getDrawable(R.drawable.ground);
        ground2Drawable = GameActivity.gameResources.getDrawable(R.drawable.ground2);
        railroadDrawable = GameActivity.gameResources.loadDrawable(R.drawable.railroad2);
        smokeDrawable1 = GameActivity.gameResources.loadDrawable(R.drawable.lokomotive_smoke1);
        smokeDrawable2 = GameActivity.gameResources.loadDrawable(R.drawable.lokomotive_smoke2);

        // Trees are built once here and only redrawn afterwards.
        createTrees();
        this.setId(R.id.main_screen_id);
        this.setLongClickable(true);
        // Without this flag the layout would skip onDraw and the painted scenery would never show.
        this.setWillNotDraw(false);

        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        this.paint.setAntiAlias(true);
        this.paint.setDither(false);
        this.paint.setFilterBitmap(true);

        // Resolved with the activity's theme so the night colour follows it.
        skyNightColor = ResourcesCompat.getColor(getResources(), R.color.sky_night, activity.getTheme());
    }

    /**
     * Releases the current stars and, only at night (timeOfDay 3), creates six to eight new ones
     * spread across the upper sky.
     */
    private void spawnStars() {
        starDrawable = null;
        int i = 0;
        for (int j = 0; j < stars.size(); j++) {
            ((DrawableItem) stars.get(j)).release();
        }
        stars.clear();

        if (GameActivity.timeOfDay != 3) {
            return;
        }

        starDrawable = GameActivity.gameResources.loadDrawable(R.drawable.sky_star);
        // Gives 6, 7 or 8 stars.
        int starCount = GameActivity.random.nextInt(3) + 6;

        // Keeps every nextInt bound positive: at a height of 101, 0.02 × 101 truncates to 2.
        if (GameActivity.gameResources.screenHeight > 100 && GameActivity.gameResources.screenWidth > 100) {
            for (; i < starCount; i++) {
                stars.add(new DrawableItem(activity, starDrawable));
                DrawableItem star = (DrawableItem) stars.get(stars.size() - 1);
                // Star size is 3% of height plus up to 2% more, for example 18 to 29 px on a 600
                // px screen.
                star.height = (int) (0.03 * GameActivity.gameResources.screenHeight) + GameActivity.random.nextInt((int) (0.02 * GameActivity.gameResources.screenHeight));
                star.adjustWidth();
                star.y = (int) (0.05 * GameActivity.gameResources.screenHeight) + GameActivity.random.nextInt((int) (0.4 * GameActivity.gameResources.screenHeight));
                star.rotation = GameActivity.random.nextInt(360);
                // Each star gets its own slice of width plus random jitter. With a width of 1000
                // and 8 stars, star i starts at 125 × i plus 0 to 199 px, so stars can overlap
                // their neighbours' slices.
                star.x = GameActivity.gameResources.screenWidth / starCount * i + GameActivity.random.nextInt((int) (0.2 * GameActivity.gameResources.screenWidth));
            }
        }
    }

    private void updateSunMoon() {
        // Example: a 600 px tall screen gives a sun or moon 240 px across.
        sunSize = (int) (GameActivity.gameResources.screenHeight * 0.4);

        sunDrawable = null;
        // The old sunView is removed only while it is visible; refreshScene's tag-2 sweep may
        // already have removed it.
        if (sunView != null) {
            if (sunView.getVisibility() == VISIBLE) {
                removeView(sunView);
                sunView = null;
            }
        }

        if (GameActivity.timeOfDay == 0) {
            // Dawn (0) uses a plain drawable drawn in onDraw; no child view is created for it.
            sunDrawable = GameActivity.gameResources.loadDrawable(R.drawable.sky_sun0);
        }

        if (GameActivity.timeOfDay == 1 || GameActivity.timeOfDay == 2 || GameActivity.timeOfDay == 3) {
            sunView = new _AppCompatImageView(activity);
            // Tag 2 lets the next refreshScene or stopTimerAndClear remove it.
            sunView.setTag(2);
            sunView.height = sunSize;

            if (GameActivity.timeOfDay == 1 || GameActivity.timeOfDay == 2) {
                sunView.setImageDrawable(GameActivity.gameResources.loadAnimatedDrawable(R.drawable.sky_sun_animated_vector));
                sunView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (GameActivity.soundPlayer == null) {
                            return;
                        }

                        if (!GameActivity.resumed) {
                            return;
                        }

                        // Tapping the sun posts message 17 and tapping the moon posts 16, both
                        // only with a sound player and while resumed.
                        activity.postMessage(17, 0);
                    }
                });
            } else {
                sunView.setImageDrawable(GameActivity.gameResources.loadAnimatedDrawable(R.drawable.sky_moon_animated_vector));
                sunView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (GameActivity.soundPlayer == null) {
                            return;
                        }

                        if (!GameActivity.resumed) {
                            return;
                        }

                        activity.postMessage(16, 0);
                    }
                });
            }

            sunView.fitToDrawable();
            sunView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            // Index 0 puts the sun or moon behind every other child, including the button bar and
            // clouds.
            addView(sunView, 0);

            if (GameActivity.timeOfDay == 1 || GameActivity.timeOfDay == 3) {
                // Centred horizontally at 1/18 of height; on a 1000 × 600 screen x = 500 − 120 =
                // 380 and y = 33.
                sunView.setX(GameActivity.gameResources.screenWidth / 2 - sunSize / 2);
                sunView.setY(GameActivity.gameResources.screenHeight / 18);
            }

            if (GameActivity.timeOfDay == 2) {
                sunView.setX(GameActivity.gameResources.screenWidth / 2 - sunSize / 2);
                // For timeOfDay 2 a third of the disc sits above the top edge, for example y = −80
                // for a 240 px sun.
                sunView.setY(-sunSize / 3);
            }

            ((androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat) sunView.getDrawable()).start();
        }
    }

    private void refreshScene() {
        // Remove any old clouds. Do not clear everything, must also remove sun and moon
        for (int i = getChildCount() - 1; i >= 0; i--) {
            // Untagged children such as the train, wagons and button bar are kept.
            if (getChildAt(i).getTag() == null) {
                continue;
            }

            // Any tag is assumed to be an Integer; smoke puffs, clouds and the sun or moon all
            // carry 2.
            if ((int) getChildAt(i).getTag() == 2 && getChildAt(i).getVisibility() == VISIBLE) {
                getChildAt(i).clearAnimation();
                removeView(getChildAt(i));
            }
        }

        // Order matters: the sun goes in first at index 0, then clouds are added above it and the
        // stars are rebuilt.
        updateSunMoon();
        addClouds();
        spawnStars();
    }

    /**
     * Empties each wagon's sprite list, removes each wagon still in a layout from this view, and
     * finally empties the list.
     */
    private void clearWagons()
    {
        for (int i = 0; i<wagons.size(); i++)
        {
            if (wagons.get(i) instanceof WagonView)
            {
                ((WagonView)wagons.get(i)).sprites.clear();
            }

            if (((_AppCompatImageView)wagons.get(i)).getParent() != null)
            {
                removeView((View)wagons.get(i));
            }
        }

        wagons.clear();
    }

    private void addClouds() {
        // Nothing is spawned while paused, so clouds appear on the next refresh after resuming.
        if (!GameActivity.resumed) {
            return;
        }

        // Night has no clouds at all; dawn (0) gets small drifting clouds but no big pair.
        if (GameActivity.timeOfDay == 3) {
            return;
        }

        if (GameActivity.timeOfDay == 1 || GameActivity.timeOfDay == 2) {
            // Devices below Android 7.0 (API 24) get a separate pair of cloud drawables.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                cloudLeftDrawable = GameActivity.gameResources.loadDrawable(R.drawable.big_cloud_left);
                cloudRightDrawable = GameActivity.gameResources.loadDrawable(R.drawable.big_cloud_right);
            } else {
                cloudLeftDrawable = GameActivity.gameResources.loadDrawable(R.drawable.big_cloud_left_24);
                cloudRightDrawable = GameActivity.gameResources.loadDrawable(R.drawable.big_cloud_right_24);
            }
        }

        // Three small clouds start at 10–19%, 30–39% and 60–79% of width and 8–15% of height.
        // Their durations are 40, 30 and 15 s, so each crosses in proportion to its remaining
        // distance.
        spawnCloud(GameActivity.gameResources.screenWidth*(10+GameActivity.random.nextInt(10))/100, GameActivity.gameResources.screenHeight*(8+GameActivity.random.nextInt(8))/100, 40000);
        spawnCloud(GameActivity.gameResources.screenWidth*(30+GameActivity.random.nextInt(10))/100, GameActivity.gameResources.screenHeight*(8+GameActivity.random.nextInt(8))/100, 30000);
        spawnCloud(GameActivity.gameResources.screenWidth*(60+GameActivity.random.nextInt(20))/100, GameActivity.gameResources.screenHeight*(8+GameActivity.random.nextInt(8))/100, 15000);
    }

    /**
     * Places a small tagged cloud and slides it right until it leaves the screen. When it ends
     * while still attached and resumed, a new cloud starts from beyond the left edge; an x of −1
     * requests that off-screen start.
     */
    private void spawnCloud(int x, int y, int animationTime){
        try {
            final AppCompatImageView cloud = new AppCompatImageView(activity);
            cloud.setTag(2);

            int cloudVariant = GameActivity.random.nextInt(3);

            if (cloudVariant == 0) {
                cloud.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.small_cloud_1));
            }

            if (cloudVariant == 1) {
                cloud.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.small_cloud_2));
            }

            if (cloudVariant == 2) {
                cloud.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.small_cloud_3));
            }

            // Cloud height is 8–15% of screen height, and its width follows the drawable's aspect
            // ratio.
            int cloudHeight = GameActivity.gameResources.screenHeight*(8+GameActivity.random.nextInt(8))/100;
            int cloudWidth = (int) ((float)cloudHeight * cloud.getDrawable().getIntrinsicWidth() / cloud.getDrawable().getIntrinsicHeight());
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(cloudWidth, cloudHeight);
            if (x == -1) {
                // The cloud starts fully left of the screen, one cloud width out.
                x = 0 - cloudWidth;
            }
            llp.setMargins(x, y, 0, 0);
            cloud.setLayoutParams(llp);
            addView(cloud);

            // The slide distance is screen width minus start x, so the cloud's left edge always
            // ends at the right screen edge. Example: x = −150 moves 1150 px, taking 50 s for a
            // replacement cloud.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, GameActivity.gameResources.screenWidth - x, 0, 0);
            translateAnimation.setDuration(animationTime);
            // The view is not left at the translated spot; it is removed at the end instead.
            translateAnimation.setFillAfter(false);
            translateAnimation.setInterpolator(new LinearInterpolator());
            translateAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // Running cloud animations are listed in GameActivity.animations until they
                    // end.
                    GameActivity.animations.add(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Only a cloud still attached spawns a successor, so removed clouds end the
                    // chain.
                    if (cloud.getParent() != null) {
                        ((RelativeLayout) cloud.getParent()).removeView(cloud);

                        if (GameActivity.resumed) {
                            spawnCloud(-1, GameActivity.gameResources.screenHeight*(8+GameActivity.random.nextInt(8))/100, 50000);
                        }
                    }

                    if (GameActivity.animations.contains(animation))
                    {
                        GameActivity.animations.remove(animation);
                    }
                }
            });

            cloud.startAnimation(translateAnimation);
        } catch(Exception e) {
        }
    }

    private Runnable fastRunnable = new Runnable() {
        @Override
        public void run()
        {
            // The chain continues only while GameActivity.state is 2; any other state ends it
            // without rescheduling.
            if (GameActivity.state == 2) {
                try {
                    animateSmoke();
                } catch (Throwable e) {

                }

                // Reposts the 500 ms variant of the cycle.
                scheduleCycle(true);
            }
        }
    };

    private Runnable slowRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (GameActivity.state == 2) {
                try {
                    animateSmoke();
                } catch (Throwable e) {
                }

                // Reposts the 1000 ms variant, the pace started by restartScene and by the end of
                // the ride.
                scheduleCycle(false);
            }
        }
    };

    // Emits a smoke puff after the delay and reschedules itself while the game runs.
    private void scheduleCycle(boolean runFast) {
        // Each call queues one more puff-and-repost run on the main-looper handler, after 500 ms
        // when fast and 1000 ms otherwise.
        handler.postDelayed(runFast?fastRunnable:slowRunnable, runFast ? 500 : 1000);
    }

    public boolean isInstalledFromStore() {
        // Stays true if the lookup throws; a null installer name gives false.
        boolean ret = true;

        try {
            String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
            // Compares against the Google Play Store's package name.
            ret = "com.android.vending".equals(installer);
        } catch (Exception e) {
        }

        return ret;
    }

    public void stopTimerAndClear()
    {
        // The timer is cancelled and purged but not nulled.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        // Walks backwards so removals do not shift children not yet visited; only visible tag-2
        // children are removed, as in refreshScene.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i).getTag() == null) {
                continue;
            }

            if ((int) getChildAt(i).getTag() == 2 && getChildAt(i).getVisibility() == VISIBLE) {
                getChildAt(i).clearAnimation();
                removeView(getChildAt(i));
            }
        }
    }

    public void restartScene() {
        // Rebuilds the sun or moon, clouds and stars, then starts a one-second smoke chain; the
        // train and wagons are left untouched.
        refreshScene();
        scheduleCycle(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Stores this class's name in CelebrationView.className.
        CelebrationView.className = this.getClass().getName();

        ButtonBar buttonBar = new ButtonBar(activity);
        // The bar is 9% of screen height, for example 54 px on a 600 px screen.
        buttonBar.height = (int) (0.09 * GameActivity.gameResources.screenHeight);
        buttonBar.addButton(GameActivity.gameResources.loadDrawable(R.drawable.menu_exit), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaving the game requires the parental check to pass before the activity
                // finishes.
                activity.showParentalControlDialog(new GameActivity.ParentalUnlockListener() {
                    @Override
                    public void onUnlocked()
                    {
                        activity.finish();
                    }
                });
            }
        });
        buttonBar.addButton(GameActivity.gameResources.loadDrawable(R.drawable.menu_setup), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSettingsDialog();
            }
        });

        // The no-ads button appears only for Play Store installs of a build that is not paid, and
        // it is also behind the parental check.
        if (isInstalledFromStore() && !activity.isPaidBuild())
        {
            buttonBar.addButton(GameActivity.gameResources.loadDrawable(R.drawable.menu_noads), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.showParentalControlDialog(new GameActivity.ParentalUnlockListener() {
                        @Override
                        public void onUnlocked()
                        {
                            openStorePage();
                        }
                    });
                }
            });
        }

        buttonBar.layoutButtons();
        // The bar is added before refreshScene, so the sun or moon inserted at index 0 still ends
        // up behind it.
        addView(buttonBar);

        // Scenery is refreshed now, while the train is built 100 ms later on the main thread's
        // handler.
        refreshScene();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                buildTrain();
            }
        }, 100);
    }

    /**
     * Tagged children, wagons and pending smoke puffs are dropped before the view leaves the
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Removes tagged children first, then the wagons, then every pending smoke runnable and
        // message, so no chain keeps posting after detachment.
        stopTimerAndClear();
        clearWagons();
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While paused nothing is painted, not even the backdrop.
        if (!GameActivity.resumed) {
            return;
        }

        if (canvas == null) {
            return;
        }

        if (this.isInEditMode()) {
            super.onDraw(canvas);
        } else {
            // Values 0 to 2 use the daytime sky; 3 uses the flat night colour plus stars.
            if (GameActivity.timeOfDay < 3) {
                skyDrawable.setBounds(0, 0, GameActivity.gameResources.screenWidth, GameActivity.gameResources.screenHeight);
                skyDrawable.draw(canvas);

                if (sunDrawable != null) {
                    if (GameActivity.timeOfDay == 0) {
                        // Dawn sun: centred horizontally with its top at one third of height; on a
                        // 1000 × 600 screen with sunSize 240 the bounds are (380, 200, 620, 440).
                        sunDrawable.setBounds(GameActivity.gameResources.screenWidth / 2 - sunSize / 2, GameActivity.gameResources.screenHeight / 3, GameActivity.gameResources.screenWidth / 2 + sunSize / 2, GameActivity.gameResources.screenHeight / 3 + sunSize);
                    }

                    sunDrawable.draw(canvas);
                }

                if (GameActivity.timeOfDay == 1 || GameActivity.timeOfDay == 2) {
                    if (cloudLeftDrawable != null) {
                        // The big cloud pair's top is 25% of height for timeOfDay 2 and 35% for 1,
                        // and each cloud is half the screen tall.
                        int top = (int) (0.25 * GameActivity.gameResources.screenHeight);
                        if (GameActivity.timeOfDay == 1) {
                            top = (int) (0.35 * GameActivity.gameResources.screenHeight);
                        }

                        cloudLeftDrawable.setBounds(0, top, (int) (0.55 * GameActivity.gameResources.screenWidth), top + (int) (0.5 * GameActivity.gameResources.screenHeight));
                        cloudLeftDrawable.draw(canvas);

                        // The right cloud runs from width / 1.8 (about 55.6%) to 105%, overlapping
                        // the left one, which ends at 55%.
                        cloudRightDrawable.setBounds((int) (GameActivity.gameResources.screenWidth / 1.8), top, (int) (1.05 * GameActivity.gameResources.screenWidth), top + (int) (0.5 * GameActivity.gameResources.screenHeight));
                        cloudRightDrawable.draw(canvas);
                    }
                }
            } else {
                canvas.drawColor(skyNightColor);

                for (int i = 0; i < stars.size(); i++) {
                    ((DrawableItem) stars.get(i)).draw(canvas);
                }
            }

            // Oversized bounds from −70% to 170% of width and down to 3× the height keep the
            // ground's edges off screen; its top starts at 49.5% of height.
            groundDrawable.setBounds(-(int) (0.7 * GameActivity.gameResources.screenWidth), (int) (0.495*GameActivity.gameResources.screenHeight), (int) (1.7*GameActivity.gameResources.screenWidth), 3*GameActivity.gameResources.screenHeight);
            if (GameActivity.timeOfDay == 3) {
                // At night a black overlay at alpha 40 of 255 with SRC_ATOP darkens only pixels
                // the drawable paints; by day the filter is cleared.
                groundDrawable.setColorFilter(Color.argb(40, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
            } else {
                groundDrawable.setColorFilter(null);
            }
            groundDrawable.draw(canvas);

            // The second ground layer is inset to 7–93% of width and starts half a percent lower.
            ground2Drawable.setBounds((int) (0.07*GameActivity.gameResources.screenWidth), (int) (0.5*GameActivity.gameResources.screenHeight), (int) (0.93*GameActivity.gameResources.screenWidth), (int) (1.1*GameActivity.gameResources.screenHeight));
            if (GameActivity.timeOfDay == 3) {
                ground2Drawable.setColorFilter(Color.argb(40, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
            } else {
                ground2Drawable.setColorFilter(null);
            }
            ground2Drawable.draw(canvas);

            if (GameActivity.timeOfDay == 3) {
                // The trees get the same night tint as the ground; the right grove is drawn first,
                // so the left one overlaps it.
                treesRight.drawTinted(canvas, Color.argb(40, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
                treesLeft.drawTinted(canvas, Color.argb(40, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
            } else {
                treesRight.draw(canvas);
                treesLeft.draw(canvas);
            }

            // Rails fill the bottom 20% of height, from −4.3% to 105% of width.
            railroadDrawable.setBounds(-(int) (0.043*GameActivity.gameResources.screenWidth), (int) (0.8*GameActivity.gameResources.screenHeight), (int) (1.05*GameActivity.gameResources.screenWidth), GameActivity.gameResources.screenHeight);
            railroadDrawable.draw(canvas);
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets taps reach the sun, train, wagons and buttons.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first touch of a gesture is checked.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The system bars are showing when the fullscreen flag is clear.
            boolean systemBarsShowing = (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;

            if (systemBarsShowing) {
                activity.hideSystemUi();
            }
        }

        // Returning false leaves the touch unconsumed, so this view gets no more events from that
        // gesture.
        return false;
    }
}
