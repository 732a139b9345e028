/*
 * Stand-in for the management (address) server that app.net.relay.RelayTask and
 * app.packet.LinkTask ask, which can't be had here. It answers from its data file of callsigns
 * (user callsign | repeater | gateway | IPv4 address), on this machine's loopback:
 *   - mode 1 (GW type Japan): UDP 30001 for lookups, registrations and handshakes, and the log
 *     stream (DSLG records) on TCP 30000;
 *   - other modes: UDP 12345 for lookups and 12346 for registrations.
 * Lookups of a user (UR) or a repeater get 40-byte position replies (callsign, repeater or
 * gateway, address), registrations of a MY callsign 36-byte replies, handshakes 20-byte replies;
 * an unknown callsign gets the error status. In mode 1 a gateway that has not shaken hands yet is
 * asked to (status 3).
 *
 * Run: java stubs/server/server/ManagementServer.java stubs/server/callsigns.txt
 */
package server;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ManagementServer implements AutoCloseable {
    /** One line of the data file. */
    static final class Entry {
        final String user;
        final String repeater;
        final String gateway;
        final byte[] address;

        Entry(String user, String repeater, String gateway, byte[] address) {
            this.user = user;
            this.repeater = repeater;
            this.gateway = gateway;
            this.address = address;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Set<String> handshaken = ConcurrentHashMap.newKeySet();
    private final List<byte[]> logRecords = Collections.synchronizedList(new ArrayList<>());
    private final List<AutoCloseable> sockets = new ArrayList<>();

    public ManagementServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath())) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|");
            entries.add(new Entry(callsign(fields[0]), callsign(fields[1]), callsign(fields[2]),
                    InetAddress.getByName(fields[3].trim()).getAddress()));
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp(new DatagramSocket(new InetSocketAddress(loopback, 30001)), 1);
        udp(new DatagramSocket(new InetSocketAddress(loopback, 12345)), 2);
        udp(new DatagramSocket(new InetSocketAddress(loopback, 12346)), 2);
        ServerSocket log = new ServerSocket();
        log.setReuseAddress(true);
        log.bind(new InetSocketAddress(loopback, 30000));
        sockets.add(log);
        thread(() -> acceptLog(log));
    }

    public static void main(String[] args) throws Exception {
        try (ManagementServer server = new ManagementServer(new File(args.length > 0 ? args[0] : "stubs/server/callsigns.txt"))) {
            System.out.println("management server on UDP 30001, 12345, 12346 and TCP 30000; " + server.entries.size() + " callsigns");
            Thread.currentThread().join();
        }
    }

    static String callsign(String text) {
        return String.format("%-8s", text).substring(0, 8);
    }

    private static void thread(Runnable work) {
        Thread thread = new Thread(work, "management-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void udp(DatagramSocket socket, int mode) {
        sockets.add(socket);
        thread(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    byte[] reply = answer(Arrays.copyOf(buffer, request.getLength()), mode, socket.getLocalPort());
                    if (reply != null) {
                        socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** The reply to one request, or null for a request of no known form. */
    byte[] answer(byte[] request, int mode, int port) {
        if (request.length < 16) {
            return null;
        }
        String callsign = new String(request, 8, 8);
        if (request.length == 32 && (mode == 1 || port == 12346)) {
            return registration(request, mode, callsign);
        }
        if (request.length != 16 || port == 12346) {
            return null;
        }
        if (mode == 1 && request[4] == 6) {
            byte[] reply = reply(request, 20, 0);
            handshaken.add(callsign.substring(0, 7));
            System.arraycopy(request, 8, reply, 8, 8);
            return reply;
        }
        boolean repeater = mode == 1 ? request[4] == 4 : request[2] == 16;
        if (mode == 1 && !repeater && request[4] != 2) {
            return null;
        }
        for (Entry entry : entries) {
            if (repeater ? entry.repeater.equals(callsign) : entry.user.equals(callsign)) {
                byte[] reply = reply(request, 40, 0);
                System.arraycopy((repeater ? callsign : entry.user).getBytes(), 0, reply, 8, 8);
                System.arraycopy(entry.gateway.getBytes(), 0, reply, 16, 8);
                System.arraycopy(entry.repeater.getBytes(), 0, reply, 24, 8);
                System.arraycopy(entry.address, 0, reply, 32, 4);
                return reply;
            }
        }
        byte[] unknown = reply(request, 40, 1);
        System.arraycopy(request, 8, unknown, 8, 8);
        return unknown;
    }

    private byte[] registration(byte[] request, int mode, String my) {
        String gateway = new String(request, 24, 7);
        int status;
        if (mode == 1 && !handshaken.contains(gateway)) {
            status = 3;
        } else {
            status = 1;
            for (Entry entry : entries) {
                if (entry.user.equals(my)) {
                    status = 0;
                }
            }
        }
        byte[] reply = reply(request, 36, status);
        System.arraycopy(request, 8, reply, 8, 24);
        return reply;
    }

    /** A reply of the given size: the request's id and kind bytes, and the status in byte 3. */
    private static byte[] reply(byte[] request, int size, int status) {
        byte[] reply = new byte[size];
        System.arraycopy(request, 0, reply, 0, 8);
        reply[3] = (byte) status;
        return reply;
    }

    private void acceptLog(ServerSocket log) {
        while (!log.isClosed()) {
            try (Socket client = log.accept(); DataInputStream in = new DataInputStream(client.getInputStream())) {
                byte[] record = new byte[80];
                while (true) {
                    in.readFully(record);
                    if (new String(record, 0, 4).equals("DSLG")) {
                        logRecords.add(record.clone());
                    }
                }
            } catch (IOException endOfStream) {
                // the gateway closed the stream, or the server closes
            }
        }
    }

    /** The DSLG records received on TCP 30000. */
    public List<byte[]> logRecords() {
        return new ArrayList<>(logRecords);
    }

    @Override
    public void close() throws Exception {
        for (AutoCloseable socket : sockets) {
            socket.close();
        }
    }
}
