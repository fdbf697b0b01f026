/*
 * Computes a particle's scale for a time, blending linearly between two scales once the start time
 * is reached; ParticleBurst chains the added fades, each taking the previous result.
 */
package effects;

// Scales a particle from one value to another between two times (ms since the burst).
// Before the start time the particle keeps its scale; after the end it holds the last value.
public class ScaleFade {

    private final float fromScale;
    private final float toScale;
    private final long startTime;
    private final long endTime;

    public ScaleFade(float fromScale, float toScale, long startTime, long endTime) {
        this.fromScale = fromScale;
        this.toScale = toScale;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public float apply(float scale, long time) {
        if (time < startTime) {
            return scale;
        }
        // From 1 to 3 over 0 to 400 ms gives 2 at 200 ms; once started, the incoming scale is
        // replaced, not multiplied.
        float fraction = time >= endTime ? 1f : (time - startTime) / (float) (endTime - startTime);
        return fromScale + (toScale - fromScale) * fraction;
    }
}
