/*
 * Plays calls made at the simulated radio and checks what the gateway sends to peers, back to the
 * radio and to the stub management server. setUp only stores the server address and callsign; a
 * test may change more settings before startGateway builds the activity, starts the gateway and
 * opens the peer. call feeds a header and ten voice frames from the radio, hasLastFrame looks for
 * the end-marked frame at a peer, and a watcher thread gathers status flags for the flag
 * assertions.
 */
package jp.co.brisarix.rs_ms3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.gateway.link.GatewayLink;
import app.ids.ResIds;
import app.notification.AllowList;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;
import radio.Radio;
import radio.RadioConnection;
import radio.RadioRequest;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioConnection.class, RadioRequest.class})
public class CallToPeerTest {
    private ManagementServer server;
    private Peer peer;
    private Radio radio;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new ManagementServer(new File("stubs/server/callsigns.txt"));
        Host.start();
        AllowList.ManagementServerAddress.setValue("localhost");
        AllowList.GatewayCallSign.setValue("JA1YAA A");
    }

    /** Starts the gateway, then the peer, which shares the gateway's UDP port on its own address. */
    private void startGateway() throws Exception {
        radio = Radio.attach(Radio.Adapter.DIRECT, true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GatewayTest.start(main, radio);
        peer = new Peer("127.0.0.2", 40000);
        watchStatusFlags(seenFlags);
    }

    /** Every status flag that the gateway has set since it started. */
    private final AtomicInteger seenFlags = new AtomicInteger();

    /** Collects into seen every status flag that the running gateway sets, however briefly. */
    static void watchStatusFlags(AtomicInteger seen) {
        // Samples every 100 microseconds while GatewayLink.running is true and ORs each sample in;
        // the daemon thread leaves its loop once the gateway stops.
        Thread watcher = new Thread(() -> {
            while (GatewayLink.running) {
                seen.accumulateAndGet(GatewayLink.statusFlags, (a, b) -> a | b);
                LockSupport.parkNanos(100_000);
            }
        }, "status-flags");
        watcher.setDaemon(true);
        watcher.start();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        // peer is still null when a test failed before startGateway opened it.
        if (peer != null) {
            peer.close();
        }
        server.close();
    }

    /** The radio's user calls: header, ten voice frames, the last one marked. */
    private void call(String ur) {
        radio.sendHeader("DIRECT", "DIRECT", ur, "JH1BBB", "ABCD");
        for (int seq = 0; seq < 10; seq++) {
            Host.run(20);
            radio.sendVoice(seq, seq == 9);
        }
    }

    private static boolean hasLastFrame(List<byte[]> frames) {
        for (byte[] frame : frames) {
            // Bit 0x40 of byte 14 marks the last frame, as CallFromPeerTest.frame builds it.
            if ((frame[14] & 0x40) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void callToKnownUserReachesItsGateway() throws Exception {
        startGateway();
        call("JA1AAA");
        assertTrue(Host.runUntil(() -> hasLastFrame(peer.received(27)), 20_000));
        byte[] header = peer.received(56).get(0);
        assertEquals("DSVT", new String(header, 0, 4));
        // The repeater fields carry JP1YAA, not the configured JA1YAA, while UR and MY are the
        // call's callsigns padded to 8.
        assertEquals("JP1YAA A", new String(header, 18, 8));
        assertEquals("JP1YAA G", new String(header, 26, 8));
        assertEquals("JA1AAA  ", new String(header, 34, 8));
        assertEquals("JH1BBB  ", new String(header, 42, 8));
        String status = ((TextView) main.findViewById(ResIds.txt_status)).getText().toString();
        assertTrue(status, status.contains("UR   : JA1AAA") && status.contains("MY   : JH1BBB  /ABCD"));
    }

    @Test
    public void callToRepeaterIsRoutedByRepeaterAsCq() throws Exception {
        // Type 2 is stored before the gateway starts, so it holds for the whole run.
        AllowList.GatewayType.setValue(2);
        startGateway();
        try (Peer repeaterGateway = new Peer("127.0.0.3", 40000)) {
            call("/JP1YBBB");
            assertTrue(Host.runUntil(() -> hasLastFrame(repeaterGateway.received(27)), 20_000));
            byte[] header = repeaterGateway.received(56).get(0);
            // UR /JP1YBBB goes out as CQCQCQ, and its seven characters after the slash fill the
            // repeater field with a space before the last one: JP1YBBB gives JP1YBB B.
            assertEquals("CQCQCQ  ", new String(header, 34, 8));
            assertEquals("JP1YBB B", new String(header, 18, 8));
        }
    }

    @Test
    public void unknownUserSendsTheErrorCallBackToTheRadio() throws Exception {
        startGateway();
        call("JA9ZZZ");
        // The unknown UR must bring a header and at least nine voice frames back to the radio,
        // raise bit 16 and send no header to the peer.
        assertTrue(Host.runUntil(() -> !radio.frames(0x20).isEmpty() && radio.frames(0x22).size() >= 9, 20_000));
        assertEquals(16, seenFlags.get() & 16);
        assertTrue(peer.received(56).isEmpty());
    }

    @Test
    public void callsignCheckKeepsUnlistedMyFromSending() throws Exception {
        AllowList.CheckAllowCallSign.setValue(true);
        // Only JA1AAA is listed while the call's MY is JH1BBB, so bits 4 and 16 together (20) must
        // be seen and no header may leave.
        AllowList.AllowCallSignList.setCallSign("JA1AAA  ", 0);
        startGateway();
        call("JA1AAA");
        Host.run(3_000);
        assertEquals(20, seenFlags.get() & 20);
        assertTrue(peer.received(56).isEmpty());
    }

    @Test
    public void headerLogReachesTheServerWhenThePeerTableIsFlushed() throws Exception {
        startGateway();
        call("JA1AAA");
        assertTrue(Host.runUntil(() -> hasLastFrame(peer.received(27)), 20_000));
        // The log record is awaited only after the stop button is tapped; it carries MY at bytes
        // 24-31 and UR at bytes 32-39.
        GatewayTest.tap(main, ResIds.btn_stop);
        assertTrue(Host.runUntil(() -> !server.logRecords().isEmpty(), 20_000));
        byte[] record = server.logRecords().get(0);
        assertEquals("JH1BBB  ", new String(record, 24, 8));
        assertEquals("JA1AAA  ", new String(record, 32, 8));
    }

    /**
     * The server is reached through 127.0.0.5, which refuses the first handshake in the server's
     * name: that call fails, and the gateway goes on asking from the same socket, so the next call
     * works and no reply in flight is lost.
     */
    @Test
    public void refusedHandshakeLeavesTheNextCallWorking() throws Exception {
        AllowList.ManagementServerAddress.setValue("127.0.0.5");
        try (DatagramSocket front = new DatagramSocket(new InetSocketAddress("127.0.0.5", 30001));
             DatagramSocket back = new DatagramSocket()) {
            AtomicReference<SocketAddress> gateway = new AtomicReference<>();
            Set<SocketAddress> sources = ConcurrentHashMap.newKeySet();
            AtomicInteger handshakes = new AtomicInteger();
            relay(front, datagram -> {
                gateway.set(datagram.getSocketAddress());
                sources.add(datagram.getSocketAddress());
                datagram.setSocketAddress(new InetSocketAddress("127.0.0.1", 30001));
                return back;
            });
            relay(back, datagram -> {
                // Only the first 20-byte reply is changed: the && keeps other lengths from being
                // counted, and byte 3 becomes 1 before the reply goes back through front.
                if (datagram.getLength() == 20 && handshakes.getAndIncrement() == 0) {
                    datagram.getData()[3] = 1;
                }
                datagram.setSocketAddress(gateway.get());
                return front;
            });
            startGateway();
            call("JA1AAA");
            // The first call fails with at least nine frames back to the radio; the second must
            // reach the peer, and a single entry in sources shows every request left from one
            // socket address.
            assertTrue(Host.runUntil(() -> radio.frames(0x22).size() >= 9, 20_000));
            call("JA1AAA");
            assertTrue(Host.runUntil(() -> hasLastFrame(peer.received(27)), 20_000));
            assertEquals(1, sources.size());
        }
    }

    /** Passes each datagram that from receives, readdressed by route, on through the socket it names. */
    private static void relay(DatagramSocket from, java.util.function.Function<DatagramPacket, DatagramSocket> route) {
        Thread thread = new Thread(() -> {
            while (!from.isClosed()) {
                try {
                    // A fresh 1024-byte packet per datagram; receive sets its length, so the
                    // forwarded datagram keeps the received size, and longer ones are cut to 1024.
                    DatagramPacket datagram = new DatagramPacket(new byte[1024], 1024);
                    from.receive(datagram);
                    route.apply(datagram).send(datagram);
                } catch (Exception closed) {
                    return;
                }
            }
        }, "relay");
        thread.setDaemon(true);
        thread.start();
    }
}
