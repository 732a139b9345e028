/*
 * Watches for inbound traffic after it starts and, under one condition, feeds a locally built
 * header and nine 27-byte frames straight into SendController.onReceive, so the controller handles
 * them through the same path as frames from the network. run polls every 100 ms and returns on the
 * first exit condition it meets; sendHeaderFrames is the only place that sends. The header and
 * every frame carry the repeater's two nonce bytes at 12..13, which onReceive matches against the
 * accepted header.
 */
package app.link.send;

import app.gateway.link.GatewayLink;
import app.notification.AllowList;
import app.packet.CallsignPacket;

import jp.co.brisarix.rs_ms3a.app.MyApplication;

public class KeepAliveTask implements Runnable {
    public final byte[] headerBuf;
    public final byte[] voiceFrame;
    public final long startTime;
    /**
     * While zero, run only waits for a beacon or the time limit; a nonzero value switches run to
     * the receive-silence check measured from this time.
     */
    public long lastCheckTime;
    public final CallsignPacket repeaterInfo;

    public KeepAliveTask(CallsignPacket info) {
        this.headerBuf = new byte[56];
        this.voiceFrame = new byte[27];
        this.repeaterInfo = info;
        this.startTime = System.currentTimeMillis();
        this.lastCheckTime = 0L;
    }

    /**
     * The same two arrays are rewritten between sends, so the whole sequence runs under
     * GatewayLink.sendLock.
     */
    public final void sendHeaderFrames() {
        if (MyApplication.getInstance() == null) {
            return;
        }
        if (MyApplication.getController().getSendController() == null) {
            return;
        }
        synchronized (GatewayLink.sendLock) {
            this.headerBuf[0] = 68;
            this.headerBuf[1] = 83;
            this.headerBuf[2] = 86;
            this.headerBuf[3] = 84;
            this.headerBuf[4] = 16;
            // Bit 0 of byte 5 is what HeaderPacket.parse reads as isBroadcast.
            if (AllowList.instance.isHolePunchingEnabled()) {
                this.headerBuf[5] = 1;
            } else {
                this.headerBuf[5] = 0;
            }
            this.headerBuf[6] = 0;
            this.headerBuf[7] = 0;
            this.headerBuf[8] = 32;
            this.headerBuf[9] = 1;
            this.headerBuf[10] = 1;
            this.headerBuf[11] = 0;
            this.headerBuf[12] = this.repeaterInfo.nonceA;
            this.headerBuf[13] = this.repeaterInfo.nonceB;
            // -128 puts 100 in the top three bits, one of the two header kinds HeaderPacket.parse
            // accepts; byte 8 of 32 above passes its 001 check.
            this.headerBuf[14] = -128;
            this.headerBuf[15] = 2;
            this.headerBuf[16] = 0;
            this.headerBuf[17] = 0;
            // Seen as text fields by HeaderPacket, 18..25 is RPT2, 26..33 RPT1, 34..41 UR and
            // 42..49 MY. Writing 71 into bytes 33 and 49 after the copies leaves seven callsign
            // bytes in RPT1 and MY; getCallSign must return at least 8 bytes, my at least 8 and
            // extra at least 2.
            System.arraycopy(AllowList.instance.getCallSign(), 0, this.headerBuf, 18, 8);
            System.arraycopy(AllowList.instance.getCallSign(), 0, this.headerBuf, 26, 7);
            this.headerBuf[33] = 71;
            System.arraycopy(this.repeaterInfo.my, 0, this.headerBuf, 34, 8);
            System.arraycopy(AllowList.instance.getCallSign(), 0, this.headerBuf, 42, 8);
            this.headerBuf[49] = 71;
            this.headerBuf[50] = 32;
            this.headerBuf[51] = 32;
            this.headerBuf[52] = 32;
            this.headerBuf[53] = 32;
            System.arraycopy(this.repeaterInfo.extra, 0, this.headerBuf, 54, 2);
            this.voiceFrame[0] = 68;
            this.voiceFrame[1] = 83;
            this.voiceFrame[2] = 86;
            this.voiceFrame[3] = 84;
            this.voiceFrame[4] = 32;
            if (AllowList.instance.isHolePunchingEnabled()) {
                this.voiceFrame[5] = 1;
            } else {
                this.voiceFrame[5] = 0;
            }
            this.voiceFrame[6] = 0;
            this.voiceFrame[7] = 0;
            this.voiceFrame[8] = 32;
            this.voiceFrame[9] = 1;
            this.voiceFrame[10] = 1;
            this.voiceFrame[11] = 0;
            this.voiceFrame[12] = this.repeaterInfo.nonceA;
            this.voiceFrame[13] = this.repeaterInfo.nonceB;
            this.voiceFrame[14] = 0;
            // Bytes 15..26 equal ControlFrame's prefixBytes followed by pollSuffix, the same
            // content build(49) produces.
            this.voiceFrame[15] = -98;
            this.voiceFrame[16] = -115;
            this.voiceFrame[17] = 50;
            this.voiceFrame[18] = -120;
            this.voiceFrame[19] = 38;
            this.voiceFrame[20] = 26;
            this.voiceFrame[21] = 63;
            this.voiceFrame[22] = 97;
            this.voiceFrame[23] = -24;
            this.voiceFrame[24] = 22;
            this.voiceFrame[25] = 41;
            this.voiceFrame[26] = -11;
            // A 56-byte array takes onReceive's header path, which parses it and calls
            // resetSendState; if a stream is sending, or another header was accepted less than 1 s
            // ago, the header is dropped and the frames below will not match.
            MyApplication.getController().getSendController().onReceive(this.headerBuf);
            // Frames 0..6 carry index i in byte 14 with kind bits 000; reusing one array works
            // because onReceive queues a copy.
            for (int i = 0; i < 7; i++) {
                this.voiceFrame[14] = (byte) i;
                MyApplication.getController().getSendController().onReceive(this.voiceFrame);
            }
            // Frame 7 ends in 85, 85, 85, the same suffix as build(33).
            this.voiceFrame[14] = 7;
            this.voiceFrame[24] = 85;
            this.voiceFrame[25] = 85;
            this.voiceFrame[26] = 85;
            MyApplication.getController().getSendController().onReceive(this.voiceFrame);
            // 72 is 64 + 8: kind bits 010 mark the closing frame at index 8, which makes onReceive
            // set sendActive even though only nine frames were queued, fewer than its threshold of
            // 10. Bytes 15..26 now equal ControlFrame.endFill.
            this.voiceFrame[14] = 72;
            this.voiceFrame[15] = 85;
            this.voiceFrame[16] = -56;
            this.voiceFrame[17] = 122;
            this.voiceFrame[18] = 85;
            this.voiceFrame[19] = 85;
            this.voiceFrame[20] = 85;
            this.voiceFrame[21] = 85;
            this.voiceFrame[22] = 85;
            this.voiceFrame[23] = 85;
            this.voiceFrame[24] = 85;
            this.voiceFrame[25] = 85;
            this.voiceFrame[26] = 85;
            MyApplication.getController().getSendController().onReceive(this.voiceFrame);
        }
    }

    @Override // java.lang.Runnable
    public void run() {
        // Only the 3-second silence case sends anything; every other exit returns quietly.
        while (true) {
            try {
                if (MyApplication.getController() == null) {
                    return;
                }
                if (MyApplication.getController().isDisconnected()) {
                    return;
                }
                if (this.lastCheckTime == 0) {
                    // 660000 ms is 11 minutes after construction.
                    if (System.currentTimeMillis() - this.startTime >= 660000L) {
                        return;
                    }
                    if (MyApplication.getInstance() == null) {
                        return;
                    }
                    // A beacon recorded at or after startTime ends the wait; SendController's
                    // constructor also sets lastBeaconTime to the current time.
                    if (GatewayLink.lastBeaconTime >= this.startTime) {
                        return;
                    }
                } else {
                    if (MyApplication.getInstance() == null) {
                        return;
                    }
                    if (MyApplication.getController().getSendController() == null) {
                        return;
                    }
                    // Any onReceive call since lastCheckTime ends the task without sending.
                    if (MyApplication.getController().getSendController().lastReceiveTime >= this.lastCheckTime) {
                        return;
                    }
                    // After 3000 ms of silence since lastCheckTime the frames are sent once and
                    // the task ends.
                    if (System.currentTimeMillis() - this.lastCheckTime >= 3000) {
                        sendHeaderFrames();
                        return;
                    }
                }
                Thread.sleep(100L);
            } catch (Exception unused) {
                return;
            }
        }
    }
}
