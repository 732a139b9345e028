/*
 * Stand-in for the FTDI D2XX-style library (see b_2.java): the read thread of an open device. It
 * waits for i, then moves the bulk-in data, less the two modem status bytes that lead each
 * packet, into the device's queue until the device closes.
 */
package b.b.a;

import java.util.concurrent.Semaphore;

public class a_2 extends Thread {
    public final Semaphore i = new Semaphore(0);
    /** Paused: data that comes in is dropped. */
    public volatile boolean j = true;
    private final c_2 port;

    a_2(c_2 port) {
        this.port = port;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            i.acquire();
        } catch (InterruptedException e) {
            return;
        }
        int packetSize = port.inEndpoint.getMaxPacketSize();
        byte[] buffer = new byte[packetSize * 4];
        while (port.h()) {
            int count = port.h.bulkTransfer(port.inEndpoint, buffer, buffer.length, 50);
            for (int start = 0; start < count && !j; start += packetSize) {
                int end = Math.min(count, start + packetSize);
                if (end - start > 2) {
                    port.m.add(buffer, start + 2, end - start - 2);
                }
            }
        }
    }
}
