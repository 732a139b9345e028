package support.core;

import java.io.Serializable;

/**
 * Mutable int holder; toString shows only the held value.
 */
public final class IntRef implements Serializable {
    public int b;

    @Override
    public String toString() {
        return String.valueOf(this.b);
    }
}
