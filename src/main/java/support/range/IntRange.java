package support.range;

public final class IntRange extends IntProgression {
    static {
        new IntRange(1, 0);
    }

    @Override
    public boolean equals(Object obj) {
        // Any two empty ranges are equal whatever their bounds, and hashCode matches that by
        // returning -1 for all of them.
        return (obj instanceof IntRange) && ((isEmpty() && ((IntRange) obj).isEmpty()) || (this.first == ((IntRange) obj).first && this.last == ((IntRange) obj).last));
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // For example, 2..5 hashes to 2*31 + 5 = 67.
        return (this.first * 31) + this.last;
    }

    public boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
    public String toString() {
        return this.first + ".." + this.last;
    }

    /**
     * The step is always 1, and the end is inclusive.
     */
    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }
}
