/*
 * Holds its own 8-byte copy of a key plus its creation time in milliseconds.
 */
package app.net.relay;

public class KeyEntry {
    public final long timestamp;
    public final byte[] key = new byte[8];

    public KeyEntry(byte[] key) {
        System.arraycopy(key, 0, this.key, 0, 8);
        this.timestamp = System.currentTimeMillis();
    }
}
