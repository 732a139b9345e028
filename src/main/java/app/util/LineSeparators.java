/*
 * Holds the platform line separator, read once when the class is loaded.
 */
package app.util;

public class LineSeparators {

	public static final String lineSeparator = System.lineSeparator();

}
