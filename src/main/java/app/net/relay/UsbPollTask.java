/*
 * Reads bytes from a receive queue and rebuilds them into length-prefixed frames that end in a
 * 0xFF byte. Each frame is dispatched by its type byte to the gateway's status flags, its command
 * sender or its send controller. run alternates awaitSync and retryLoop while the component stays
 * connected. awaitSync writes resetBytes until processQueue has counted three 0xFF sync bytes.
 * retryLoop keeps parsing and counts one retry for each second with no ack, no frame and no retry,
 * and gives up after three. The parsing state lives in this object's fields and carries over
 * between processQueue calls, so a partly received frame is finished on a later call.
 */
package app.net.relay;

import android.os.SystemClock;

import app.gateway.link.BaseService;
import app.gateway.link.GatewayBase;
import app.gateway.link.GatewayLink;
import app.thread.ByteQueue;
import app.util.ExecutorUtils;
import app.notification.AllowList;
import app.packet.CallsignPacket;
import app.packet.CommandSender;
import app.packet.HeaderPacket;
import app.packet.LinkTask;
import app.link.send.SendController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import jp.co.brisarix.rs_ms3a.R;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

// USB受信バッファからフレームを読み取り処理するスレッド
public final class UsbPollTask implements Runnable {
    /**
     * Written by awaitSync after each check that finds synced still false, about 100 ms apart.
     */
    public static final byte[] resetBytes;
    /**
     * Written by retryLoop on a retry only while ready is false.
     */
    public static final byte[] cancelBytes;
    /**
     * Length byte of the frame at the head of frameQueue, masked to 0–255. A frame spans
     * announcementSize + 1 bytes: length, type, payload, and a 0xFF trailer at index
     * announcementSize.
     */
    public int announcementSize;
    /**
     * Times on this and the next two fields come from SystemClock.elapsedRealtime in ms.
     * lastSyncTime is set for every well-formed frame, even before sync.
     */
    public long lastSyncTime;
    /**
     * Set only by a type-1 frame of length 3.
     */
    public long lastAckTime;
    /**
     * Set by retryLoop each time it counts a retry.
     */
    public long lastSendTime;
    /**
     * Gates frame dispatch in processQueue. It is set after three sync bytes and cleared when
     * retryLoop gives up.
     */
    public boolean synced;
    /**
     * Counts 0xFF head bytes seen while unsynced. It is not reset by frames in between, so the
     * three need not be consecutive.
     */
    public int syncAttempts;
    /**
     * Reset by every well-formed frame and raised once per silent second in retryLoop.
     */
    public int retryCount;
    /**
     * Mirrors bit 0 of byte 2 of the last type-1 status frame. It is read by the type-35 handler
     * and by retryLoop.
     */
    public boolean ready;
    /**
     * Raw received bytes. processQueue polls them one at a time, and run's finally clears the
     * underlying buffer.
     */
    public final ByteQueue rxBuffer;
    /**
     * Bytes of the frame being assembled; its head is the length byte. Leftovers stay here between
     * calls.
     */
    public final LinkedList<Byte> frameQueue;
    public byte[] dataBlock;
    public byte[] headerBlock;

    static {
        byte[] uByteArray =  new byte[] { (byte)255, (byte)255, (byte)255 };
        resetBytes = uByteArray;
        byte[] uByteArray1 = new byte[] { (byte)2, (byte)2, (byte)255 };
        cancelBytes = uByteArray1;
    }

    /**
     * The block sizes match the 45- and 17-byte frames that later replace them in processQueue.
     */
    public UsbPollTask() {
        ByteQueue tempData = new ByteQueue();
        rxBuffer = tempData;
        LinkedList<Byte> mTempData = new LinkedList<>();
        frameQueue = mTempData;
        dataBlock = new byte[45];
        headerBlock = new byte[17];
    }

    /**
     * Consumes every complete frame the two queues hold. It returns when the component disconnects
     * or when more bytes are needed to finish the head frame. An invalid length or trailer drops
     * just one byte and retries from the next, so the parser slides forward until frames line up.
     */
    public final void processQueue() {
        while (true) {
            GatewayBase component = MyApplication.component;
            if (component == null || !component.isConnected()) {
                return;
            }

            // Pulls a new byte only when frameQueue is empty, so bytes left from an earlier call
            // are parsed first.
            if (frameQueue.isEmpty()) {
                if (rxBuffer.isEmpty()) {
                    return;
                }
                frameQueue.add(rxBuffer.poll());
            }

            if (frameQueue.size() == 0) {
                break;
            }

            // Bytes are signed, so -1 is 0xFF. Before sync, each such byte counts toward the three
            // needed to set synced; after sync it is just skipped.
            if (-1 == frameQueue.get(0)) {
                //同期バイト(0xFF)
                frameQueue.removeFirst();
                if (synced) {
                    //同期済み
                } else {
                    syncAttempts++;
                    if (3 <= syncAttempts) {
                        synced = true;
                        syncAttempts = 0;
                    }
                }
                continue;
            }

            //分割フレーム読み込み
            //0.ANNOUNCEMENTバイト
            announcementSize = 0xFF & frameQueue.get(0);

            // Only lengths 2 to 239 are taken as frames; 0, 1 and 240–254 fall through and drop
            // the byte. For example, length 3 needs 4 bytes: length, type, one payload byte and
            // the trailer.
            if (announcementSize >= 2 && announcementSize <= 239) {
                if (frameQueue.size() < announcementSize + 1) {
                    // Leaves everything queued when rxBuffer can't finish the frame. For example,
                    // length 44 with 10 bytes already in frameQueue needs 35 more.
                    if (rxBuffer.size() < announcementSize + 1 - frameQueue.size()) {
                        return;
                    }

                    // Fills frameQueue up to and including index announcementSize, the trailer
                    // position.
                    for (int i = frameQueue.size(); i <= announcementSize; ++i) {
                        frameQueue.add(rxBuffer.poll());
                    }
                }

                if (frameQueue.size() > announcementSize) {
                    if (-1 != frameQueue.get(announcementSize)) {
                        //同期ズレ
                        frameQueue.removeFirst();
                        continue;
                    }
                }

                //フレーム同期
                lastSyncTime = SystemClock.elapsedRealtime();
                // Along with lastSyncTime, this reset is what keeps retryLoop from counting
                // retries while valid frames keep arriving.
                retryCount = 0;

                // Unsynced frames are not dispatched but are still removed after this block.
                if (synced) {
                    //同期済み
                    List<Byte> list = new ArrayList<>(frameQueue);

                    // firstByte is the frame length. Each case checks it so that only frames of
                    // the expected size are acted on.
                    int firstByte = announcementSize;
                    GatewayLink gateway = MyApplication.getController();

                    if (gateway != null) {
                        // Byte 1 of the frame is the type.
                        switch (list.get(1)) {
                            case (byte) 1: {
                                // A length-3 status frame first clears whichever of the flags in
                                // mask 30 (0x1E) are set.
                                if (3 == firstByte) {
                                    if ((GatewayLink.statusFlags & 0x1e) != 0) {
                                        gateway.clearStatusFlag(30);
                                    }

                                    // Bit 0 of byte 2 decides ready. For example, 0x03 gives true
                                    // and 0x02 gives false.
                                    int result = list.get(2) & 1;
                                    ready = true;
                                    if ((byte) 0 == (byte) result) {
                                        //送信権なし
                                        ready = false;
                                        // Tests bit 8 (0x100). When ready turns false while that
                                        // flag is set, the send controller's header packet is
                                        // replaced with a new one.
                                        if (256 == (GatewayLink.statusFlags & 0x100)) {
                                            SendController sendController = gateway.getSendController();
                                            if (sendController != null) {
                                                sendController.headerPacket = new app.link.send.HeaderPacket();
                                            }
                                        }
                                    }
                                    // This is the only place that updates the ack time retryLoop
                                    // checks.
                                    lastAckTime = SystemClock.elapsedRealtime();

                                }
                                break;
                            }

                            // Any type-3 frame sets flag 2 and clears 28. Only a length-44 frame,
                            // 45 bytes with the trailer, is parsed into a CallsignPacket.
                            case (byte) 3: {
                                gateway.setStatusFlag(2);
                                gateway.clearStatusFlag(28);
                                if (firstByte == 44) {
                                    // Copies the whole frame, length byte and trailer included.
                                    dataBlock = ExecutorUtils.toBytes(list.subList(0, 45));
                                    CommandSender currentTransmitter = gateway.getCommandSender();
                                    if (currentTransmitter != null) {
                                        CallsignPacket packet = new CallsignPacket(dataBlock);
                                        // While a header is still active during transmission,
                                        // waits up to 20 × 10 ms for headerActive to clear. If it
                                        // stays set, flag 8 is raised and the switch is left.
                                        if (MyApplication.getController() != null && MyApplication.getController().getSendController() != null) {
                                            if (MyApplication.getController().getSendController().headerActive && currentTransmitter.transmitting) {
                                                for (int waitCount = 0; waitCount < 20; waitCount++) {
                                                    try {
                                                        Thread.sleep(10L);
                                                    } catch (Exception ignored) {
                                                    }

                                                    if (!MyApplication.getController().getSendController().headerActive) {
                                                        break;
                                                    }
                                                }

                                                if (MyApplication.getController().getSendController().headerActive) {
                                                    MyApplication.getController().setStatusFlag(8);
                                                    break;
                                                }
                                            }

                                            // Index 7 of rpt1 or my being 'G' rejects the packet
                                            // with flag 8.
                                            if (packet.rpt1[7] == 'G' || packet.my[7] == 'G') {
                                                MyApplication.getController().setStatusFlag(8);
                                                break;
                                            }

                                            // Waits up to 5 × 10 ms for discardFrames to clear before
                                            // rejecting with flag 8.
                                            if (currentTransmitter.discardFrames) {
                                                for (int waitCount = 0; waitCount < 5; waitCount++) {
                                                    try {
                                                        Thread.sleep(10L);
                                                    } catch (Exception ignored) {
                                                    }

                                                    if (!currentTransmitter.discardFrames) {
                                                        break;
                                                    }
                                                }

                                                if (currentTransmitter.discardFrames) {
                                                    MyApplication.getController().setStatusFlag(8);
                                                    break;
                                                }
                                            }

                                            // A new session starts only when none is active or
                                            // when now is more than 20 s (2e10 ns) past
                                            // nextSendNanos. Otherwise flag 8 is set.
                                            if (!currentTransmitter.sessionActive || System.nanoTime() - currentTransmitter.nextSendNanos > 20000000000L) {
                                                boolean isSpace = true;

                                                // ur counts as empty when every byte is a space (32)
                                                // or 0.
                                                for (int i = 0; i < packet.ur.length; ++i) {
                                                    if (32 != packet.ur[i] && packet.ur[i] != 0) {
                                                        isSpace = false;
                                                        break;
                                                    }
                                                }

                                                if (isSpace) {
                                                    // An empty ur reuses the previous callsign packet if
                                                    // one exists and is at most 180000 ms old. Otherwise
                                                    // flag 20 rejects it. Reuse sets extendedFlag
                                                    // instead of storing the new packet.
                                                    if (currentTransmitter.callsignPacket == null || 180000L < System.currentTimeMillis() - currentTransmitter.callsignPacket.timestamp) {
                                                        MyApplication.getController().setStatusFlag(20);
                                                        break;
                                                    }

                                                    currentTransmitter.extendedFlag = true;
                                                } else {
                                                    if (AllowList.instance == null) {
                                                        throw null;
                                                    }
                                                    // With the allow-list check on, my must equal an
                                                    // entry's bytes exactly, including length. j
                                                    // reaching the list size means no match, so an empty
                                                    // list rejects every callsign with flag 20.
                                                    if (AllowList.CheckAllowCallSign.booleanValue()) {
                                                        List<String> allowedCalls = AllowList.instance.getCallSigns();
                                                        int j = 0;
                                                        for (; j < allowedCalls.size(); ++j) {
                                                            byte[] allowedCall = ExecutorUtils.toBytes(allowedCalls.get(j));
                                                            if (Arrays.equals(packet.my, allowedCall)) {
                                                                break;
                                                            }
                                                        }

                                                        if (j == allowedCalls.size()) {
                                                            MyApplication.getController().setStatusFlag(20);
                                                            break;
                                                        }
                                                    }

                                                    // Stamping the stored packet starts the 180 s window
                                                    // within which a later empty ur may reuse it.
                                                    currentTransmitter.callsignPacket = packet;
                                                    currentTransmitter.callsignPacket.timestamp = System.currentTimeMillis();
                                                    currentTransmitter.extendedFlag = false;
                                                }

                                                currentTransmitter.sessionStartTime = System.currentTimeMillis();
                                                // The LinkTask gets the stored packet, which for an
                                                // empty ur is the earlier one, not the frame just
                                                // parsed.
                                                currentTransmitter.start();

                                                currentTransmitter.executor.execute(new LinkTask(currentTransmitter, currentTransmitter.callsignPacket));
                                                MyApplication.getController().clearStatusFlag(24);
                                            } else {
                                                MyApplication.getController().setStatusFlag(8);
                                            }
                                        }
                                    }
                                }
                                break;
                            }

                            // Flag 8 is set unless flag 4 is already present, and flag 2 is
                            // cleared. Only a length-16 frame (17 bytes) is turned into a
                            // HeaderPacket, and only while the command sender has a session
                            // active.
                            case (byte) 16: {
                                if ((GatewayLink.statusFlags & 4) == 0) {
                                    gateway.setStatusFlag(8);
                                }

                                gateway.clearStatusFlag(2);
                                if (firstByte == 16) {
                                    CommandSender commandSender = gateway.getCommandSender();
                                    if (commandSender != null && commandSender.sessionActive) {

                                        headerBlock = ExecutorUtils.toBytes(list.subList(0, 17));

                                        commandSender = gateway.getCommandSender();
                                        if (commandSender != null) {
                                            commandSender.enqueue(new HeaderPacket(headerBlock));
                                        }
                                    }
                                }
                                break;
                            }

                            case (byte) 18: {
                                list.get(2);

                                break;
                            }

                            // These types are consumed with no action.
                            case (byte) 33:
                            case (byte) 37: {
                                break;
                            }

                            // A length-4 frame carries a sequence value in byte 2 and a status in
                            // byte 3. It drives the send controller only when ready is true and
                            // byte 3 is 0.
                            case (byte) 35: {
                                if (firstByte == 4) {
                                    int statCount = list.get(3);
                                    if (ready) {
                                        //このMS-3Aが送信権を持っている
                                        statCount = list.get(3);
                                    }

                                    if (ready && list.get(3) == 0) {
                                        SendController sendController = gateway.getSendController();
                                        if (sendController != null) {
                                            //送信シーケンス値取得
                                            int seq = list.get(2) & 255;
                                            if (MyApplication.getController() != null && sendController.sendActive) {
                                                try {
                                                    //１フレーム読込んで削除する
                                                    byte[] content = sendController.sendQueue.poll();
                                                    if (content != null) {
                                                        content = Arrays.copyOf(content, 27);
                                                        sendController.controlFrames[content[14] & 31].parse(content);
                                                    }
                                                } catch (Exception e) {
                                                    break;
                                                }
                                                // With pendingSend set, the next slot is sent as the
                                                // last frame. sentCount becomes seq + 1, wrapping
                                                // 256 to 0 (seq 255 gives 0), and currentFrame steps
                                                // around 0–20. The slot is built with 34, flagged,
                                                // given bit 0x40 in byte 3, sent, and the send is
                                                // ended.
                                                if (sendController.pendingSend && seq >= 0 && seq <= 255) {
                                                    //データ送信完了指示済

                                                    //フレーム送信
                                                    sendController.sentCount = seq + 1;
                                                    if (sendController.sentCount > 255) {
                                                        sendController.sentCount = 0;
                                                    }
                                                    if (++sendController.currentFrame > 20) {
                                                        sendController.currentFrame = 0;
                                                    }
                                                    sendController.controlFrames[sendController.currentFrame].setSequence((byte) sendController.sentCount);
                                                    sendController.controlFrames[sendController.currentFrame].build(34);
                                                    sendController.controlFrames[sendController.currentFrame].flagged = true;
                                                    sendController.controlFrames[sendController.currentFrame].buffer[3] |= 64;//0x40  (01000000)
                                                    sendController.sendData(sendController.controlFrames[sendController.currentFrame].getBuffer());

                                                    //送信終了
                                                    sendController.endSend();
                                                } else if (seq == sendController.sentCount) {
                                                    //受信カウント値が正常
                                                    ++sendController.sentCount;
                                                    if (sendController.sentCount > 255) {
                                                        sendController.sentCount = 0;
                                                    }
                                                    ++sendController.currentFrame;
                                                    if (sendController.currentFrame > 20) {
                                                        sendController.currentFrame = 0;
                                                    }
                                                    // A slot that isn't headerReady is rebuilt with 17
                                                    // and counted in frameType. A ready slot resets that
                                                    // count.
                                                    if (sendController.controlFrames[sendController.currentFrame].headerReady) {
                                                        //ヘッダー部分送信準備完了
                                                        sendController.frameType = 0;
                                                    } else {
                                                        //ヘッダー部分送信準備未完了
                                                        sendController.controlFrames[sendController.currentFrame].build(17);
                                                        ++sendController.frameType;
                                                    }
                                                    // frameType counts consecutive slots that were not
                                                    // headerReady. At 100 the slot is built with 33 and
                                                    // pendingSend is set, so the next reply takes the
                                                    // last-frame branch above.
                                                    if (sendController.frameType >= 100) {
                                                        sendController.controlFrames[sendController.currentFrame].build(33);
                                                        sendController.pendingSend = true;
                                                        String.format("%s  : 空フレーム100送信", MyApplication.getController().getTimestamp());
                                                    }
                                                    sendController.controlFrames[sendController.currentFrame].setSequence((byte) sendController.sentCount);
                                                    int sendQueueSize = sendController.sendQueue.size();
                                                    sendController.sendData(sendController.controlFrames[sendController.currentFrame].getBuffer());

                                                    // A flagged slot ends the send right after it is
                                                    // transmitted.
                                                    if (sendController.controlFrames[sendController.currentFrame].flagged) {
                                                        String.format("%s  : 最終フレーム検知", MyApplication.getController().getTimestamp());
                                                        sendController.endSend();
                                                    }
                                                } else if (seq >= 0 && seq <= 255) {
                                                    //受信カウント値が異常
                                                    sendController.sentCount = seq + 1;
                                                    if (sendController.sentCount > 255) {
                                                        sendController.sentCount = 0;
                                                    }
                                                    ++sendController.currentFrame;
                                                    if (sendController.currentFrame > 20) {
                                                        sendController.currentFrame = 0;
                                                    }
                                                    if (sendController.controlFrames[sendController.currentFrame].headerReady) {
                                                        //ヘッダー部分送信準備完了
                                                        sendController.frameType = 0;
                                                    } else {
                                                        //ヘッダー部分送信準備未完了
                                                        sendController.controlFrames[sendController.currentFrame].build(17);
                                                        sendController.frameType += 1;
                                                    }
                                                    if (sendController.frameType >= 100) {
                                                        sendController.controlFrames[sendController.currentFrame].build(33);
                                                        sendController.pendingSend = true;
                                                    }
                                                    sendController.controlFrames[sendController.currentFrame].setSequence((byte) sendController.sentCount);
                                                    int sendQueueSize = sendController.sendQueue.size();
                                                    sendController.sendData(sendController.controlFrames[sendController.currentFrame].getBuffer());

                                                    if (MyApplication.getController() != null) {

                                                    } else {
                                                        throw null;
                                                    }
                                                    // Sets flag 256 when flag 8 is clear, else 64, then
                                                    // clears 128.
                                                    if ((GatewayLink.statusFlags & 8) == 0) {
                                                        MyApplication.getController().setStatusFlag(256);
                                                    } else {
                                                        MyApplication.getController().setStatusFlag(64);
                                                    }
                                                    MyApplication.getController().clearStatusFlag(128);

                                                    if (sendController.controlFrames[sendController.currentFrame].flagged) {
                                                        sendController.endSend();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // Unknown types are consumed like any other frame.
                            default: {
                                String.format("%02X", list.get(1));
                            }
                        }
                    }
                }
                // Every complete frame is discarded once handled, including frames read before
                // sync. Bytes after it belong to the next frame and stay.
                frameQueue.subList(0, announcementSize + 1).clear();
                continue;
            }

            //同期ズレ
            frameQueue.removeFirst();
        }
    }

    /**
     * Keeps calling processQueue while connected. It returns true on disconnect and false when
     * recovery fails. A retry is counted only when the ack, frame and last-retry times are all
     * more than 1000 ms old, and any valid frame resets retryCount. For example, with all activity
     * stopped at t, retries fall near t+1 s, t+2 s and t+3 s, and the check near t+4 s fails.
     */
    public final boolean retryLoop() {
        //フレーム送信異常を検知した場合は再度フレームを送信し異常回復につとめる。
        while (true) {
            GatewayBase component = MyApplication.component;
            if (component == null || !component.isConnected()) {
                return true;
            }

            // now is read before processQueue, so times stamped during the call exceed it. Their
            // differences are then negative and still pass the 1000 ms checks.
            long now = SystemClock.elapsedRealtime();
            processQueue();

            //前回処理から1000msec以内にフレーム受信している
            if (now - lastAckTime <= 1000L) {
                continue;
            }

            //前回処理から1000msec以内に同期している
            if (now - lastSyncTime <= 1000L) {
                continue;
            }

            //前回処理から1000msec以内にフレーム送信している
            if (now - lastSendTime <= 1000L) {
                continue;
            }

            // Giving up sets flag 32768, shows error 301, clears synced, and returns false, which
            // ends run's loop.
            if (retryCount >= 3) {
                //3回リトライしても復帰しない場合は異常と判断し接続中をクリアする
                GatewayLink controller = MyApplication.getController();
                if (controller != null) {
                    controller.setStatusFlag(32768);
                }
                ExecutorUtils.showError(R.string.USB_NOT_CONNECTED, 301);
                synced = false;
                return false;
            }

            //送信権がない場合は再接続を試みる
            if (!ready) {
                // The write result is ignored; the retry is counted whether or not it succeeds.
                writeBytes(cancelBytes);
            }

            lastSendTime = now;
            retryCount++;
        }
    }

    /**
     * Returns true at once if synced is already set, otherwise once processQueue sets it. It
     * returns false on disconnect, on a failed write (error 202 after 30000 ms, error 201 for a
     * write) with flag 32768 set in the last two cases. Each unsynced pass writes resetBytes and
     * sleeps 100 ms, so at most about 300 attempts fit in the window.
     */
    public final boolean awaitSync() {
        //接続が確立されたことを確認する。
        long now = SystemClock.elapsedRealtime();
        int errorResId = 0;
        while (true) {
            GatewayBase component = MyApplication.component;
            if (component == null || !component.isConnected()) {
                return false;
            }

            processQueue();

            if (synced) {
                break;
            } else if (SystemClock.elapsedRealtime() - now > 30000) {
                //30000msecを超えても同期できない場合
                //異常と判断し接続中をクリア
                GatewayLink controller = MyApplication.getController();
                if (controller != null) {
                    controller.setStatusFlag(32768);
                }
                errorResId = 202;
                ExecutorUtils.showError(R.string.USB_NOT_CONNECTED, errorResId);
                return false;
            } else {
                if (writeBytes(resetBytes)) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ignored) {
                    }
                } else {
                    GatewayLink controller = MyApplication.getController();
                    if (controller != null) {
                        controller.setStatusFlag(32768);
                    }
                    errorResId = 201;
                    ExecutorUtils.showError(R.string.USB_NOT_CONNECTED, errorResId);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void run() {
        try {
            ExecutorUtils.hideProgress();
            while (true) {
                GatewayBase component = MyApplication.component;
                if (component != null && component.isConnected() && awaitSync() && retryLoop()) {
                    continue;
                }
                break;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                e.getMessage();
            }
        } finally {
            ExecutorUtils.shutdown();
            ExecutorUtils.clear(rxBuffer.buffer);
        }
    }

    /**
     * Writes the whole array from offset 0. awaitSync treats false as fatal; retryLoop ignores the
     * result.
     */
    public final boolean writeBytes(byte[] bytes) {
        GatewayLink controller = MyApplication.getController();
        if (controller != null) {
            // True only when writeIfReady reports SUCCESS. With no controller, nothing is written.
            return BaseService.Success.SUCCESS == controller.writeIfReady(bytes, 0, bytes.length);
        }
        return false;
    }
}
