/*
 * Stand-in for the FTDI D2XX-style library (see UsbHostManager.java): the read thread of an open
 * device. It waits for started, then moves the bulk-in data, less the two modem status bytes that
 * lead each packet, into the device's queue until the device closes.
 */
package usbhost;

import java.util.concurrent.Semaphore;

public class ReadThread extends Thread {
    public final Semaphore started = new Semaphore(0);
    /** Paused: data that comes in is dropped. */
    public volatile boolean paused = true;
    private final UsbHostDevice port;

    ReadThread(UsbHostDevice port) {
        this.port = port;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            started.acquire();
        } catch (InterruptedException e) {
            return;
        }
        int packetSize = port.inEndpoint.getMaxPacketSize();
        byte[] buffer = new byte[packetSize * 4];
        while (port.isOpen()) {
            int count = port.connection.bulkTransfer(port.inEndpoint, buffer, buffer.length, 50);
            for (int start = 0; start < count && !paused; start += packetSize) {
                int end = Math.min(count, start + packetSize);
                if (end - start > 2) {
                    port.readQueue.add(buffer, start + 2, end - start - 2);
                }
            }
        }
    }
}
