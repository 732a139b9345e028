/*
 * Stand-in for the FTDI D2XX-style library (see UsbHostManager.java): the queue of received bytes.
 */
package usbhost;

public class ReadQueue {
    private final byte[] bytes = new byte[65536];
    private int count;

    synchronized void add(byte[] data, int offset, int length) {
        length = Math.min(length, bytes.length - count);
        System.arraycopy(data, offset, bytes, count, length);
        count += length;
        notifyAll();
    }

    /** Bytes waiting. */
    public synchronized int available() {
        return count;
    }

    /** Takes up to length bytes into buffer, waiting at most timeout ms for the first. */
    public synchronized int read(byte[] buffer, int length, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (count == 0 && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return 0;
            }
        }
        int taken = Math.min(Math.min(length, count), buffer.length);
        System.arraycopy(bytes, 0, buffer, 0, taken);
        System.arraycopy(bytes, taken, bytes, 0, count - taken);
        count -= taken;
        return taken;
    }
}
