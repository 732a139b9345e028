/*
 * Collects byte frames under a shared lock and sends them together over one TCP connection.
 * addFrame appends a frame, and sendTo writes the queued frames in order to the given host and
 * then empties the list. The constructor copies three 8-byte keys and stamps the creation time
 * once.
 */
package app.net.relay;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class FrameBatch {
    public final byte[] keyA = new byte[8];
    public final byte[] keyB = new byte[8];
    public final byte[] keyC = new byte[8];
    public final List<byte[]> frames = new ArrayList<>();
    public final Object lock = new Object();
    public InetAddress address;
    public final long createdTime;

    /**
     * Copies exactly 8 bytes from each key, so an array shorter than 8 makes arraycopy throw.
     */
    public FrameBatch(byte[] key1, byte[] key2, byte[] key3, InetAddress address) {
        System.arraycopy(key1, 0, this.keyA, 0, 8);
        System.arraycopy(key2, 0, this.keyB, 0, 8);
        System.arraycopy(key3, 0, this.keyC, 0, 8);
        this.address = address;
        createdTime = System.currentTimeMillis();
    }

    public void sendTo(String udpControlAddress) {

        synchronized (lock) {
            // An empty batch returns before any socket is opened.
            if (frames.size() == 0) return;
        }

        // Connects over TCP to port 30000. The 10000 ms timeout applies only to reads, and none
        // happen here. The socket is closed however the writes end.
        try (Socket socket = new Socket(udpControlAddress, 30000)) {
            OutputStream os = socket.getOutputStream();
            socket.setSoTimeout(10000);

            synchronized (lock) {
                for (int i = 0; i < frames.size(); i++) {
                    byte[] frame = frames.get(i);
                    os.write(frame);
                    os.flush();
                }
            }

            os.close();
            socket.close();

        } catch (Exception ignored){}

        // The list is cleared even when connecting or writing threw, so frames from a failed send
        // are dropped rather than kept for another try.
        synchronized (lock) {
            frames.clear();
        }

    }

    public void addFrame(byte[] data) {
        synchronized (lock) {
            frames.add(data);
        }
    }

}
