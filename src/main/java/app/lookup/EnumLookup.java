/*
 * Builds a reverse index from each constant's int value to the constant, so a raw int can be
 * turned back into its enum value.
 */
package app.lookup;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * EnumとValueをセットにしたMapを提供する<br>
 */
public class EnumLookup<E extends Enum<E> & IntValued> {
	public final Map<Integer, E> lookup = new HashMap<>();

	@SuppressLint("UseSparseArrays")
    @SafeVarargs
	public EnumLookup(E... enums) {
		// Duplicate values overwrite: if two constants both return 3, the later argument is the
		// one found under 3.
		for (E e : enums) {
			lookup.put(e.getValue(), e);
		}
	}

}
