/*
 * Animates a double between two values over a span of time: start records the values, start time
 * and duration, getValue turns the elapsed time into a fraction and runs it through the
 * interpolator, and isFinished reports when that span has elapsed.
 */
package app.animation;

import android.view.animation.Interpolator;

public class DoubleTween {

    private final Interpolator interpolator;
    private long duration;
    private long startTime;
    private double startValue;
    private double endValue;

    public DoubleTween(Interpolator interpolator) {
        this.interpolator = interpolator;
        this.duration = -1;
        this.startTime = 0;
    }

    public void reset() {
        this.duration = -1;
        this.startTime = 0;
    }

    /**
     * Steps at or beyond either end return the exact end value without asking the interpolator.
     */
    public double interpolate(float step) {
        if (step >= 1)
            return endValue;
        else if (step <= 0)
            return startValue;
        return startValue + (endValue - startValue) * (double)interpolator.getInterpolation(step);
    }

    public double getValue(long now) {
        // E.g. start time 1000, duration 400 and now 1200 give step 0.5.
        return interpolate((float) (now - startTime) / duration);
    }

    public boolean isFinished(long now) {
        return (now - startTime >= duration);
    }

    public void start(double start, double end, long now, long duration) {
        this.duration = duration;
        startValue = start;
        endValue = end;
        startTime = now;
    }
}
