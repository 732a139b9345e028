/*
 * Plays a remote peer sending DSVT datagrams to the running gateway and checks what reaches the
 * simulated radio, what peers get back and which status flags are raised. Setup enables hole
 * punching, starts the gateway on a DIRECT radio and starts a thread that ORs every sampled
 * GatewayLink.statusFlags value into seenFlags. header and frame build the 56-byte and 27-byte
 * datagrams by hand, and call sends a header and then paced frames from a Peer to port 40000.
 */
package jp.co.brisarix.rs_ms3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ids.ResIds;
import app.notification.AllowList;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;
import radio.Radio;
import radio.RadioConnection;
import radio.RadioRequest;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioConnection.class, RadioRequest.class})
public class CallFromPeerTest {
    private ManagementServer server;
    private Radio radio;
    private MainActivity main;
    // Written by the watcher thread and read by the test thread; bits pile up until a test clears
    // them.
    private final AtomicInteger seenFlags = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = new ManagementServer(new File("stubs/server/callsigns.txt"));
        Host.start();
        AllowList.ManagementServerAddress.setValue("localhost");
        AllowList.GatewayCallSign.setValue("JA1YAA A");
        AllowList.EnableHolePunching.setValue(true);
        radio = Radio.attach(Radio.Adapter.DIRECT, true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GatewayTest.start(main, radio);
        CallToPeerTest.watchStatusFlags(seenFlags);
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        server.close();
    }

    /** A DSVT header from a peer: session id, frame number in byte 15, hole punching in byte 5. */
    static byte[] header(int session, int frameNumber, boolean holePunching, String ur, String my) {
        // Bytes 12-13 hold the session big-endian, so 0x1234 gives 0x12 then 0x34; bytes 18-53
        // hold four 8-character fields, the third UR and the fourth MY, then the 4-character note,
        // and bytes 54-55 stay zero.
        byte[] header = new byte[56];
        System.arraycopy("DSVT".getBytes(), 0, header, 0, 4);
        header[4] = 0x10;
        header[5] = (byte) (holePunching ? 1 : 0);
        header[8] = 0x20;
        header[9] = 1;
        header[10] = 1;
        header[12] = (byte) (session >> 8);
        header[13] = (byte) session;
        header[14] = (byte) 0x80;
        header[15] = (byte) frameNumber;
        System.arraycopy(String.format("%-8s%-8s%-8s%-8sNOTE", "JA1YAA A", "JA1YAA G", ur, my).getBytes(), 0, header, 18, 36);
        return header;
    }

    static byte[] frame(int session, int seq, boolean last) {
        byte[] frame = new byte[27];
        System.arraycopy("DSVT".getBytes(), 0, frame, 0, 4);
        frame[4] = 0x20;
        frame[8] = 0x20;
        frame[9] = 1;
        frame[10] = 1;
        frame[12] = (byte) (session >> 8);
        frame[13] = (byte) session;
        // Byte 14 carries the sequence with 0x40 set on the last frame, and bytes 15-26 run from
        // seq+15 to seq+26, so seq 3 fills them with 18 to 29.
        frame[14] = (byte) (seq | (last ? 0x40 : 0));
        for (int i = 15; i < 27; i++) {
            frame[i] = (byte) (seq + i);
        }
        return frame;
    }

    /** A peer's call: header, then frame i at start + i * 20 ms by the clock, the last one marked. */
    static void call(Peer peer, int session, String my, int count) throws Exception {
        peer.send(header(session, 0, false, "CQCQCQ", my), 40000);
        long start = System.nanoTime() + 20_000_000L;
        for (int i = 0; i < count; i++) {
            // Due times are absolute from start, so a late send does not push later frames back;
            // sequence numbers wrap as i % 21.
            long due = start + i * 20_000_000L;
            Host.runUntil(() -> System.nanoTime() >= due, 1_000);
            peer.send(frame(session, i % 21, i == count - 1), 40000);
        }
    }

    private static boolean lastVoiceFrame(List<byte[]> frames) {
        return !frames.isEmpty() && (frames.get(frames.size() - 1)[3] & 0x40) != 0;
    }

    @Test
    public void peerCallIsWrittenToTheRadioPacedByItsAcknowledgements() throws Exception {
        try (Peer peer = new Peer("127.0.0.2", 0)) {
            call(peer, 0x1234, "JH1BBB", 30);
            assertTrue(Host.runUntil(() -> lastVoiceFrame(radio.frames(0x22)), 20_000));
        }
        assertEquals(1, radio.frames(0x20).size());
        // Exactly one entry reaches frames(0x20), with the caller's MY, padded to 8, at bytes
        // 29-36.
        assertEquals("JH1BBB  ", new String(radio.frames(0x20).get(0), 29, 8));
        List<byte[]> frames = radio.frames(0x22);
        StringBuilder expected = new StringBuilder();
        StringBuilder actual = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            // Byte 4 of each radio frame must repeat byte 15 of the network frame, seq + 15; frame
            // 25 has seq 4 and so expects 19.
            expected.append(i % 21 + 15).append(' ');
        }
        for (byte[] frame : frames) {
            actual.append(frame[4]).append(' ');
        }
        assertEquals(expected.toString(), actual.toString());
        String status = ((TextView) main.findViewById(ResIds.txt_status)).getText().toString();
        assertTrue(status, status.startsWith("Network -> Transceiver") && status.contains("MY   : JH1BBB  /NOTE"));
    }

    @Test
    public void secondPeerGetsTheBusyReplyAndFrameNumberOneRunsInitTask() throws Exception {
        try (Peer first = new Peer("127.0.0.2", 0); Peer second = new Peer("127.0.0.3", 40000)) {
            first.send(header(0x1111, 0, false, "CQCQCQ", "JA1AAA"), 40000);
            Host.run(50);
            first.send(header(0x2222, 0, false, "CQCQCQ", "JH1BBB"), 40000);
            assertTrue(Host.runUntil(() -> second.received(56).size() >= 5, 10_000));
            assertEquals("JH1BBB  ", new String(second.received(56).get(0), 34, 8));
        }
        Host.run(1_500);
        int headersBefore = radio.frames(0x20).size();
        try (Peer peer = new Peer("127.0.0.2", 0)) {
            // A header with frame number 1 in byte 15 and no voice frames after it must still
            // bring a new header and a last-marked frame to the radio.
            peer.send(header(0x3333, 1, false, "CQCQCQ", "JA1AAA"), 40000);
            assertTrue(Host.runUntil(() -> radio.frames(0x20).size() > headersBefore && lastVoiceFrame(radio.frames(0x22)), 15_000));
        }
    }

    @Test
    public void holePunchingRemembersThePeersPortForTheReply() throws Exception {
        try (Peer peer = new Peer("127.0.0.2", 0)) {
            // This peer's port is chosen by the system, not 40000, so the reply to the radio's
            // call can reach it only at the port its hole-punching header came from.
            peer.send(header(0x4444, 0, true, "CQCQCQ", "JA1AAA"), 40000);
            Host.run(200);
            radio.sendHeader("DIRECT", "DIRECT", "JA1AAA", "JH1BBB", "ABCD");
            for (int seq = 0; seq < 3; seq++) {
                Host.run(20);
                radio.sendVoice(seq, seq == 2);
            }
            assertTrue(Host.runUntil(() -> !peer.received(56).isEmpty(), 20_000));
            assertEquals("JA1AAA  ", new String(peer.received(56).get(0), 34, 8));
        }
    }

    @Test
    public void framesWithoutHeaderOrOfAnotherSessionAreDropped() throws Exception {
        try (Peer peer = new Peer("127.0.0.2", 0)) {
            peer.send(frame(0x5555, 0, false), 40000);
            Host.run(100);
            // A frame with no header before it must raise bit 64; seenFlags is then cleared so the
            // second case is judged on its own.
            assertEquals(64, seenFlags.get() & 64);

            seenFlags.set(0);
            peer.send(header(0x6666, 0, false, "CQCQCQ", "JA1AAA"), 40000);
            Host.run(50);
            // Session 0x6666 is open, so a frame of 0x7777 must raise bit 64 again and put nothing
            // into frames(0x22).
            peer.send(frame(0x7777, 1, true), 40000);
            Host.run(1_000);
            assertEquals(64, seenFlags.get() & 64);
            assertTrue(radio.frames(0x22).isEmpty());
        }
    }
}
