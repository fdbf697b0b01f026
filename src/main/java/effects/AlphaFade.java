/*
 * Computes a particle's alpha for a time as a linear blend between two alphas; ParticleBurst
 * applies each added fade in turn, each one seeing the value left by the one before.
 */
package effects;

// Fades a particle's alpha from one value to another between two times (ms since the burst).
// Before the start time the particle keeps its alpha; after the end it holds the last value.
public class AlphaFade {

    private final int fromAlpha;
    private final int toAlpha;
    private final long startTime;
    private final long endTime;

    public AlphaFade(int fromAlpha, int toAlpha, long startTime, long endTime) {
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int apply(int alpha, long time) {
        if (time < startTime) {
            return alpha;
        }
        // The end check comes first, so an end time at or before the start never divides by zero
        // and jumps straight to toAlpha; from 255 to 0 over 1000 to 2000 ms, 1500 ms gives
        // fraction 0.5 and 128 (127.5 rounded).
        float fraction = time >= endTime ? 1f : (time - startTime) / (float) (endTime - startTime);
        // Once started, the incoming alpha is ignored and fromAlpha is the starting point.
        return Math.round(fromAlpha + (toAlpha - fromAlpha) * fraction);
    }
}
