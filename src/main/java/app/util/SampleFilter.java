package app.util;

/**
 * Moving average over the last size samples, to smooth noisy readings. Until size samples have
 * come in, the average is over those seen so far.
 */
public class SampleFilter {
    public final float[] samples;
    public int count;
    public int next;
    public float sum;

    public SampleFilter(int size) {
        samples = new float[Math.max(1, size)];
    }

    public void reset() {
        count = 0;
        next = 0;
        sum = 0;
    }

    /** Adds the sample and returns the current average. */
    public float apply(float value) {
        if (count == samples.length) {
            sum -= samples[next];
        } else {
            count++;
        }
        samples[next] = value;
        sum += value;
        next = (next + 1) % samples.length;
        return sum / count;
    }
}
