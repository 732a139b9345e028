package app.thread;

import java.util.LinkedList;
import java.util.List;

/**
 * Bytes received from the radio, waiting for UsbPollTask. The USB read thread adds, the poll
 * thread takes; both lock the buffer.
 */
public final class ByteQueue {
    public final LinkedList<Byte> buffer = new LinkedList<>();

    public static void enqueueAll(ByteQueue queue, List<? extends Byte> bytes) {
        synchronized (queue.buffer) {
            queue.buffer.addAll(bytes);
        }
    }

    public boolean isEmpty() {
        synchronized (buffer) {
            return buffer.isEmpty();
        }
    }

    public int size() {
        synchronized (buffer) {
            return buffer.size();
        }
    }

    public Byte poll() {
        synchronized (buffer) {
            return buffer.poll();
        }
    }
}
