/*
 * Holds at most max recent float readings, evicting the oldest on each add once full, and averages
 * them; addAndGetAverage first smooths the stored window in place, so the mean covers smoothed
 * values.
 */
package belnolor.belnolor.utils.Compass;

import java.util.ArrayList;

public class MovingAverageList extends ArrayList<Float> {

    private final int max;

    public MovingAverageList() {
        this(10);
    }

    public MovingAverageList(int max) {
        super();
        this.max = max;
    }

    @Override
    public boolean add(Float aFloat) {
        if (this.size() >= max) {
            this.remove(0);
        }
        return super.add(aFloat);
    }

    public Float addAndGetAverage(Float aFloat) {
        add(aFloat);
        smoothArray(2);
        return getAverage();
    }

    public Float getAverage() {
        Float sum = 0f;
        for (Float item : this) {
            sum += item;
        }

        return sum / this.size();
    }

    public void smoothArray(float factor) {
        float newValue = get(0);
        for (int i = 1; i < size(); i++) {
            // Factor 2 moves each entry halfway from the previous smoothed value: [0, 10, 10]
            // becomes [0, 5, 7.5], and this repeats on every addAndGetAverage.
            newValue += (get(i) - newValue) / factor;
            set(i, newValue);
        }
    }
}
