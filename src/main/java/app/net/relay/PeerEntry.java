/*
 * Tracks one pending request keyed by two code bytes, with its slot number, its creation time and
 * a state that starts at 0 and callers may change.
 */
package app.net.relay;

public class PeerEntry {
    public final long createdAt;
    public final int slot;
    public final byte codeHigh;
    public final byte codeLow;
    public int state = 0;

    public PeerEntry(byte codeHigh, byte codeLow, int slot) {
        this.codeHigh = codeHigh;
        this.codeLow = codeLow;
        this.slot = slot;
        this.createdAt = System.currentTimeMillis();
    }

    public boolean matches(byte high, byte low) {
        if (this.codeHigh != high) {
            return false;
        }
        return this.codeLow == low;
    }
}
