/*
 * Checks ExecutorUtils.isValidCallSign against literal callsigns, one test per rule group: the
 * 8-character shape, the refused club and repeater forms under type 2, and the prefixes that type
 * 1 accepts. Each case passes only a string and a gateway type, so no settings are read.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The gateway callsign rules that the settings screen and the start button apply. */
public class CallsignRulesTest {
    @Test
    public void shapeOfTheCallsign() {
        assertTrue(ExecutorUtils.isValidCallSign("JA1ABC A", 1));
        assertFalse(ExecutorUtils.isValidCallSign("JA1ABC", 1));
        assertFalse(ExecutorUtils.isValidCallSign("JA1ABC  A", 1));
        assertFalse(ExecutorUtils.isValidCallSign("ja1abc a", 1));
        assertFalse(ExecutorUtils.isValidCallSign("JA1-BC A", 1));
        // Position 7 must be a space and position 8 a letter other than G or S, so X, 1, G and S
        // in these cases each fail.
        assertFalse(ExecutorUtils.isValidCallSign("JA1ABCXA", 1));
        assertFalse(ExecutorUtils.isValidCallSign("JA1ABC 1", 1));
        assertFalse(ExecutorUtils.isValidCallSign("JA1ABC G", 1));
        assertFalse(ExecutorUtils.isValidCallSign("JA1ABC S", 1));
    }

    @Test
    public void refusedForms() {
        assertFalse(ExecutorUtils.isValidCallSign("JP1YAB A", 2));
        assertFalse(ExecutorUtils.isValidCallSign("JR1VA  A", 2));
        assertFalse(ExecutorUtils.isValidCallSign("JR6YA  A", 2));
        assertFalse(ExecutorUtils.isValidCallSign("JQ6YAB A", 2));
        // Passes because JR1 followed by Y fits neither the JR digit V/W form nor the JR6Y form,
        // which needs a 6 third.
        assertTrue(ExecutorUtils.isValidCallSign("JR1YA  A", 2));
    }

    @Test
    public void japanTypeTakesOnlyJapanesePrefixes() {
        assertTrue(ExecutorUtils.isValidCallSign("JS1ABC B", 1));
        assertTrue(ExecutorUtils.isValidCallSign("7K1ABC B", 1));
        assertTrue(ExecutorUtils.isValidCallSign("8N1ABC B", 1));
        assertFalse(ExecutorUtils.isValidCallSign("JT1ABC B", 1));
        assertFalse(ExecutorUtils.isValidCallSign("7O1ABC B", 1));
        assertFalse(ExecutorUtils.isValidCallSign("W1AWXY B", 1));
        assertTrue(ExecutorUtils.isValidCallSign("W1AWXY B", 2));
    }
}
