package d.h;

import kotlin.collections.IntIterator;
import support.range.IntRange;

import java.util.Collection;
import java.util.Iterator;

public class d_2 extends c_2 {
    /**
     * A null argument throws IllegalArgumentException; the throw below is never reached. An empty
     * sequence counts as blank.
     */
    public static final boolean isBlank(CharSequence charSequence) {
        if (charSequence == null) {
            support.core.c_2.throwParameterIsNullException("$this$isBlank");
            throw null;
        } else if (charSequence.length() == 0) {
            return true;
        } else {
            Iterable<Integer> intRange = new IntRange(0, (charSequence.length() - 1));
            if ((intRange instanceof Collection) && ((Collection) intRange).isEmpty()) {
                return true;
            }
            Iterator<Integer> it = intRange.iterator();
            while (true) {
                if (!it.hasNext()) {
                    return true;
                }
                // Uses nextInt to read indices without boxing.
                char charAt = charSequence.charAt(((IntIterator) it).nextInt());
                // Checking isSpaceChar as well means a no-break space counts as blank even though
                // isWhitespace rejects it.
                if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                    return false;
                }
            }
        }
    }
}
