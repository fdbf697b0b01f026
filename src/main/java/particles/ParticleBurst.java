/*
 * The setters return this, so a burst is configured in one chain before burstFrom, which reads the
 * settings only at that moment. burstFrom seeds every particle from random ranges, computes frame
 * zero, adds the overlay and starts a linear animator over timeToLive. Each animator tick turns
 * the fraction back into milliseconds, recomputes all particles from their start values in update
 * and invalidates. onDraw then draws the one shared drawable copy once per particle with that
 * particle's transform, alpha and tint. Positions are derived, not integrated step by step, so
 * skipped frames do not change where a particle ends up.
 */
package particles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import effects.AlphaFade;
import effects.ScaleFade;

// A one-shot burst of particles over the activity's window. burstFrom adds this view to the
// activity's content frame, where it moves, turns, scales, fades and tints its particles over
// their time to live, and removes itself when they are all done.
// Speeds are in pixels per millisecond, rotation speeds in degrees per second, times in ms since
// the burst.
public class ParticleBurst extends View {

    private static final Random random = new Random();

    private final Activity activity;
    /**
     * Caps how many particles one burstFrom call adds.
     */
    private final int maxParticles;
    private final Drawable drawable;
    /**
     * Duration of the animator, and the end that the fade-out window is measured back from.
     */
    private final long timeToLive;

    // Speed either by x and y ranges or, after setSpeedRange, by module at a random angle.
    private boolean speedByModule = false;
    /**
     * Unset ranges stay 0, so a burst with no speed call keeps its particles in place.
     */
    private float minSpeedX, maxSpeedX, minSpeedY, maxSpeedY;
    private float minSpeed, maxSpeed;
    private float minRotation, maxRotation;
    private float minRotationSpeed, maxRotationSpeed;
    /**
     * The default 1 keeps the drawable at its own size.
     */
    private float minScale = 1f, maxScale = 1f;
    /**
     * 0 turns the fade-out off; a positive value needs a non-null interpolator, since update calls
     * it whenever fadeOutTime is above 0.
     */
    private long fadeOutTime = 0;
    private Interpolator fadeOutInterpolator;
    /**
     * While false, no colour filter is set and each particle's color stays 0.
     */
    private boolean colorTransition = false;
    private int startColor, endColor;
    private long colorTransitionTime;
    private final List<AlphaFade> alphaFades = new ArrayList<>();
    private final List<ScaleFade> scaleFades = new ArrayList<>();
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    // The live particles; emptied when the burst ends.
    public final List<Particle> particles = new ArrayList<>();

    public static class Particle {
        /**
         * Drawn once in burstFrom; update derives the public state from these alone.
         */
        float startX, startY, speedX, speedY, startRotation, rotationSpeed, startScale;
        // The particle's state at the last frame: centre in the overlay's coordinates, rotation
        // in degrees, scale of the drawable's own size, alpha 0-255 and colour.
        public float x, y, rotation, scale;
        public int alpha, color;
    }

    public ParticleBurst(Activity activity, int maxParticles, int drawableId, long timeToLive) {
        this(activity, maxParticles, activity.getDrawable(drawableId), timeToLive);
    }

    public ParticleBurst(Activity activity, int maxParticles, Drawable drawable, long timeToLive) {
        super(activity);
        this.activity = activity;
        this.maxParticles = maxParticles;
        // A copy, so that the particles' alpha and tint do not change the caller's drawable.
        this.drawable = drawable.getConstantState().newDrawable(activity.getResources()).mutate();
        this.timeToLive = timeToLive;
    }

    /**
     * Switches back to per-axis speeds; of this and setSpeedRange, the last one called wins.
     */
    public ParticleBurst setVelocityRange(float minSpeedX, float maxSpeedX, float minSpeedY, float maxSpeedY) {
        speedByModule = false;
        this.minSpeedX = minSpeedX;
        this.maxSpeedX = maxSpeedX;
        this.minSpeedY = minSpeedY;
        this.maxSpeedY = maxSpeedY;
        return this;
    }

    public ParticleBurst setSpeedRange(float minSpeed, float maxSpeed) {
        speedByModule = true;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        return this;
    }

    public ParticleBurst setRotationRange(float minRotation, float maxRotation) {
        this.minRotation = minRotation;
        this.maxRotation = maxRotation;
        return this;
    }

    /**
     * Every particle then turns at the same rate.
     */
    public ParticleBurst setRotationSpeed(float rotationSpeed) {
        return setRotationSpeedRange(rotationSpeed, rotationSpeed);
    }

    public ParticleBurst setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
        return this;
    }

    public ParticleBurst setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    // Fades the particles out over the last milliseconds of their time to live.
    public ParticleBurst setFadeOut(long fadeOutTime, Interpolator interpolator) {
        // Runs after any AlphaFade effects, as update scales their result down.
        this.fadeOutTime = fadeOutTime;
        this.fadeOutInterpolator = interpolator;
        return this;
    }

    // Tints the particles from one colour to another over the first milliseconds.
    public ParticleBurst setColorTransition(int startColor, int endColor, long time) {
        // onDraw applies the tint with SRC_ATOP, so the drawable keeps its shape and transparency
        // while its colour is replaced.
        colorTransition = true;
        this.startColor = startColor;
        this.endColor = endColor;
        this.colorTransitionTime = time;
        return this;
    }

    /**
     * Effects run in the order they were added.
     */
    public ParticleBurst addEffect(AlphaFade effect) {
        alphaFades.add(effect);
        return this;
    }

    public ParticleBurst addEffect(ScaleFade effect) {
        scaleFades.add(effect);
        return this;
    }

    // Bursts count particles (at most the maximum) from the centre of the view.
    public ParticleBurst burstFrom(View view, int count) {
        // The overlay goes into the content frame, so the centre is made relative to that frame
        // rather than to the window.
        ViewGroup content = activity.findViewById(android.R.id.content);
        int[] viewLocation = new int[2];
        int[] contentLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        content.getLocationInWindow(contentLocation);
        // A 200 x 100 view at window (300, 500) with the content frame at (0, 80) gives the centre
        // (400, 470).
        float centreX = viewLocation[0] - contentLocation[0] + view.getWidth() / 2f;
        float centreY = viewLocation[1] - contentLocation[1] + view.getHeight() / 2f;

        // A count above maxParticles is cut to it; zero or less adds no particles, yet the overlay
        // is still added and then removed after timeToLive.
        for (int i = 0; i < Math.min(count, maxParticles); i++) {
            Particle p = new Particle();
            p.startX = centreX;
            p.startY = centreY;
            if (speedByModule) {
                // The speed is random within its range and the direction uniform over the whole
                // circle, so the burst sprays in all directions.
                float speed = range(minSpeed, maxSpeed);
                double angle = Math.toRadians(random.nextFloat() * 360f);
                p.speedX = (float) (speed * Math.cos(angle));
                p.speedY = (float) (speed * Math.sin(angle));
            } else {
                p.speedX = range(minSpeedX, maxSpeedX);
                p.speedY = range(minSpeedY, maxSpeedY);
            }
            p.startRotation = range(minRotation, maxRotation);
            p.rotationSpeed = range(minRotationSpeed, maxRotationSpeed);
            p.startScale = range(minScale, maxScale);
            particles.add(p);
        }
        // Fills position, alpha and colour for time 0 before the overlay can draw, since a new
        // particle's x, y and alpha are all 0.
        update(0);

        // MATCH_PARENT covers the whole content frame, and being added last the overlay is drawn
        // above the views already there.
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the fraction is used; with a linear interpolator it maps straight back to elapsed
        // milliseconds.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // At fraction 0.5 of a 2000 ms burst, update gets time 1000.
                update((long) (animation.getAnimatedFraction() * timeToLive));
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared first, so a draw that still happens finds nothing to paint.
                particles.clear();
                // The screen may have cleared the content frame already.
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(ParticleBurst.this);
                }
            }
        });
        animator.start();
        return this;
    }

    private static float range(float min, float max) {
        // Equal bounds give exactly that value; a min above max still returns a value between the
        // two.
        return min + random.nextFloat() * (max - min);
    }

    /**
     * Computes every particle's state for a time from its start values only, so it can be called
     * for any time in any order.
     */
    private void update(long time) {
        for (Particle p : particles) {
            // Speeds are per millisecond: 0.3 px/ms for 1000 ms moves 300 px.
            p.x = p.startX + p.speedX * time;
            p.y = p.startY + p.speedY * time;
            // Degrees per second, hence the division by 1000: 90 deg/s at 500 ms adds 45 degrees.
            p.rotation = p.startRotation + p.rotationSpeed * time / 1000f;
            // Reset each time so the fades act on the start scale rather than on the last frame's
            // result.
            p.scale = p.startScale;
            for (ScaleFade effect : scaleFades) {
                p.scale = effect.apply(p.scale, time);
            }
            // Likewise full alpha is the starting point for the fades on every call.
            p.alpha = 255;
            for (AlphaFade effect : alphaFades) {
                p.alpha = effect.apply(p.alpha, time);
            }
            // The window is the last fadeOutTime ms: with timeToLive 2000 and fadeOutTime 500,
            // 1750 ms gives fraction 0.5 and a linear interpolator takes alpha 255 to 128, while
            // at exactly 1500 ms nothing changes yet.
            if (fadeOutTime > 0 && time > timeToLive - fadeOutTime) {
                float fraction = Math.min(1f, (time - (timeToLive - fadeOutTime)) / (float) fadeOutTime);
                p.alpha = Math.round(p.alpha * (1f - fadeOutInterpolator.getInterpolation(fraction)));
            }
            if (colorTransition) {
                // After colorTransitionTime the fraction stays at 1, holding endColor.
                float fraction = Math.min(1f, time / (float) colorTransitionTime);
                p.color = (Integer) argbEvaluator.evaluate(fraction, startColor, endColor);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Bounds are centred on the origin, so translate puts the drawable's centre on the
        // particle and rotate and scale turn it about that centre; an odd width such as 25 gives
        // -12 to 13.
        drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        for (Particle p : particles) {
            // save and restore keep one particle's transform from piling onto the next.
            canvas.save();
            canvas.translate(p.x, p.y);
            canvas.rotate(p.rotation);
            canvas.scale(p.scale, p.scale);
            // The one drawable is reused for every particle, so its alpha and filter are set anew
            // before each draw.
            drawable.setAlpha(p.alpha);
            // Without a transition no filter is set here, so the drawable's own colours show.
            if (colorTransition) {
                drawable.setColorFilter(new PorterDuffColorFilter(p.color, PorterDuff.Mode.SRC_ATOP));
            }
            drawable.draw(canvas);
            canvas.restore();
        }
    }
}
