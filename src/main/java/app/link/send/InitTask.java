/*
 * Injects a fixed start-up transmission for one session into the send controller once the radio
 * channel has gone quiet. run() sets the command sender to skip terminators and discard frames,
 * then waits while the component stays connected until the USB poll task has been quiet for 100
 * ms. It then lets frames through, resets the command sender, pauses 500 ms and calls sendInit().
 * sendInit() passes the session's raw header followed by nine 27-byte DSVT frames built in one
 * shared buffer, all under GatewayLink.sendLock.
 */
package app.link.send;

import android.os.SystemClock;

import app.gateway.link.GatewayLink;

import app.notification.AllowList;

import jp.co.brisarix.rs_ms3a.app.MyApplication;

public class InitTask implements Runnable {
    public final HeaderPacket session;
    /**
     * This one buffer is rewritten between sends and passed to every onReceive call; it is written
     * only inside sendInit while sendLock is held.
     */
    public final byte[] frame = new byte[27];

    public InitTask(HeaderPacket session) {
        this.session = session;
    }

    @Override
    public void run() {
        // If any of the four dependencies is missing, the task returns without setting either
        // flag.
        if (MyApplication.component != null) {
            if (MyApplication.getController() != null) {
                if (MyApplication.getController().getCommandSender() != null) {
                    if (MyApplication.getController().getUsbPollTask() != null) {
                        try {
                            // Both flags are set before the wait. discardFrames is cleared only once
                            // the quiet period has been reached.
                            MyApplication.getController().getCommandSender().skipTerminator = true;
                            MyApplication.getController().getCommandSender().discardFrames = true;

                            // wait until at least 100 ms have passed since the channel's last timestamp
                            while (MyApplication.component.isConnected()) {
                                // For example, lastSyncTime 5000 with elapsedRealtime 5100 gives
                                // 100, which counts as quiet, while 5090 keeps polling every 10
                                // ms. If the component disconnects first, the loop ends with both
                                // flags still true and no init is sent.
                                if (SystemClock.elapsedRealtime() - MyApplication.getController().getUsbPollTask().lastSyncTime >= 100) {
                                    // Only discardFrames is cleared; skipTerminator stays set
                                    // after this task.
                                    MyApplication.getController().getCommandSender().discardFrames = false;
                                    MyApplication.getController().getCommandSender().reset();

                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception ignored) {
                                    }

                                    sendInit();
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(10);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends nothing unless the controller and its send controller exist.
     */
    public final void sendInit() {
        if (MyApplication.getController() != null) {
            if (MyApplication.getController().getSendController() != null) {
                // Holding sendLock keeps the ten onReceive calls in one uninterrupted sequence
                // relative to other holders of the lock.
                synchronized (GatewayLink.sendLock) {
                    // DSVT
                    frame[0] = 0x44; // D
                    frame[1] = 0x53; // S
                    frame[2] = 0x56; // V
                    frame[3] = 0x54; // T
                    frame[4] = 0x20;
                    // Byte 5 carries the same hole-punching flag as the connect header.
                    if (AllowList.instance.isHolePunchingEnabled()) {
                        frame[5] = 0x01;
                    } else {
                        frame[5] = 0x00;
                    }
                    frame[6] = 0x00;
                    frame[7] = 0x00;
                    frame[8] = 0x20;
                    frame[9] = 0x01;
                    frame[10] = 0x01;
                    frame[11] = 0x00;
                    // Bytes 12 and 13 tie every frame to this session's IDs.
                    frame[12] = session.sessionIdA;
                    frame[13] = session.sessionIdB;
                    frame[14] = 0x00;
                    frame[15] = (byte) 0x9E;
                    frame[16] = (byte) 0x8D;
                    frame[17] = 0x32;
                    frame[18] = (byte) 0x88;
                    frame[19] = 0x26;
                    frame[20] = 0x1A;
                    frame[21] = 0x3F;
                    frame[22] = 0x61;
                    frame[23] = (byte) 0xE8;
                    frame[24] = 0x16;
                    frame[25] = 0x29;
                    frame[26] = (byte) 0xF5;

                    // The session's own header goes out before any frame.
                    MyApplication.getController().getSendController().onReceive(session.raw);

                    // frames 0 to 6 carry the same payload, only the counter at index 14 changes
                    for (int i = 0; i < 7; i++) {
                        // Frames 0 to 6 differ only in this counter byte.
                        frame[14] = (byte) i;
                        MyApplication.getController().getSendController().onReceive(frame);
                    }

                    // The eighth frame uses counter 7 and replaces bytes 24 to 26 with 0x55,
                    // leaving bytes 15 to 23 unchanged.
                    frame[14] = 0x07;
                    frame[24] = 0x55;
                    frame[25] = 0x55;
                    frame[26] = 0x55;
                    MyApplication.getController().getSendController().onReceive(frame);

                    // The last frame uses counter 0x48 and rewrites every payload byte from 15 to
                    // 26.
                    frame[14] = 0x48;
                    frame[15] = 0x55;
                    frame[16] = (byte) 0xC8;
                    frame[17] = 0x7A;
                    frame[18] = 0x55;
                    frame[19] = 0x55;
                    frame[20] = 0x55;
                    frame[21] = 0x55;
                    frame[22] = 0x55;
                    frame[23] = 0x55;
                    frame[24] = 0x55;
                    frame[25] = 0x55;
                    frame[26] = 0x55;
                    MyApplication.getController().getSendController().onReceive(frame);
                }
            }
        }
    }
}
