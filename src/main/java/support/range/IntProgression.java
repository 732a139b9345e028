package support.range;

import app.util.ExecutorUtils;

import java.util.Iterator;

public class IntProgression implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    /**
     * A step of zero is rejected. So is Integer.MIN_VALUE, because its negation overflows back to
     * itself.
     */
    public IntProgression(int start, int end, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        } else if (step != Integer.MIN_VALUE) {
            this.first = start;
            // align the last element to the step
            if (step > 0) {
                if (start < end) {
                    // The end is adjusted only when start < end. An empty progression keeps its
                    // end unchanged, so first > last marks it.
                    end -= ExecutorUtils.mod(ExecutorUtils.mod(end, step) - ExecutorUtils.mod(start, step), step);
                }
            } else if (step < 0) {
                if (start > end) {
                    // This cannot overflow, because MIN_VALUE was rejected above.
                    int negatedStep = -step;
                    end += ExecutorUtils.mod(ExecutorUtils.mod(start, negatedStep) - ExecutorUtils.mod(end, negatedStep), negatedStep);
                }
            } else {
                throw new IllegalArgumentException("Step is zero.");
            }
            this.last = end;
            this.step = step;
        } else {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IntProgressionIterator(this.first, this.last, this.step);
    }
}
