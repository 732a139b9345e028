/*
 * Runs a polling loop that, while a session is active, sends a header packet to the callsign
 * packet's address and then paces queued frames to it through the application controller, closing
 * with a silence frame and an end frame after about 100 empty polls. Outside a session the same
 * loop expires entries in the two gateway tables and the relay task every 10 s and broadcasts an
 * activity tick each second. Callers open a session with start() and feed frames with enqueue()
 * from another thread; the queue is changed only under lock, while the flags are plain fields the
 * loop reads on each pass. run dereferences callsignPacket whenever a session is active, so it
 * must be set before start(). When the component stops being ready or an exception escapes, the
 * loop ends and the helper executor is shut down.
 */
package app.packet;

import android.content.Intent;

import app.ui.CallerLocation;
import app.gateway.link.GatewayLink;
import app.thread.NamedThreadFactory;
import app.notification.AllowList;
import app.link.send.KeepAliveTask;

import app.util.ExecutorUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.brisarix.rs_ms3a.app.MyApplication;

public class CommandSender
        implements Runnable {
    /**
     * Created only when a transmission needs a keep-alive; reset() later stamps its lastCheckTime.
     */
    public KeepAliveTask keepAliveTask;
    /**
     * Pacing deadline in System.nanoTime units, advanced by 10 or 20 ms per pass of the frame
     * loop.
     */
    public long nextSendNanos;
    public long now;
    public boolean frameSent = false;
    /**
     * When true, queued frames are polled and dropped without sending, and the 100-poll idle
     * ending does not fire.
     */
    public boolean discardFrames = false;
    /**
     * When true, the next idle ending skips the silence and end frames; it is cleared at that
     * point.
     */
    public boolean skipTerminator = false;
    public boolean sessionActive = false;
    public boolean transmitting = false;
    /**
     * Set by sendFrame when a frame's flags equal 64; the frame loop resets the session right
     * after sending such a frame.
     */
    public boolean lastFrame = false;
    /**
     * Recomputed at the start of each transmission; also decides whether reset() touches
     * keepAliveTask.
     */
    public boolean needKeepAlive = false;
    public CallsignPacket callsignPacket = null;
    /**
     * Mutated only while holding lock, by enqueue, the frame loop, start and reset.
     */
    public final Queue<HeaderPacket> queue = new LinkedList();
    public final Object lock = new Object();
    public long sessionStartTime = System.currentTimeMillis();
    /**
     * These three timestamps drive the independent 10-second housekeeping timers.
     */
    public long lastPrimaryRefresh = System.currentTimeMillis();
    public long lastSecondaryPing = System.currentTimeMillis();
    public long lastRelayPing = System.currentTimeMillis();
    public long lastBroadcast = System.currentTimeMillis();
    /**
     * Holds the last data frame's channel; silence and end frames step on from it, wrapping 21 to
     * 0.
     */
    public int sequence = 0;
    /**
     * Counts consecutive empty polls in the frame loop; set back to 0 whenever a frame is taken
     * from the queue.
     */
    public int idleCount = 0;
    /**
     * Copied into callsignPacket.ur by sendHeader when relayFlag is set.
     */
    public final byte[] cqCall = {67, 81, 67, 81, 67, 81, 32, 32};
    public ThreadPoolExecutor executor = null;
    /**
     * When true, sendHeader also sets bit 0x20 in header byte 14.
     */
    public boolean extendedFlag;

    /**
     * Returns at once unless the component, controller, send controller, both gateway tables and
     * relay task all exist; these are checked once, not on each pass.
     */
    @Override
    public void run() {
        if (MyApplication.component == null) {
            return;
        }

        if (MyApplication.getController() == null) {
            return;
        }

        if (MyApplication.getController().getSendController() == null) {
            return;
        }

        if (GatewayLink.peerTable == null) {
            return;
        }

        if (GatewayLink.keyCache == null) {
            return;
        }

        if (MyApplication.getController().getRelayTask() == null) {
            return;
        }

        try {
            // Each pass does one of four things (wait for an address, run a whole transmission,
            // time out an idle session, or do housekeeping) and then sleeps 10 ms.
            while (MyApplication.component.isReady()) {

                if (this.sessionActive) {
                    // A session is open but has no target address yet, so the loop just polls.
                    if (this.callsignPacket.address == null) {
                        try {
                            Thread.sleep(10L);
                        } catch (Exception ignored) {
                        }
                    } else if (this.transmitting) {
                        // Kiểm tra target và thời gian signal.
                        if (MyApplication.getController().getSendController().lastHeaderBytes != null) {
                            // Keep-alive is skipped only when the send controller's last header
                            // equals this UR and ended at most 10 s ago; e.g. the same UR ending 4
                            // s ago gives false, 11 s ago gives true.
                            if (Arrays.equals(MyApplication.getController().getSendController().lastHeaderBytes, this.callsignPacket.ur)) {
                                if (System.currentTimeMillis() - MyApplication.getController().getSendController().endTime <= 10000L) {
                                    this.needKeepAlive = false;
                                } else {
                                    this.needKeepAlive = true;
                                }
                            } else {
                                this.needKeepAlive = true;
                            }
                        } else {
                            this.needKeepAlive = true;
                        }

                        if (needKeepAlive) {
                            // Khởi tạo task với packet.
                            keepAliveTask = new KeepAliveTask(this.callsignPacket);
                            // Runs on the pool so the frame pacing below is not blocked.
                            executor.execute(keepAliveTask);
                        }

                        // Checked again before the header goes out; a null address resets the
                        // session and restarts the outer loop.
                        if (this.callsignPacket.address == null) {
                            reset();
                            continue;
                        }

                        sendHeader();
                        // Starting the deadline 20 ms in the past lets the first frame go at once:
                        // after one 20 ms step the deadline is now, and the wait ends 15 ms later.
                        this.nextSendNanos = (System.nanoTime() - 20 * 1000000);

                        // Gửi lần lượt các frame trong queue theo nhịp thời gian.
                        while (MyApplication.component.isReady() && this.transmitting) {
                            int waitMillis;
                            synchronized (this.lock) {
                                // Checking and polling under lock keeps enqueue from interleaving
                                // between the size test and the poll.
                                if (this.queue.size() >= 1) {
                                    if (!this.discardFrames) {
                                        sendFrame(this.queue.poll());
                                        if (this.lastFrame) {
                                            // reset() empties the queue, so frames still queued
                                            // behind the last frame are dropped.
                                            reset();
                                            break;
                                        }
                                        this.idleCount = 0;
                                    } else {
                                        this.queue.poll();
                                        this.idleCount = 0;
                                    }
                                } else if (++this.idleCount >= 100 && !this.discardFrames) {
                                    // Hết dữ liệu: gửi frame im lặng và frame kết thúc.
                                    if (!this.skipTerminator) {
                                        // With an empty queue a pass takes about 20 ms, so 100
                                        // empty polls means roughly 2 s without data; the silence
                                        // frame and end frame then each take the next sequence
                                        // number.
                                        sendSilenceFrame();
                                        sendKeepAlivePacket();
                                    }
                                    // Cleared here so the flag suppresses only one ending.
                                    this.skipTerminator = false;
                                    reset();
                                    break;
                                }
                            }
                            int intervalMillis;
                            // A backlog of two or more halves the slot to 10 ms so sending catches
                            // up; otherwise one frame goes out per 20 ms.
                            if (2 > this.queue.size()) {
                                intervalMillis = 20;
                                waitMillis = 15;
                            } else {
                                intervalMillis = 10;
                                waitMillis = 5;
                            }
                            this.nextSendNanos += (long) (intervalMillis * 1000000);
                            // Sleeps in 2 ms steps until waitMillis past the new deadline; with 20
                            // ms slots from deadline D, frames go out near D+15, D+35, D+55 ms.
                            while (System.nanoTime() - this.nextSendNanos < waitMillis * 1000000) {
                                try {
                                    Thread.sleep(2L);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } else {
                        // A session opened but never fed is reset once 20 s have passed since
                        // sessionStartTime.
                        if (System.currentTimeMillis() - this.sessionStartTime >= 20000L) {
                            reset();
                        } else {
                            try {
                                Thread.sleep(10L);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } else {
                    this.now = System.currentTimeMillis();
                    if (this.now - this.lastPrimaryRefresh >= 10000L) {
                        GatewayLink.peerTable.removeExpired();
                        this.lastPrimaryRefresh = this.now;
                    }

                    if (this.now - this.lastSecondaryPing >= 10000L) {
                        GatewayLink.keyCache.removeExpired();
                        this.lastSecondaryPing = this.now;
                    }

                    if (this.now - this.lastRelayPing >= 10000L) {
                        MyApplication.getController().getRelayTask().removeStale();
                        this.lastRelayPing = this.now;
                    }

                    // The activity broadcast goes out at most once per second.
                    if (this.now - this.lastBroadcast >= 1000L) {
                        Intent intent = new Intent("jp.co.brisarix.rs_ms3a.broadcast.main.update.active.time");
                        MyApplication.getContext().sendBroadcast(intent);
                        this.lastBroadcast = this.now;
                    } else if (this.now - GatewayLink.lastActiveTime >= 10000L) {
                        // Reached only on passes with no broadcast due; flushes whenever
                        // GatewayLink.lastActiveTime is 10 s or more old, on every such pass while
                        // it stays old.
                        ExecutorUtils.flush();
                    }
                }

                try {
                    Thread.sleep(10L);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception exception) {
            // Lỗi: dừng vòng lặp.
        } finally {
            // Runs however the loop ends; the field is nulled even if shutdown throws.
            try {
                if (executor != null) {
                    ExecutorUtils.shutdown(executor);
                }
            } finally {
                executor = null;
            }
        }
    }

    /**
     * Returns to idle: empties the queue under lock and clears the session, transmit, last-frame
     * and sent flags; skipTerminator and idleCount are left as they are.
     */
    public void reset() {
        CallerLocation.getCallerLocation();
        synchronized (this.lock) {
            this.queue.clear();
        }
        this.sessionActive = false;
        this.transmitting = false;
        this.lastFrame = false;
        this.frameSent = false;
        // Only a transmission that created a keep-alive task reaches this.
        if (this.needKeepAlive) {
            // Báo cho task keep alive thời điểm dừng.
            this.keepAliveTask.lastCheckTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns false without queuing when no session is open; otherwise queues the frame under
     * lock, marks the sender transmitting so run enters the frame loop, and returns true.
     */
    public boolean enqueue(HeaderPacket headerPacket) {
        if (!this.sessionActive) {
            return false;
        }

        boolean queued = false;
        synchronized (this.lock) {
            this.queue.offer(headerPacket);
            // Frame cuối có flags = 64.
            if ((this.queue.size() >= 1) || (headerPacket.mFlags == 64)) {
                this.transmitting = true;
            }
            queued = true;
        }
        return queued;
    }

    /**
     * The pool has 5 core and 10 max threads with a 60 s idle timeout; with the unbounded
     * LinkedBlockingQueue, extra tasks wait in the queue rather than adding threads past the core
     * five.
     */
    public CommandSender() {
        if ((this.executor == null) || (this.executor.isShutdown())) {
            this.executor = new ThreadPoolExecutor(5, 10, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory("FFTMT"));
        }
        this.extendedFlag = false;
    }

    /**
     * Clears leftover frames before setting sessionActive, so frames from an earlier session
     * cannot leak in; transmitting stays false until the first enqueue, and status flag 4 is set
     * only when a controller exists.
     */
    public final void start() {
        synchronized (this.lock) {
            this.queue.clear();
        }
        this.sessionActive = true;
        this.transmitting = false;
        this.lastFrame = false;
        if (MyApplication.getController() != null) {
            MyApplication.getController().setStatusFlag(4);
        }
    }

    /**
     * Builds a 27-byte frame; returns false without sending when the controller or address is
     * missing, otherwise whatever the controller's sendPacket returns.
     */
    public final boolean sendFrame(HeaderPacket headerPacket) {
        byte[] packet = new byte[27];

        // Kiểm tra controller.
        if (MyApplication.getController() == null) {
            return false;
        }

        // Kiểm tra địa chỉ.
        if (this.callsignPacket.address == null) {
            return false;
        }

        // Cập nhật sequence.
        this.sequence = headerPacket.mChannel;
        // sequence takes mChannel so later silence and end frames continue the numbering.
        this.lastFrame = (headerPacket.mFlags == 64);

        // Khởi tạo gói.
        packet[0] = 68; // D
        packet[1] = 83; // S
        packet[2] = 86; // V
        packet[3] = 84; // T
        packet[4] = 32;

        // Byte 5 mirrors the hole-punching setting, the same way in every packet built here.
        if (AllowList.instance.isHolePunchingEnabled()) {
            packet[5] = 1; // Flag
        } else {
            packet[5] = 0; // Flag
        }

        packet[6] = 0;
        packet[7] = 0;
        packet[8] = 32;

        packet[9] = 1;
        packet[10] = 1;
        packet[11] = 0;

        // nonceA, nonceB.
        packet[12] = this.callsignPacket.nonceA;
        packet[13] = this.callsignPacket.nonceB;

        // Sequence và flags.
        if (this.lastFrame) {
            // Bit 0x40 on the sequence marks the end; e.g. channel 5 on the last frame gives 0x45.
            packet[14] = (byte) (0x40 | headerPacket.mChannel);
        } else {
            packet[14] = (byte) headerPacket.mChannel;
        }

        // myCall (9 byte) + myCallSuffix (3 byte).
        System.arraycopy(headerPacket.mMyCall, 0, packet, 15, 9);
        // These fill bytes 15–26; mMyCall needs at least 9 bytes and mMyCallSuffix at least 3, or
        // arraycopy throws and the outer catch ends run.
        System.arraycopy(headerPacket.mMyCallSuffix, 0, packet, 24, 3);

        // Gửi gói.
        this.frameSent = true;
        // frameSent has already been set, even if this send fails.
        return MyApplication.getController().sendPacket(packet, this.callsignPacket.address, new String(this.callsignPacket.ur), this.callsignPacket.port, this.callsignPacket.connected);
    }

    /**
     * Sends a frame with a fixed 12-byte payload and the next sequence number, without the end
     * bit.
     */
    public final boolean sendSilenceFrame() {
        byte[] packet = new byte[27];
        if (MyApplication.getController() == null) {
            return false;
        }
        if (this.callsignPacket.address == null) {
            return false;
        }
        // Wraps after 20: a sequence of 20 becomes 21, then 0, so values stay within 0..20.
        if (++this.sequence > 20) {
            this.sequence = 0;
        }
        packet[0] = 68;
        packet[1] = 83;
        packet[2] = 86;
        packet[3] = 84;
        packet[4] = 32;
        if (AllowList.instance.isHolePunchingEnabled()) {
            packet[5] = 1;
        } else {
            packet[5] = 0;
        }
        packet[6] = 0;
        packet[7] = 0;
        packet[8] = 32;
        packet[9] = 1;
        packet[10] = 1;
        packet[11] = 0;
        packet[12] = this.callsignPacket.nonceA;
        packet[13] = this.callsignPacket.nonceB;
        packet[14] = (byte) this.sequence;
        packet[15] = -98;
        packet[16] = -115;
        packet[17] = 50;
        packet[18] = -120;
        packet[19] = 38;
        packet[20] = 26;
        packet[21] = 63;
        packet[22] = 97;
        packet[23] = -24;
        packet[24] = 85;
        packet[25] = 85;
        packet[26] = 85;

        return MyApplication.getController().sendPacket(packet, this.callsignPacket.address, new String(this.callsignPacket.ur), this.callsignPacket.port, this.callsignPacket.connected);
    }

    /**
     * Sends the closing frame: the next sequence with 0x40 set, a fixed three-byte payload, then
     * zeros; e.g. after data channel 5 and a silence frame at 6, this carries 7 as 0x47.
     */
    public final boolean sendKeepAlivePacket() {
        byte[] packet = new byte[27];
        if (MyApplication.getController() == null) {
            return false;
        }
        if (this.callsignPacket.address == null) {
            return false;
        }
        if (++this.sequence > 20) {
            this.sequence = 0;
        }
        packet[0] = 68;
        packet[1] = 83;
        packet[2] = 86;
        packet[3] = 84;
        packet[4] = 32;
        if (AllowList.instance.isHolePunchingEnabled()) {
            packet[5] = 1;
        } else {
            packet[5] = 0;
        }
        packet[6] = 0;
        packet[7] = 0;
        packet[8] = 32;
        packet[9] = 1;
        packet[10] = 1;
        packet[11] = 0;
        packet[12] = this.callsignPacket.nonceA;
        packet[13] = this.callsignPacket.nonceB;
        packet[14] = (byte) (this.sequence | 0x40);
        packet[15] = 85;
        packet[16] = -56;
        packet[17] = 122;
        packet[18] = 0;
        packet[19] = 0;
        packet[20] = 0;
        packet[21] = 0;
        packet[22] = 0;
        packet[23] = 0;
        packet[24] = 0;
        packet[25] = 0;
        packet[26] = 0;

        return MyApplication.getController().sendPacket(packet, this.callsignPacket.address, new String(this.callsignPacket.ur), this.callsignPacket.port, this.callsignPacket.connected);
    }

    /**
     * Fills the routing fields, in mode 1 stores an 80-byte log record in the peer table, then
     * builds a 56-byte header with a checksum; returns false only when the controller or peer
     * table is missing, otherwise true.
     */
    public final boolean sendHeader() {
        byte[] packet = new byte[56];
        if (MyApplication.getController() == null) {
            return false;
        }
        if (GatewayLink.peerTable == null) {
            return false;
        }

        // Relay: UR becomes cqCall and rpt1 comes from the secondary entry keyed by rpt2;
        // otherwise rpt2 comes from the primary entry keyed by UR.
        if (this.callsignPacket.relayFlag) {

            // Đặt UR = "CQCQCQ  ".
            System.arraycopy(this.cqCall, 0, this.callsignPacket.ur, 0, 8);

            // Validation ký tự.
            for (int i = 0; i < 8; i++) {
                // Any byte outside printable ASCII 32..126 becomes a space.
                if ((this.callsignPacket.ur[i] < 32) || (this.callsignPacket.ur[i] > 126)) {
                    this.callsignPacket.ur[i] = 32;
                }
            }

            this.callsignPacket.setRpt1(GatewayLink.peerTable.getSecondaryExtra(this.callsignPacket.rpt2), 0);

        } else {

            byte[] key = GatewayLink.peerTable.getPrimaryData(this.callsignPacket.ur);
            // getPrimaryData must return at least 8 bytes.
            System.arraycopy(key, 0, this.callsignPacket.rpt2, 0, 8);

            for (int i = 0; i < 8; i++) {
                if ((this.callsignPacket.rpt2[i] < 32) || (this.callsignPacket.rpt2[i] > 126)) {
                    this.callsignPacket.rpt2[i] = 32;
                }
            }
            this.callsignPacket.setRpt1(GatewayLink.peerTable.getPrimaryExtra(this.callsignPacket.ur), 0);
        }

        // rpt1[7] = 'G'.
        this.callsignPacket.rpt1[7] = 71;

        String ffHeaderPkt = this.callsignPacket.describe();
        ExecutorUtils.log(ffHeaderPkt);

        if (AllowList.instance.getMode() == 1) {

            byte[] logPacket = new byte[80];

            // Lấy time timestamp.
            long l = System.currentTimeMillis();
            // l / 1000L is already integer division, so floor changes nothing here; e.g. l =
            // 1234567 gives seconds 1234 and 567 ms times 1000 = 567000 microseconds.
            long seconds = (long) Math.floor(l / 1000L);
            long remainingMillisInMicro = (l - seconds * 1000L) * 1000L;

            // "DSLG" tag.
            logPacket[0] = ('D');
            logPacket[1] = ('S');
            logPacket[2] = ('L');
            logPacket[3] = ('G');

            logPacket[4] = 0;
            logPacket[5] = 0;
            logPacket[6] = 0;
            logPacket[7] = 1;

            // key[].
            System.arraycopy(AllowList.instance.getCallSign(), 0, logPacket, 8, 7);

            // Padding.
            logPacket[15] = 32;

            // Seconds.
            logPacket[16] = (byte) ((seconds & 0xFF000000) >> 24);
            logPacket[17] = (byte) ((seconds & 0x00FF0000) >> 16);
            logPacket[18] = (byte) ((seconds & 0x0000FF00) >> 8);
            logPacket[19] = (byte) (seconds & 0x000000FF);

            // MicroSeconds.
            logPacket[20] = (byte) ((remainingMillisInMicro & 0xFF000000) >> 24);
            logPacket[21] = (byte) ((remainingMillisInMicro & 0x00FF0000) >> 16);
            logPacket[22] = (byte) ((remainingMillisInMicro & 0x0000FF00) >> 8);
            logPacket[23] = (byte) (remainingMillisInMicro & 0x000000FF);

            // Callsign.
            System.arraycopy(this.callsignPacket.my, 0, logPacket, 24, 8);
            System.arraycopy(this.callsignPacket.ur, 0, logPacket, 32, 8);

            logPacket[40] = 0;
            logPacket[41] = 0;
            logPacket[42] = 0;
            logPacket[43] = 0;
            logPacket[44] = 0;
            logPacket[45] = 0;
            logPacket[46] = 0;
            logPacket[47] = 0;

            // key[] (7 ký tự).
            System.arraycopy(AllowList.instance.getCallSign(), 0, logPacket, 48, 7);

            // Padding.
            logPacket[55] = 32;

            // rpt1.
            System.arraycopy(this.callsignPacket.rpt1, 0, logPacket, 56, 8);

            // Eight bytes here versus seven at offsets 8 and 48, so getCallSign() must return at
            // least eight.
            System.arraycopy(AllowList.instance.getCallSign(), 0, logPacket, 64, 8);

            // rpt2.
            System.arraycopy(this.callsignPacket.rpt2, 0, logPacket, 72, 8);

            // The record is stored under rpt2 for relay, else under UR, the same keys used for the
            // lookups above.
            if (this.callsignPacket.relayFlag) {
                GatewayLink.peerTable.updateSecondary(this.callsignPacket.rpt2, logPacket);
            } else {
                GatewayLink.peerTable.updatePrimary(this.callsignPacket.ur, logPacket);
            }
        }

        // Gói header 56 octet.
        packet[0] = 68;
        packet[1] = 83;
        packet[2] = 86;
        packet[3] = 84;
        // Byte 4 is 16 for the header, versus 32 in frames.
        packet[4] = 16;
        if (AllowList.instance.isHolePunchingEnabled()) {
            packet[5] = 1;
        } else {
            packet[5] = 0;
        }
        packet[6] = 0;
        packet[7] = 0;
        packet[8] = 32;
        packet[9] = 1;
        packet[10] = 1;
        packet[11] = 0;
        packet[12] = this.callsignPacket.nonceA;
        packet[13] = this.callsignPacket.nonceB;
        // 0x80 marks the header frame; extendedFlag adds 0x20.
        packet[14] = -128;
        if (this.extendedFlag) {
            packet[14] |= 0x20;
        }
        // Masking with 0xbf clears bit 0x40 of headerA.
        packet[15] = (byte) (this.callsignPacket.headerA & 0xbf);
        packet[16] = this.callsignPacket.headerB;
        packet[17] = this.callsignPacket.headerC;
        // Octets 18–53 hold rpt2, rpt1, ur and my (8 bytes each) and the 4-byte mySuffix.
        System.arraycopy(this.callsignPacket.rpt2, 0, packet, 18, 8);
        System.arraycopy(this.callsignPacket.rpt1, 0, packet, 26, 8);
        System.arraycopy(this.callsignPacket.ur, 0, packet, 34, 8);
        System.arraycopy(this.callsignPacket.my, 0, packet, 42, 8);
        System.arraycopy(this.callsignPacket.mySuffix, 0, packet, 50, 4);

        // CRC-CCITT (đa thức đảo 0x8408) trên octet 15–53.
        int crc = 0xFFFF;
        // Bits are taken least significant first; each step shifts crc right and applies the
        // polynomial when the input bit and crc bit 0 differ, starting from 0xFFFF and inverting
        // at the end.
        for (int i = 15; i < 54; i++) {
            for (int bit = 0; bit < 8; bit++) {
                int mix = (((packet[i] >> bit) & 1) ^ crc) & 1;
                crc >>= 1;
                if (mix != 0) {
                    crc ^= 0x8408;
                }
            }
        }
        crc ^= 0xFFFF;
        // Stored low byte first at 54, high byte at 55.
        packet[54] = (byte) (crc & 0xff);
        packet[55] = (byte) (crc >> 8 & 0xff);

        // Gửi header 5 lần.
        for (int i = 0; i < 5; i++) {
            // Individual send results are ignored; the method returns true after the loop
            // regardless.
            MyApplication.getController().sendPacket(packet, this.callsignPacket.address, new String(this.callsignPacket.ur), this.callsignPacket.port, this.callsignPacket.connected);
        }
        return true;
    }

}
