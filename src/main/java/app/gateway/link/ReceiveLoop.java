/*
 * Runs on the transport's read executor while that executor is not shut down. It reads each
 * datagram from rxSocket into a fresh 1024-byte buffer and passes it to packetListener. The 50 ms
 * socket timeout lets the loop recheck shutdown, and any other exception ends it.
 */
package app.gateway.link;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ThreadPoolExecutor;

public final class ReceiveLoop implements Runnable {
    public final ThreadPoolExecutor executor;
    public final UdpTransport transport;

    public ReceiveLoop(ThreadPoolExecutor executor, UdpTransport transport) {
        this.executor = executor;
        this.transport = transport;
    }

    @Override
    public final void run() {
        try {
            while (!executor.isShutdown()) {
                try {
                    DatagramSocket socket = transport.rxSocket;
                    if (socket != null) {
                        // A new buffer is made per datagram because the listener may keep the
                        // array; DatagramSocket truncates datagrams over 1024 bytes.
                        byte[] buf = new byte[1024];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        PacketListener listener = transport.packetListener;
                        if (listener != null) {
                            listener.onPacket(packet);
                        }
                    }
                } catch (SocketTimeoutException e) {
                } catch (Exception e) {
                    // Any other exception, including the one a receive on a socket closed by
                    // closeSockets throws, ends the loop; the code after the loop then decides
                    // whether to close the sockets.
                    if (e.getMessage() != null) {
                        e.getMessage();
                        break;
                    }
                    break;
                }
            }
        } catch (Throwable th) {
            // Only a Throwable that is not an Exception reaches this block, because the inner
            // catch takes every Exception; both sockets are closed and cleared before the
            // Throwable is rethrown.
            DatagramSocket socket2 = transport.rxSocket;
            if (socket2 != null) {
                if (socket2 != null) {
                    socket2.close();
                }
                transport.rxSocket = null;
            }
            DatagramSocket socket3 = transport.txSocket;
            if (socket3 != null) {
                if (socket3 != null) {
                    socket3.close();
                }
                transport.txSocket = null;
            }
            throw th;
        }
        // After an error both sockets are closed and cleared. They are usually one object, and a
        // second close is allowed by DatagramSocket. After a shutdown closeSockets has done that,
        // and the fields may already hold the sockets of the next open.
        if (executor.isShutdown()) {
            return;
        }
        DatagramSocket socket4 = transport.rxSocket;
        if (socket4 != null) {
            if (socket4 != null) {
                socket4.close();
            }
            transport.rxSocket = null;
        }
        DatagramSocket socket5 = transport.txSocket;
        if (socket5 != null) {
            if (socket5 != null) {
                socket5.close();
            }
            transport.txSocket = null;
        }
    }
}
