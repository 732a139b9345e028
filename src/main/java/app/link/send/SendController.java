/*
 * Takes headers and 27-byte frames from two entry points, network packets through handlePacket and
 * arrays passed to onReceive (KeepAliveTask is one caller), and relays an accepted stream to the
 * transceiver through sendData. An accepted header puts the controller in headerActive; frames
 * carrying its session id are queued until ten are buffered or a closing frame arrives, which sets
 * sendActive. run, a polling loop on its own thread, then sends the header text and slot 0's frame
 * and waits for the stream to end. handlePacket decides whether a packet becomes the controller's
 * own header or goes to an InitTask or ConnectTask on executor, and receivedIds drops repeated
 * session ids until the next resetSendState.
 */
package app.link.send;

import app.gateway.link.GatewayLink;
import app.thread.NamedThreadFactory;
import app.util.ExecutorUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.brisarix.rs_ms3a.app.MyApplication;

public class SendController implements Runnable {
    /**
     * Two-byte session ids already dispatched by handlePacket; read and written under lock and
     * cleared by resetSendState.
     */
    public final List<byte[]> receivedIds;
    public HeaderPacket headerPacket;
    /**
     * System.nanoTime of the last reset or successful sendData; measures both the 1-second header
     * window and the 5-second idle limit in run.
     */
    public long lastActivity;
    /**
     * System.currentTimeMillis of the latest onReceive call of any length; KeepAliveTask compares
     * it with its own check time.
     */
    public long lastReceiveTime;
    /** Set while LinkTask pushes its own frames to the radio: peers get the busy reply. */
    public boolean busy;
    public byte[] lastHeaderBytes;
    public long endTime;
    /**
     * One ControlFrame per frame index 0..20, the low five bits of byte 14; onReceive only queues
     * indices in that range, so run's lookups stay inside the array.
     */
    public final ControlFrame[] controlFrames = new ControlFrame[21];
    public final ConcurrentLinkedQueue<byte[]> sendQueue = new ConcurrentLinkedQueue<>();
    /**
     * True from an accepted header until endSend, while frames are being collected.
     */
    public boolean headerActive = false;
    /**
     * Set by onReceive once enough frames are queued, cleared by endSend; run transmits while it
     * is true.
     */
    public boolean sendActive = false;
    public boolean pendingSend = false;
    public boolean listening = false;
    public int sentCount = 0;
    /**
     * Index of the slot run sends; run sets it to 0 on each pass.
     */
    public int currentFrame = 0;
    /**
     * 1 when run sent slot 0 from build(17), 0 when it sent a parsed frame.
     */
    public int frameType = 0;
    public final Object lock = new Object();
    /**
     * Runs InitTask and ConnectTask; run shuts it down and sets it to null when its loop ends.
     */
    public ThreadPoolExecutor executor = null;

    /**
     * If MyApplication has no instance, the constructor returns before creating headerPacket and
     * the control frames, leaving them null.
     */
    public SendController() {
        this.receivedIds = new ArrayList();
        if (MyApplication.getInstance() == null) {
            return;
        }
        if (this.executor == null || this.executor.isShutdown()) {
            // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor starts no threads beyond
            // its core size of 5; further tasks wait in the queue.
            this.executor = new ThreadPoolExecutor(5, 10, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory("FFNMT"));
        }
        this.headerPacket = new HeaderPacket();
        for (int i = 0; i < 21; i++) {
            this.controlFrames[i] = new ControlFrame(i);
        }
        this.lastActivity = System.nanoTime();
        // A KeepAliveTask created before this moment sees lastBeaconTime at or after its startTime
        // and stops.
        GatewayLink.lastBeaconTime = System.currentTimeMillis();
    }

    /**
     * Ends the current header or stream: both flags drop, lastHeaderBytes keeps the MY callsign
     * and endTime records when. 384 is 256 + 128, the two flags run sets when bit 3 of statusFlags
     * is clear. Headers accepted through onReceive have a null remoteAddress, so they skip
     * notifyHeader.
     */
    public final void endSend() {
        StringBuilder status = new StringBuilder("EndSendStatus - ネットワークからの受信終話時, headerActive = ");
        status.append(this.headerActive);
        status.append(", sendActive = ");
        status.append(this.sendActive);
        status.append(", address = ");
        status.append(this.headerPacket.remoteAddress);
        if (MyApplication.getInstance() == null) {
            return;
        }
        this.headerActive = false;
        this.sendActive = false;
        this.lastHeaderBytes = this.headerPacket.getMyCallsign();
        this.endTime = System.currentTimeMillis();
        MyApplication.getController().clearStatusFlag(384);
        if (this.headerPacket.remoteAddress != null) {
            notifyHeader(this.headerPacket, this.headerPacket.remoteAddress, this.headerPacket.remotePort);
        }
    }

    /**
     * Starts collecting a new stream: every slot loses its parsed frame, queued frames and
     * remembered session ids are dropped, and lastActivity restarts the 1-second window in which a
     * further header is ignored or diverted.
     */
    public final void resetSendState() {
        this.headerActive = true;
        this.sendActive = false;
        this.sendQueue.clear();
        for (int i = 0; i < 21; i++) {
            this.controlFrames[i].headerReady = false;
        }
        synchronized (this.lock) {
            this.receivedIds.clear();
        }
        this.lastActivity = System.nanoTime();
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            mainLoop:
            while (true) {
                // Any missing component or a disconnect ends the stream and stops the thread; the
                // finally block then shuts executor down.
                if (MyApplication.getController() == null || MyApplication.getInstance() == null
                        || MyApplication.getController().getUsbPollTask() == null
                        || MyApplication.getController().isDisconnected()) {
                    endSend();
                    break;
                }
                if (this.sendActive) {
                    this.frameType = 0;
                    this.pendingSend = false;
                    // The 42-byte text form of the header goes to the transceiver first.
                    sendData(this.headerPacket.text);
                    // Bit 3 of GatewayLink.statusFlags picks the flag: 128 when clear, 32 when
                    // set.
                    if ((GatewayLink.statusFlags & 8) == 0) {
                        MyApplication.getController().setStatusFlag(128);
                    } else {
                        MyApplication.getController().setStatusFlag(32);
                    }
                    long checkTime = System.nanoTime();
                    while (true) {
                        if (!MyApplication.getController().isDisconnected()) {
                            if (!MyApplication.getController().getUsbPollTask().ready) {
                                // wait up to 100 ms for the transceiver
                                if (System.nanoTime() - checkTime <= 100000000L) {
                                    try {
                                        Thread.sleep(10L);
                                    } catch (Exception unused) {
                                    }
                                    continue;
                                }
                                // On timeout endSend clears sendActive, so the check below returns
                                // to mainLoop without sending a frame.
                                endSend();
                            }
                        } else {
                            endSend();
                        }
                        if (!this.sendActive) {
                            endSend();
                            continue mainLoop;
                        }
                        try {
                            Thread.sleep(50L);
                        } catch (Exception unused2) {
                            endSend();
                            continue mainLoop;
                        }
                        ExecutorUtils.log(this.headerPacket.describe());
                        // Only slot currentFrame, which is 0 here, is sent by this loop.
                        this.currentFrame = 0;
                        this.sentCount = 0;
                        // At most 10 queued frames are drained per pass, the count at which
                        // onReceive sets sendActive; each overwrites the slot named by the low
                        // five bits of its byte 14.
                        int limit = this.sendQueue.size();
                        if (limit > 10) {
                            limit = 10;
                        }
                        for (int j = 0; j < limit; j++) {
                            byte[] buf = this.sendQueue.poll();
                            if (buf != null) {
                                byte[] trimmed = Arrays.copyOf(buf, 27);
                                this.controlFrames[trimmed[14] & 31].parse(trimmed);
                            }
                        }
                        // If no frame for slot 0 was parsed, build(17) fills it with preset bytes
                        // and frameType records 1.
                        if (!this.controlFrames[this.currentFrame].headerReady) {
                            this.controlFrames[this.currentFrame].build(17);
                            this.frameType = 1;
                        } else {
                            this.frameType = 0;
                        }
                        // Sequence byte 2 is 0; getBuffer then clears headerReady, so the next
                        // pass only counts slot 0 as parsed if a new frame arrives for it.
                        this.controlFrames[this.currentFrame].setSequence((byte) 0);
                        sendData(this.controlFrames[this.currentFrame].getBuffer());
                        // Same bit-3 choice as before: with statusFlags 0, 128 was set earlier,
                        // 256 is set here and 128 is then cleared.
                        if ((GatewayLink.statusFlags & 8) == 0) {
                            MyApplication.getController().setStatusFlag(256);
                        } else {
                            MyApplication.getController().setStatusFlag(64);
                        }
                        MyApplication.getController().clearStatusFlag(128);
                        // A closing frame (kind bits 010) in slot 0 ends the stream at once.
                        if (this.controlFrames[this.currentFrame].flagged) {
                            endSend();
                        }
                        // Polls every 10 ms until endSend runs, here or from another thread: on
                        // disconnect, loss of USB readiness, or more than 5 s (5,000,000,000 ns)
                        // since the last reset or sendData.
                        while (this.sendActive) {
                            if (MyApplication.getController().isDisconnected()
                                    || !MyApplication.getController().getUsbPollTask().ready
                                    || System.nanoTime() - this.lastActivity > 5000000000L) {
                                endSend();
                            }
                            try {
                                Thread.sleep(10L);
                            } catch (Exception unused3) {
                            }
                        }
                        // Back to mainLoop, which sleeps 10 ms and then waits for the next
                        // sendActive.
                        break;
                    }
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception unused4) {
                }
            }
        } catch (Exception e) {
            // any error ends the loop
        } finally {
            try {
                if (this.executor != null) {
                    ExecutorUtils.shutdown(this.executor);
                }
            } finally {
                this.executor = null;
            }
        }
    }

    /**
     * Returns false without sending when any part of the link is missing, disconnected or busy;
     * otherwise submits data to GatewayLink.ioExecutor and returns true before the send itself
     * runs on that thread.
     */
    public final boolean sendData(byte[] data) {
        GatewayLink link = MyApplication.getController();
        if (link == null) {
            return false;
        }
        if (link.isDisconnected()) {
            return false;
        }
        if (MyApplication.getInstance() == null) {
            return false;
        }
        if (MyApplication.getController().getUsbPollTask() == null) {
            return false;
        }
        if (MyApplication.getController().getSendController() == null) {
            return false;
        }
        if (MyApplication.getController().getSendController().busy) {
            return false;
        }
        ExecutorService sendExecutor = GatewayLink.ioExecutor;
        // recreate the single send thread when it is missing or stopped
        if (sendExecutor == null || sendExecutor.isTerminated() || sendExecutor.isShutdown()) {
            Thread.currentThread().getName();
            sendExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("SendThread"));
        }
        // Stored back so later calls reuse the same single thread.
        GatewayLink.ioExecutor = sendExecutor;
        sendExecutor.submit(new GatewayLink.SendTask(data));
        // Each accepted send refreshes lastActivity, pushing back run's 5-second idle limit.
        this.lastActivity = System.nanoTime();
        return true;
    }

    /**
     * Accepts 56-byte headers and 27-byte frames; every other length only updates lastReceiveTime.
     */
    public void onReceive(byte[] data) {
        this.lastReceiveTime = System.currentTimeMillis();
        if (data.length != 56) {
            if (data.length == 27) {
                // Frames count only while a header is active and only if they carry its two
                // session-id bytes at 12..13.
                if (!this.headerActive) {
                    return;
                }
                if (!this.headerPacket.matchesId(data[12], data[13])) {
                    return;
                }
                // The mask keeps values in 0..31, so only the upper bound rejects anything:
                // indices 21..31 are dropped.
                int frameIdx = data[14] & 31;
                if (frameIdx < 0) {
                    return;
                }
                if (frameIdx > 20) {
                    return;
                }
                // The copy lets callers such as KeepAliveTask reuse their array.
                byte[] trimmed = Arrays.copyOf(data, 27);
                this.sendQueue.offer(trimmed);
                // Sending starts at 10 queued frames or at a closing frame; byte 14 of 72, for
                // example, gives kind 64 and index 8.
                if (!this.sendActive && (this.sendQueue.size() >= 10 || (data[14] & 224) == 64)) {
                    this.sendActive = true;
                    return;
                }
                return;
            }
            return;
        }
        // Headers are ignored while a stream is being sent.
        if (this.sendActive) {
            return;
        }
        // A second header within 1 s of lastActivity is dropped; after that the old header is
        // ended and the new one parsed.
        if (this.headerActive) {
            if (System.nanoTime() - this.lastActivity > 1000000000) {
                endSend();
            } else {
                return;
            }
        }
        // A failed parse still overwrites raw and may change isBroadcast in the shared
        // headerPacket. On success the address is cleared and the port set back to 40000, so
        // endSend skips notifyHeader.
        if (this.headerPacket.parse(data) == 0) {
            resetSendState();
            this.headerPacket.remoteAddress = null;
            this.headerPacket.remotePort = 40000;
        }
    }

    /**
     * Routes a network packet of at least 56 bytes by checking, in order, frame number 1, busy, an
     * active stream, an active header, listening, and finally an idle controller that adopts the
     * packet as its own header. Every branch before the last drops a session id already in
     * receivedIds and records the id before parsing, so an id whose packet fails to parse is
     * remembered too.
     */
    public final void handlePacket(byte[] packet, InetAddress addr, int port, boolean broadcast) {
        if (MyApplication.getInstance() == null) {
            return;
        }
        if (MyApplication.getController().getSendController() == null) {
            return;
        }
        if (GatewayLink.peerTable == null) {
            return;
        }
        // Low three bits of byte 15; a byte of 9 gives 1 and selects the first branch.
        int frameNo = packet[15] & 7;
        if (frameNo == 1) {
            byte[] sessionId = new byte[2];
            System.arraycopy(packet, 12, sessionId, 0, 2);
            synchronized (this.lock) {
                for (int i = 0; i < this.receivedIds.size(); i++) {
                    if (Arrays.equals(sessionId, this.receivedIds.get(i))) {
                        return;
                    }
                }
                this.receivedIds.add(sessionId);
            }
            // Parsing goes into a fresh HeaderPacket, leaving the controller's own headerPacket
            // untouched; status flag 8 is set only when the parse succeeds.
            HeaderPacket parsed = new HeaderPacket();
            if (parsed.parse(packet) == 0) {
                MyApplication.getController().setStatusFlag(8);
                notifyHeader(parsed, addr, port);
                this.executor.execute(new InitTask(parsed));
            }
            return;
        }
        // Each new session id is parsed into its own HeaderPacket and handed to a ConnectTask; a
        // RejectedExecutionException is caught and the packet dropped.
        if (MyApplication.getController().getSendController().busy) {
            byte[] sessionId2 = new byte[2];
            System.arraycopy(packet, 12, sessionId2, 0, 2);
            synchronized (this.lock) {
                for (int i2 = 0; i2 < this.receivedIds.size(); i2++) {
                    if (Arrays.equals(sessionId2, this.receivedIds.get(i2))) {
                        return;
                    }
                }
                this.receivedIds.add(sessionId2);
            }
            HeaderPacket parsed2 = new HeaderPacket();
            if (parsed2.parse(packet) == 0) {
                try {
                    notifyHeader(parsed2, addr, port);
                    this.executor.execute(new ConnectTask(parsed2));
                } catch (RejectedExecutionException ex) {
                    String message = "1 : " + ex;
                }
            }
            return;
        }
        // Packets of the stream being sent are skipped by session id; other sessions go to
        // ConnectTask.
        if (this.sendActive) {
            if (this.headerPacket.matchesId(packet[12], packet[13])) {
                return;
            }
            byte[] sessionId3 = new byte[2];
            System.arraycopy(packet, 12, sessionId3, 0, 2);
            synchronized (this.lock) {
                for (int i3 = 0; i3 < this.receivedIds.size(); i3++) {
                    if (Arrays.equals(sessionId3, this.receivedIds.get(i3))) {
                        return;
                    }
                }
                this.receivedIds.add(sessionId3);
            }
            HeaderPacket parsed3 = new HeaderPacket();
            if (parsed3.parse(packet) == 0) {
                try {
                    notifyHeader(parsed3, addr, port);
                    this.executor.execute(new ConnectTask(parsed3));
                } catch (RejectedExecutionException ex2) {
                    String message = "2 : " + ex2;
                }
            }
            return;
        }
        if (this.headerActive) {
            if (this.headerPacket.matchesId(packet[12], packet[13])) {
                return;
            }
            byte[] sessionId4 = new byte[2];
            System.arraycopy(packet, 12, sessionId4, 0, 2);
            boolean recent;
            // Check and add happen under one lock, as in the frame-number-1 branch.
            synchronized (this.lock) {
                for (int i4 = 0; i4 < this.receivedIds.size(); i4++) {
                    if (Arrays.equals(sessionId4, this.receivedIds.get(i4))) {
                        return;
                    }
                }
                // Only within 1 s of lastActivity is the id recorded and the packet passed to
                // ConnectTask; otherwise it stays out of receivedIds so the code after endSend can
                // adopt it.
                recent = System.nanoTime() - this.lastActivity <= 1000000000;
                if (recent) {
                    this.receivedIds.add(sessionId4);
                }
            }
            if (recent) {
                HeaderPacket parsed4 = new HeaderPacket();
                if (parsed4.parse(packet) == 0) {
                    try {
                        notifyHeader(parsed4, addr, port);
                        this.executor.execute(new ConnectTask(parsed4));
                    } catch (RejectedExecutionException ex3) {
                        String message = "3 : " + ex3;
                    }
                }
                return;
            }
            // the running header has timed out: end it and handle this packet as new
            endSend();
        }
        // listening diverts headers to ConnectTask, as in the sendActive branch.
        if (this.listening) {
            if (this.headerPacket.matchesId(packet[12], packet[13])) {
                return;
            }
            byte[] sessionId5 = new byte[2];
            System.arraycopy(packet, 12, sessionId5, 0, 2);
            synchronized (this.lock) {
                for (int i5 = 0; i5 < this.receivedIds.size(); i5++) {
                    if (Arrays.equals(sessionId5, this.receivedIds.get(i5))) {
                        return;
                    }
                }
                this.receivedIds.add(sessionId5);
            }
            HeaderPacket parsed5 = new HeaderPacket();
            if (parsed5.parse(packet) == 0) {
                try {
                    notifyHeader(parsed5, addr, port);
                    this.executor.execute(new ConnectTask(parsed5));
                } catch (RejectedExecutionException ex4) {
                    String message = "4 : " + ex4;
                }
            }
            return;
        }
        // The idle path parses straight into headerPacket without a duplicate check;
        // remoteAddress, remotePort and timestamp are updated only for broadcast headers.
        if (this.headerPacket.parse(packet) == 0) {
            if (broadcast) {
                this.headerPacket.remoteAddress = addr;
                this.headerPacket.remotePort = port;
                this.headerPacket.timestamp = System.currentTimeMillis();
            }
            if (addr != null) {
                // A null addr skips the peerTable call, but the stream still starts.
                GatewayLink.peerTable.removeMismatched(this.headerPacket, addr);
                if (broadcast) {
                    notifyHeader(this.headerPacket, addr, port);
                }
            }
            // resetSendState also clears receivedIds, so duplicate detection restarts with the new
            // header.
            resetSendState();
        }
    }

    /**
     * Keeps GatewayLink.recentHosts in step with the MY callsign: a broadcast header stores it
     * with addr.toString() and port, so addr must be non-null, and any other header removes its
     * entry. trim strips the spaces parse put in place of padding and unprintable bytes, so a
     * callsign that ExecutorUtils.isEmpty reports empty leaves recentHosts unchanged.
     */
    public final void notifyHeader(HeaderPacket packet, InetAddress addr, int port) {
        String callsign = new String(packet.getMyCallsign()).trim();
        if (MyApplication.getInstance() != null && !ExecutorUtils.isEmpty(callsign)) {
            if (packet.isBroadcast) {
                GatewayLink.recentHosts.store(callsign, addr.toString(), port);
                return;
            }
            GatewayLink.recentHosts.remove(callsign);
        }
    }
}
