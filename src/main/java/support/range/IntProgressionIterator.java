package support.range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    public final int finalElement;
    public boolean hasNext;
    public final int step;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        boolean hasElements = false;
        this.step = step;
        this.finalElement = last;
        // A progression is non-empty when first <= last for a positive step, or first >= last
        // otherwise. An empty one starts with hasNext false, so nextInt throws at once.
        if (step <= 0 ? first >= last : first <= last) {
            hasElements = true;
        }
        this.hasNext = hasElements;
        this.next = !hasElements ? this.finalElement : first;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Stops on equality with the final element instead of comparing bounds, so stepping never
        // goes past it and overflows. This relies on last being reachable: first 1, last 7, step 3
        // gives 1, 4, 7.
        if (value != this.finalElement) {
            this.next = this.step + value;
        } else if (this.hasNext) {
            this.hasNext = false;
        } else {
            throw new NoSuchElementException();
        }
        return value;
    }
}
