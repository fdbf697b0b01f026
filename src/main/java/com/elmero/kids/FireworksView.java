/*
 * Shows a night-sky celebration: onDraw paints the sky colour, a row of randomly placed stars and
 * a town sprite, and four bouncing rocket child views stand along the bottom edge. Each attach to
 * a window launches a volley of rockets. A touch near a rocket calls burst, which flies it upward,
 * hides it and sets off a coloured particle burst. The rockets list, relaunchScheduled and
 * attached are shared between touch handling, the burst listeners and launchRockets: when the last
 * rocket of a volley finishes, a new volley is posted 2.5 s later and only starts if the view is
 * still attached.
 */
package com.elmero.kids;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.game.ButtonBar;
import app.game.DrawableItem;

import java.util.ArrayList;

import particles.ParticleBurst;

/**
 * The view is its own touch listener, set in setUp, so every touch on it reaches onTouch.
 */
public class FireworksView extends CelebrationView implements  View.OnTouchListener {
    /**
     * Stays 0 until setUp reads the night-sky colour; the same value fills the canvas each frame
     * and the button bar.
     */
    private int skyColor = 0;
    /**
     * Set and cleared by attach and detach; the delayed relaunch in burst reads it, so a view that
     * has been detached never starts another volley.
     */
    private boolean attached = false;
    /**
     * Created in setUp only outside edit mode; onDraw draws it only outside edit mode too, so it
     * is never used while null.
     */
    private DrawableItem townSprite = null;
    /**
     * One drawable shared by every star item created in createStars.
     */
    private VectorDrawableCompat skyStar = null;

    private final ArrayList stars = new ArrayList();
    /**
     * Holds the rockets of the current volley that can still burst; burst removes a rocket, so an
     * empty list means the volley is spent.
     */
    private final ArrayList rockets = new ArrayList();

    /**
     * True from the moment a relaunch is posted until launchRockets clears it.
     */
    private boolean relaunchScheduled = false;


    /**
     * setUp runs after super, using the inherited activity field.
     */
    public FireworksView(Context context) {
        super(context);
        setUp(context);
    }

    @Override public void onPuzzleCompleted() {
    }

    /**
     * Clipping is turned off so rockets can be drawn outside their bounds while they scale, tilt
     * and fly up; each attach starts a fresh volley.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;
        setClipChildren(false);
        setClipToPadding(false);

        launchRockets();
    }

    /**
     * With attached false, a relaunch still waiting in the Handler does nothing.
     */
    @Override protected void onDetachedFromWindow() {
        attached = false;

        super.onDetachedFromWindow();
    }

    /**
     * Nothing is drawn while the game is not resumed. Sky, then stars, then town are painted in
     * that order, so the town covers stars; child views such as the rockets are drawn after
     * onDraw, so they appear above the town.
     */
    @Override protected void onDraw(Canvas canvas) {
        if (false == GameActivity.resumed) {
            return;
        }
        if (null == canvas) {
            return;
        }

        super.onDraw(canvas);


        if (!isInEditMode()) {

            canvas.drawColor(skyColor);

            for (int i = 0; i < stars.size(); ++i) {
                ((DrawableItem)stars.get(i)).draw(canvas);
            }


            townSprite.draw(canvas);

        }
    }

    @Override public boolean onTouch(View view, MotionEvent event) {
        // On a first press while the system bars are shown (FULLSCREEN flag clear), the bars are
        // hidden again.
        if ((event.getAction() == MotionEvent.ACTION_DOWN)
                && ((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)) {
            activity.hideSystemUi();
        }

        // get the touch point and act on it
        int x = 0, y = 0;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            x = (int)event.getX(event.getActionIndex());
            y = (int)event.getY(event.getActionIndex());

        }

        // Every action except MOVE reads the pointer at the action index, so for POINTER_DOWN the
        // new finger is used; on MOVE x and y stay 0, which onRocketTouch ignores because it only
        // acts on presses.
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            x = (int)event.getX(event.getActionIndex());
            y = (int)event.getY(event.getActionIndex());
        }

        onRocketTouch(x, y, event);

        // Returning true consumes the gesture so later events of it keep arriving here.
        return true;
    }

    /**
     * A rocket image whose width and height fields are set by launchRockets; it bounces while
     * attached and flies off once when burst is called.
     */
    private class Rocket extends _AppCompatImageView {
        ObjectAnimator bounceAnimator;
        private boolean active;
        GameActivity activity;

        public Rocket(Context context) {
            super(context);
            active = true;
            bounceAnimator = null;
            // The context must be a GameActivity or the cast throws.
            activity = (GameActivity) context;
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            // Moves down by 8% of the rocket height and grows to 1.07 times, then back, every 400
            // ms forever; for a rocket 180 px tall the drop is 14 px.
            bounceAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat(TRANSLATION_Y, (int)(height * 0.08f)),
                    PropertyValuesHolder.ofFloat(SCALE_X, 1.07f),
                    PropertyValuesHolder.ofFloat(SCALE_Y, 1.07f));
            bounceAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            bounceAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            bounceAnimator.setDuration(400);
            bounceAnimator.start();

            // Animated rocket drawables start their own animation only once the view is in a
            // window.
            if (getDrawable() instanceof AnimatedVectorDrawableCompat) {
                ((AnimatedVectorDrawableCompat) getDrawable()).start();
            }
        }

        @Override protected void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();

            this.activity = null;
        }

        /**
         * Starts the flight of this rocket, then on its end the burst, sound message and possibly
         * the next volley.
         */
        void burst() {

            // A rocket already taken out of the list has burst before, so later touches on it do
            // nothing.
            if (rockets.contains(this) == false) {
                return;
            }
            rockets.remove(this);

            this.clearAnimation();
            // Listeners are removed before end and cancel so stopping the bounce triggers no
            // callbacks.
            if (bounceAnimator != null) {
                bounceAnimator.removeAllListeners();
                bounceAnimator.end();
                bounceAnimator.cancel();
            }

            final int dx, dy;
            AnimationSet animSet = new AnimationSet(true);

            // Shrinks to one fifth around the rocket centre while it flies.
            Animation shrinkAnim = new ScaleAnimation(
                    1.0f,
                    0.2f,
                    1.0f,
                    0.2f,
                    width / 2,
                    height / 2);
            shrinkAnim.setInterpolator(new AccelerateInterpolator(20));

            // The horizontal drift follows the tilt: rotation 20 on a 1280 px wide screen gives dx
            // 256 px right, rotation -20 gives 256 px left. The rise is 55% of the screen height
            // plus up to 20% more at random: on a 720 px high screen, dy runs from -396 down to
            // -539.
            dx = (int)(getRotation() * GameActivity.gameResources.screenWidth * 0.01f);
            dy = -(int)(GameActivity.gameResources.screenHeight * 0.55f) - GameActivity.random.nextInt((int)(GameActivity.gameResources.screenHeight * 0.2f));
            Animation flightAnim = new TranslateAnimation(
                    0,
                    dx,
                    0,
                    dy);

            animSet.addAnimation(shrinkAnim);
            animSet.addAnimation(flightAnim);
            // Both the shrink and the flight take 1300 ms.
            animSet.setDuration(1300);

            final Rocket rocket = this;
            animSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The running animation is kept in the shared GameActivity.animations list
                    // until it ends.
                    GameActivity.animations.add(animation);

                    // Message 14 goes to the activity at take-off, only when a sound player exists
                    // and the game is resumed.
                    if ((GameActivity.soundPlayer != null)
                            && (true == GameActivity.resumed)) {
                        FireworksView.this.activity.postMessage(14,  0);
                    }
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (GameActivity.animations.contains(animation)) {
                        GameActivity.animations.remove(animation);
                    }

                    // A view Animation only changes how the view is drawn, not its position, so
                    // the hidden rocket is moved by dx and dy to where the flight ended before
                    // burstFrom uses it below.
                    rocket.setVisibility(View.GONE);
                    rocket.setX(rocket.getX() + dx);
                    rocket.setY(rocket.getY() +  dy);

                    // Burst sizes and speeds scale with screen height against 768 px: at 1536 px
                    // the speed range becomes 0.2 to 0.44.
                    float scale = GameActivity.gameResources.screenHeight / 768f;
                    int particleResId = 0;
                    // One of three particle images is picked at random.
                    switch(GameActivity.random.nextInt(3)) {
                        default:
                        case 0:     particleResId = R.drawable.fireworks_fire1;     break;
                        case 1:     particleResId = R.drawable.star;     break;
                        case 2:     particleResId = R.drawable.sky_star;     break;
                    }
                    ParticleBurst particleBurst = null;
                    // The burst is built only when the view's activity is not null.
                    if (null != FireworksView.this.activity) {
                         particleBurst = new ParticleBurst(FireworksView.this.activity, 120, particleResId, 1500);
                        particleBurst.setSpeedRange(
                                0.1f * scale, 0.22f * scale);
                        particleBurst.setScaleRange(
                                0.01f * scale, 0.07f * scale);
                        particleBurst.setRotationSpeedRange(
                                90, 180);
                        particleBurst.setFadeOut(
                                200, new AccelerateInterpolator());
                        // Particles turn from white to one of six colours chosen at random.
                        switch(GameActivity.random.nextInt(6)) {   // 0, 1, 2, 3, 4, 5
                            default:
                            case 0:     particleBurst.setColorTransition(Color.WHITE, Color.YELLOW, 900);     break;
                            case 1:     particleBurst.setColorTransition(Color.WHITE, Color.CYAN, 900);     break;
                            case 2:     particleBurst.setColorTransition(Color.WHITE, Color.GREEN, 900);     break;
                            case 3:     particleBurst.setColorTransition(Color.WHITE, Color.RED, 900);     break;
                            case 4:     particleBurst.setColorTransition(Color.WHITE, Color.MAGENTA, 900);     break;
                            case 5:     particleBurst.setColorTransition(Color.WHITE, Color.BLUE, 900);     break;
                        }
                    }
                    if (null != particleBurst) {
                        particleBurst.burstFrom(rocket, 120);
                    }


                    if ((GameActivity.soundPlayer != null)
                            && (true == GameActivity.resumed)) {
                        // Message 15 follows the burst, under the same sound-player and resumed
                        // checks as message 14.
                        FireworksView.this.activity.postMessage(15,  0);
                    }

                    // Only the last rocket to finish schedules a new volley, 2.5 s later, if the
                    // view is still attached then. relaunchScheduled stays true until
                    // launchRockets resets it, so a second scheduling cannot happen.
                    if (rockets.size() == 0) {
                        if (false == relaunchScheduled){
                            // The Handler is created on the thread running the animation callback,
                            // and the delayed launch runs on that same thread.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (attached) {
                                        launchRockets();
                                    }
                                }
                            }, 2500);
                        }
                        relaunchScheduled = true;
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            // Starting the set calls onAnimationStart, which registers it and posts the take-off
            // message.
            startAnimation(animSet);
        }
    }

    /**
     * Builds a volley of four rockets with four different drawables, each at a fixed horizontal
     * slot and tilt and standing on the bottom edge. Left rockets lean right and right ones lean
     * left, so through the dx in burst they fly toward the middle.
     */
    private void launchRockets() {
        // The rockets of the last volley, spent and hidden or never burst, leave the view first.
        for (int i = getChildCount() - 1; i >= 0; --i) {
            if (getChildAt(i) instanceof Rocket) {
                removeViewAt(i);
            }
        }
        // Rockets of the old volley that never burst are dropped from the list, so a touch cannot
        // reach a removed view.
        rockets.clear();
        int w = GameActivity.gameResources.screenWidth;
        int h = GameActivity.gameResources.screenHeight;

        // On a 1280 x 720 screen a rocket is 180 px tall and 128 px wide.
        int rocketHeight = (int)(h * 0.25f);
        int rocketWidth = (int)(w * 0.1f);

        // Cleared here so the last burst of this volley can schedule the next one.
        relaunchScheduled = false;

        int rocketResId = 0;
        ArrayList rocketResIds = new ArrayList();
        // Draws from six drawables until four different ones are collected; repeats are rejected
        // through Integer equality in contains.
        while (rocketResIds.size() < 4) {
            switch (GameActivity.random.nextInt(6)) {
                default:
                case 0:
                    rocketResId = R.drawable.fireworks_1_anim;
                    break;
                case 1:
                    rocketResId = R.drawable.fireworks_2_anim;
                    break;
                case 2:
                    rocketResId = R.drawable.fireworks_3_anim;
                    break;
                case 3:
                    rocketResId = R.drawable.fireworks_4_anim;
                    break;
                case 4:
                    rocketResId = R.drawable.fireworks_5_anim;
                    break;
                case 5:
                    rocketResId = R.drawable.fireworks_6_anim;
                    break;
            }
            if (rocketResIds.contains(rocketResId) == false) {
                rocketResIds.add(rocketResId);
            }
        }

        Rocket rocket;
        RelativeLayout.LayoutParams params;
        rocket = new Rocket(activity);
        rockets.add(rocket);
        rocket.width = rocketWidth;
        rocket.height = rocketHeight;

        rocket.setImageDrawable(GameActivity.gameResources.loadAnimatedDrawable((Integer)rocketResIds.get(0)));
        rocket.fitToDrawable();
        // The pivot at the bottom centre makes rotation tilt the rocket around its base.
        rocket.setPivotX(rocket.width / 2);
        rocket.setPivotY(rocket.height);
        rocket.setRotation(20);

        params = new RelativeLayout.LayoutParams(0, 0);
        // The rocket is placed only by its margins: left at 10% of the screen width, top at h
        // minus 97% of its height, so 3% hangs below the screen edge (720 - 174 = 546 for a 180 px
        // rocket).
        params.setMargins((int)(w * 0.1f), h - (int)(rocket.height * 0.97f), 0, 0);
        rocket.setLayoutParams(params);

        this.addView(rocket);


        // rocket 2
        rocket = new Rocket(activity);
        rockets.add(rocket);
        rocket.width = rocketWidth;
        rocket.height = rocketHeight;

        rocket.setImageDrawable(GameActivity.gameResources.loadAnimatedDrawable((Integer)rocketResIds.get(1)));
        rocket.fitToDrawable();
        rocket.setPivotX(rocket.width / 2);
        rocket.setPivotY(rocket.height);
        // Second rocket: 30% from the left, leaning 10 degrees right.
        rocket.setRotation(10);

        params = new RelativeLayout.LayoutParams(0, 0);
        params.setMargins((int)(w * 0.3f), h - (int)(rocket.height * 0.97f), 0, 0);
        rocket.setLayoutParams(params);

        this.addView(rocket);

        // rocket 3
        rocket = new Rocket(activity);
        rockets.add(rocket);
        rocket.width = rocketWidth;
        rocket.height = rocketHeight;

        rocket.setImageDrawable(GameActivity.gameResources.loadAnimatedDrawable((Integer)rocketResIds.get(2)));
        rocket.fitToDrawable();
        rocket.setPivotX(rocket.width / 2);
        rocket.setPivotY(rocket.height);
        // Third rocket: 65% from the left, leaning 10 degrees left.
        rocket.setRotation(-10);

        params = new RelativeLayout.LayoutParams(0, 0);
        params.setMargins((int)(w * 0.65), h - (int)(rocket.height * 0.97f), 0, 0);
        rocket.setLayoutParams(params);

        this.addView(rocket);


        // rocket 4
        rocket = new Rocket(activity);
        rockets.add(rocket);
        rocket.width = rocketWidth;
        rocket.height = rocketHeight;

        rocket.setImageDrawable(GameActivity.gameResources.loadAnimatedDrawable((Integer)rocketResIds.get(3)));
        rocket.fitToDrawable();
        rocket.setPivotX(rocket.width / 2);
        rocket.setPivotY(rocket.height);
        // Fourth rocket: 85% from the left, leaning 20 degrees left, so it drifts furthest to the
        // left.
        rocket.setRotation(-20);

        params = new RelativeLayout.LayoutParams(0, 0);
        params.setMargins((int)(w * 0.85), h - (int)(rocket.height * 0.97f), 0, 0);
        rocket.setLayoutParams(params);

        this.addView(rocket);
    }

    /**
     * Releases any previous stars, then places 16 to 18 new ones sharing one drawable.
     */
    private void createStars() {
        skyStar = null;
        for (int i = 0; i < this.stars.size(); ++i) {
            ((DrawableItem)stars.get(i)).release();
        }
        stars.clear();

        int starCount;
        skyStar = GameActivity.gameResources.loadDrawable(R.drawable.sky_star);

        starCount = 16 + GameActivity.random.nextInt(3);
        for (int i = 0; i < starCount; ++i) {
            // Each star is 2% to 3% of the screen height tall, sits between 5% and 75% of the
            // height, and has a random rotation.
            stars.add(new DrawableItem(activity, skyStar));
            ((DrawableItem)stars.get(stars.size() - 1)).height =
                    (int)(GameActivity.gameResources.screenHeight * 0.02) + GameActivity.random.nextInt((int)(GameActivity.gameResources.screenHeight * 0.01));
            ((DrawableItem)stars.get(stars.size() - 1)).adjustWidth();
            ((DrawableItem)stars.get(stars.size() - 1)).y =
                    (int)(GameActivity.gameResources.screenHeight * 0.05) + GameActivity.random.nextInt((int)(GameActivity.gameResources.screenHeight * 0.7));

            ((DrawableItem)stars.get(stars.size() - 1)).rotation = GameActivity.random.nextInt(360);
            ((DrawableItem)stars.get(stars.size() - 1)).x =
                    (GameActivity.gameResources.screenWidth / starCount) * i + GameActivity.random.nextInt((int) (GameActivity.gameResources.screenWidth * 0.1));
        }
    }

    /**
     * Bursts every rocket whose hit area holds the touch point, so one tap on overlapping areas
     * can launch several rockets.
     */
    private void onRocketTouch(int x, int y, MotionEvent event) {

        int action = event.getActionMasked();

        if ((action == MotionEvent.ACTION_DOWN)
                || (action == MotionEvent.ACTION_POINTER_DOWN)) {

            // go through all rockets, from the last, since burst() takes a rocket out of the list
            for (int i = rockets.size() - 1; i >= 0; --i) {
                // The hit area is the rect from getBoundWithOffset, given 70% of the rocket's
                // width as offset.
                if (((Rocket) rockets.get(i)).getBoundWithOffset(
                        (int) (((Rocket) rockets.get(i)).width * 0.7f)).contains(x, y)
                   ) {
                    ((Rocket) rockets.get(i)).burst();
                }
            }
        }
    }
    /**
     * In edit mode nothing is set up, so townSprite and the stars stay empty.
     */
    private void setUp(Context context) {
        if (isInEditMode()) {
            return;
        }

        townSprite = new DrawableItem(activity, GameActivity.gameResources.loadDrawable(R.drawable.fireworks_town));
        townSprite.height = (int)(GameActivity.gameResources.screenHeight * 0.3f);
        townSprite.adjustWidth();
        // The town is centred horizontally, sits on the bottom edge and is 30% of the screen
        // height tall.
        townSprite.x = GameActivity.gameResources.screenWidth / 2 - townSprite.width / 2;
        townSprite.y = GameActivity.gameResources.screenHeight - townSprite.height;


        this.setClipChildren(false);
        this.setId(R.id.baby_xylophone_id);
        this.setLongClickable(true);
        // A ViewGroup skips onDraw unless this flag is cleared, so without it the sky, stars and
        // town would not be painted.
        this.setWillNotDraw(false);
        this.setOnTouchListener(this);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        skyColor = ResourcesCompat.getColor(
                getResources(), R.color.sky_night, activity.getTheme());


        // A bar with one home button, filled with the sky colour, that returns to the start screen
        // of the GameActivity context.
        ButtonBar buttonBar = new ButtonBar(getContext());
        buttonBar.fillColor = skyColor;
        buttonBar.addButton(GameActivity.gameResources.homeIcon,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((GameActivity) getContext()).showStartScreen();
                    }
                }
        );
        buttonBar.layoutButtons();
        this.addView(buttonBar);

        // Stars are created last, after skyColor and the town are set.
        createStars();
    }



}
