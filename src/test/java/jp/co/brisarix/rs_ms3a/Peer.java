/*
 * A UDP peer bound to a given address and port. A daemon thread records a copy of each datagram
 * that arrives. received(length) filters those copies by size, send targets a loopback port, and
 * close ends the listener by making its receive call throw.
 */
package jp.co.brisarix.rs_ms3a;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A peer gateway on a loopback address: what reaches it, and datagrams it sends to the app. */
final class Peer implements AutoCloseable {
    final DatagramSocket socket;
    private final List<byte[]> received = new ArrayList<>();

    Peer(String address, int port) throws Exception {
        // Created unbound so that address reuse can be switched on before the bind.
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread listener = new Thread(() -> {
            // One buffer is reused for every packet; copyOf trims each datagram to its real length
            // and gives it its own array.
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // The list is shared with received(length), which runs on the test thread, so
                    // both lock it.
                    synchronized (received) {
                        received.add(Arrays.copyOf(buffer, packet.getLength()));
                    }
                } catch (Exception closed) {
                    return;
                }
            }
        }, "peer");
        listener.setDaemon(true);
        listener.start();
    }

    /** The datagrams of a length received so far. */
    List<byte[]> received(int length) {
        // Returns a new list, though the byte arrays in it are the same ones that were recorded.
        List<byte[]> found = new ArrayList<>();
        synchronized (received) {
            for (byte[] datagram : received) {
                if (datagram.length == length) {
                    found.add(datagram);
                }
            }
        }
        return found;
    }

    void send(byte[] datagram, int port) throws Exception {
        // Sends to the loopback address whatever address the socket is bound to.
        socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
    }

    @Override
    public void close() throws SocketException {
        socket.close();
    }
}
