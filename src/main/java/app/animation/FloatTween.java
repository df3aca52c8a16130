/*
 * Animates a float between two values over a span of time, measured in whatever clock the caller
 * passes as now to start, getValue and isFinished.
 */
package app.animation;

import android.view.animation.Interpolator;

public class FloatTween {

    private final Interpolator interpolator;
    private long duration;
    private long startTime;
    private float startValue;
    private float endValue;

    public FloatTween(Interpolator interpolator) {
        this.interpolator = interpolator;

        // Duration -1 and start time 0 are also what reset restores.
        this.duration = -1;
        this.startTime = 0;
    }

    private float interpolate(float step) {
        if (step >= 1)
            return endValue;
        else if (step <= 0)
            return startValue;
        // E.g. from 2 to 6 with an interpolated fraction of 0.25 gives 2 + 4 * 0.25 = 3.
        return startValue + (endValue - startValue) * interpolator.getInterpolation(step);
    }

    public void reset() {
        duration = -1;
        startTime = 0;
    }

    public float getValue(long now) {
        return interpolate((float) (now - startTime) / duration);
    }

    public boolean isFinished(long now) {
        return (now - startTime >= duration);
    }

    public void start(float start, float end, long now, long duration) {
        this.duration = duration;
        startValue = start;
        endValue = end;
        startTime = now;
    }
}
