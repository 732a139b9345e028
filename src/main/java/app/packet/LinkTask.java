/*
 * Runs one link-up sequence for a callsign packet on a worker thread. run() may first resend the
 * init frames, then calls connectSession. When GatewayLink.enabled turns true during that wait, it
 * runs performHandshake and connectSession again, then calls resolveAndConnect to find the target
 * address. Each wait step sends one request through the controller's relay task on its first pass
 * and then polls every 10 ms. It stops when its goal is met, when relay entry (0, 4) reads state
 * 2, when host.sessionActive turns false, or after 5000 ms. A failure ends with the init frames
 * being sent and status flag 16 set; full success clears that flag.
 */
package app.packet;

import android.os.SystemClock;

import app.net.relay.RelayTask;
import app.notification.AllowList;
import app.util.ExecutorUtils;

import java.net.InetAddress;

import app.gateway.link.GatewayLink;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

public class LinkTask implements Runnable {
    /**
     * 發送緩衝區，用於存儲要發送的數據包
     */
    public final byte[] frameBuffer = new byte[56];
    /**
     * 初始化緩衝區，用於存儲初始化數據包
     */
    public final byte[] initFrame = new byte[27];
    /**
     * 命令發送器實例，其啟用狀態控制各個等待循環
     */
    public final CommandSender host;
    /**
     * 呼叫符封包數據，包含連接所需的呼叫符信息
     */
    public final CallsignPacket config;

    /**
     * 初始化呼叫任務實例
     * 
     * @param sender 命令發送器實例
     * @param config 呼叫符封包實例
     */
    public LinkTask(CommandSender sender, CallsignPacket config) {
        // Keeps the sender and packet as given and fills neither buffer; sendInitFrames overwrites
        // every byte of both buffers on each send. The two-byte array, with its first byte set to
        // zero, goes to the controller's setCallSign with argument 1 only when a controller
        // exists.
        this.host = sender;
        this.config = config;
        byte[] data = new byte[2];
        data[0] = 0;
        if (MyApplication.getController() != null) MyApplication.getController().setCallSign(data, 1);
    }

    /**
     * 呼叫任務執行方法，處理呼叫流程
     */
    @Override
    public void run() {
        // With no controller or send controller, run ends at once and leaves status flag 16
        // untouched.
        if (MyApplication.getController() == null) return;
        if (MyApplication.getController().getSendController() == null) return;

        // Any exception thrown by the steps is caught and dropped, so flag 16 keeps whatever value
        // the step before the throw left it with.
        try {
            // When the packet is marked sanitized, the configuration is logged, the host is reset
            // and the init frames are resent before the connection attempt; busy is true only
            // while sendInitFrames runs.
            if (config.sanitized) {
                // 回報當前配置並重新發送初始化封包
                String intro = config.describe();
                ExecutorUtils.log(intro);
                MyApplication.getController().getSendController().busy = true;
                host.reset();
                sendInitFrames();
                MyApplication.getController().getSendController().busy = false;
            }
            // connectSession gives up as soon as this static flag reads true, so it is cleared
            // first. A true value seen after the call therefore means a handshake was requested
            // during the wait.
            GatewayLink.enabled = false;
            // 嘗試建立會話；失敗且未要求握手時中止
            if (!connectSession()) {
                // Takes the failure path only when the flag is still false: a timeout, relay state
                // 2, a send failure or an inactive session. When the flag is true, control falls
                // through to the handshake branch instead.
                if (!GatewayLink.enabled) {
                    // 使用當前配置生成連接回報訊息
                    String intro = config.describe();
                    ExecutorUtils.log(intro);
                    MyApplication.getController().getSendController().busy = true;
                    host.reset();
                    // 發送初始化封包
                    sendInitFrames();
                    MyApplication.getController().getSendController().busy = false;
                    MyApplication.getController().setStatusFlag(16);
                    return;
                }
            }
            // 如果發送主機已被禁用，則停止進一步處理
            if (!host.sessionActive) {
                MyApplication.getController().getSendController().busy = true;
                // 發送初始化封包
                sendInitFrames();
                MyApplication.getController().getSendController().busy = false;
                MyApplication.getController().setStatusFlag(16);
                return;
            }
            // 如果要求握手，則先握手再重新建立會話
            if (GatewayLink.enabled) {
                if (!performHandshake()) {
                    // 使用當前配置生成連接回報訊息
                    String intro = config.describe();
                    ExecutorUtils.log(intro);
                    MyApplication.getController().getSendController().busy = true;
                    host.reset();
                    // 發送初始化封包
                    sendInitFrames();
                    MyApplication.getController().getSendController().busy = false;
                    MyApplication.getController().setStatusFlag(16);
                    return;
                }
                // 握手後清除標誌
                GatewayLink.enabled = false;
                if (!connectSession()) {
                    // 使用當前配置生成連接回報訊息
                    String intro = config.describe();
                    ExecutorUtils.log(intro);
                    MyApplication.getController().getSendController().busy = true;
                    host.reset();
                    // 發送初始化封包
                    sendInitFrames();
                    MyApplication.getController().getSendController().busy = false;
                    MyApplication.getController().setStatusFlag(16);
                    return;
                }
            }
            // 如果發送主機在會話設置後被禁用，則短路
            if (!host.sessionActive) {
                MyApplication.getController().getSendController().busy = true;
                // 發送初始化封包
                sendInitFrames();
                MyApplication.getController().getSendController().busy = false;
                MyApplication.getController().setStatusFlag(16);
                return;
            }
            // 解析目標網關位址
            if (!resolveAndConnect()) {
                // 使用當前配置生成連接回報訊息
                String intro = config.describe();
                ExecutorUtils.log(intro);
                MyApplication.getController().getSendController().busy = true;
                host.reset();
                // 發送初始化封包
                sendInitFrames();
                MyApplication.getController().getSendController().busy = false;
                MyApplication.getController().setStatusFlag(16);
                return;
            }
            // The only place that clears flag 16, reached only when the session, any handshake and
            // address resolution all succeeded.
            MyApplication.getController().clearStatusFlag(16);
        } catch (Exception ignored) {
        }
    }

    /**
     * 解析目標網關的位址並記錄到呼叫符封包中
     * 超過 5 秒仍未解析成功則判定為失敗。
     *
     * @return 如果解析成功則返回true，如果超時或失敗則返回false
     */
    public final boolean resolveAndConnect() {
        // 記錄開始時間以判斷超時
        long deadline = System.currentTimeMillis();
        // These early returns happen before any relay entry is created, so they neither remove
        // entry (0, 4) nor set flag 16.
        if (MyApplication.getController() == null) return false;
        if (MyApplication.getController().getRelayTask() == null) return false;
        if (MyApplication.getController().getPeerTable() == null)
            return false;
        // The UR callsign is handed to the controller with argument 6 before any lookup is made.
        MyApplication.getController().setCallSign(config.ur, 6);
        long lastAttempt = 0;
        // 當發送主機處於活動狀態時進行解析和重試
        while (host.sessionActive) {
            InetAddress endpoint;
            // relayFlag decides both lookups: the secondary table keyed by rpt2 or the primary
            // table keyed by ur. The same choice decides which request goes out on the first pass.
            if (config.relayFlag) {
                endpoint = MyApplication.getController().getPeerTable().getSecondaryAddress(config.rpt2);
            } else {
                endpoint = MyApplication.getController().getPeerTable().getPrimaryAddress(config.ur);
            }
            // Success stores the address and drops relay entry (0, 4). The recent-hosts lookup
            // uses ur decoded with the default charset plus the address's toString(). Only a
            // non-null hit sets port and connected; without one they keep their old values and
            // true is still returned.
            if (endpoint != null) {
                // 解析成功：存儲端點並移除中繼條目
                config.address = endpoint;
                MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                Integer lookup = GatewayLink.recentHosts.get(new String(config.ur), config.address.toString());
                if (lookup != null) {
                    config.port = lookup;
                    config.connected = true;
                }
                return true;
            }
            // 檢查中繼失敗狀態
            if (MyApplication.getController().getRelayTask().getState((byte) 0, (byte) 4) == 2) {
                MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                // 設置失敗標誌
                MyApplication.getController().setStatusFlag(16);
                return false;
            }
            // lastAttempt is zero only on the first pass, because it is set to the current time
            // below. The request is therefore sent once, and later passes only poll the table.
            if (lastAttempt == 0) {
                // 第一次嘗試時發送解析請求
                if (config.relayFlag) {
                    if (!MyApplication.getController().getRelayTask().sendRequest(config.rpt2, true, (byte) 0, (byte) 4)) {
                        MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                        MyApplication.getController().setStatusFlag(16);
                        return false;
                    }
                } else {
                    if (!MyApplication.getController().getRelayTask().sendRequest(config.ur, false, (byte) 0, (byte) 4)) {
                        MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                        MyApplication.getController().setStatusFlag(16);
                        return false;
                    }
                }
            }
            lastAttempt = System.currentTimeMillis();
            // 超過 5 秒則判定為超時
            if (lastAttempt - deadline >= 5000) {
                // Entry (0, 4) is set to state 3 before it is removed, marking this exit as a
                // timeout rather than a relay failure.
                MyApplication.getController().getRelayTask().setState((byte) 0, (byte) 4, 3);
                MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                MyApplication.getController().setStatusFlag(16);
                return false;
            }
            // An interrupted sleep removes the entry and returns false without setting flag 16.
            try {
                // 10毫秒輪詢間隔
                Thread.sleep(10);
            } catch (Exception e) {
                MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                return false;
            }
        }
        // 發送主機已被禁用：清理並返回失敗
        MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
        MyApplication.getController().setStatusFlag(16);
        return false;
    }

    /**
     * 執行握手程序
     * 發送握手數據包後等待握手標誌被清除，超過 5 秒則判定為失敗。
     *
     * @return 如果握手成功完成則返回 true，如果超時或失敗則返回 false
     */
    public final boolean performHandshake() {
        // 記錄開始時間以判斷超時
        long deadline = System.currentTimeMillis();
        // Returns before the loop, so no entry exists to remove.
        if (MyApplication.getController() == null) return false;
        if (MyApplication.getController().getRelayTask() == null) return false;
        long lastAttempt = 0;
        while (host.sessionActive) {
            // 握手標誌已被清除：成功
            if (!GatewayLink.enabled) {
                MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                return true;
            }
            // 檢查中繼失敗狀態
            if (MyApplication.getController().getRelayTask().getState((byte) 0, (byte) 4) == 2) {
                break;
            }
            // 第一次嘗試時發送握手數據包
            if (lastAttempt == 0) {
                RelayTask relay = MyApplication.getController().getRelayTask();
                // 構建握手數據包
                byte[] packet = new byte[16];
                boolean result = false;
                // Without a connected component, result stays false and the loop breaks without
                // sending or registering an entry.
                if (MyApplication.component != null && !MyApplication.component.isDisconnected()) {
                    // 配置封包頭
                    packet[0] = 0;
                    packet[1] = 4;
                    packet[2] = 0;
                    packet[3] = 0;
                    packet[4] = 6;
                    packet[5] = 0;
                    packet[6] = 0;
                    packet[7] = 0;
                    // 複製本地呼叫符（8 個位元組）
                    byte[] data = AllowList.instance.getCallSign();
                    // Copies eight bytes, so getCallSign must return at least eight or an
                    // exception escapes to run(). Byte 15 is then overwritten with a space.
                    System.arraycopy(data, 0, packet, 8, 8);
                    packet[15] = 32;
                    // 將條目添加到中繼表中, 索引為 (0, 4)
                    relay.addEntry(packet[0], packet[1], 2);

                    // 發送握手數據包並記錄結果
                    result = relay.sendDatagram(packet, relay.secondaryPort);
                }
                if (!result) {
                    break;
                }
            }
            // The same 5000 ms rule as resolveAndConnect applies, with entry (0, 4) marked state 3
            // before the loop exits.
            lastAttempt = System.currentTimeMillis();
            // 檢查超時
            if (lastAttempt - deadline >= 5000) {
                MyApplication.getController().getRelayTask().setState((byte) 0, (byte) 4, 3);
                break;
            }
            try {
                // 10毫秒輪詢間隔
                Thread.sleep(10);
            } catch (Exception e) {
                break;
            }
        }
        // Every path out of the loop except the success return ends here, including a session that
        // became inactive.
        MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
        return false;
    }

    /**
     * 建立會話
     * 發送會話請求後等待會話與 MY 呼叫符相符，超過 5 秒則判定為失敗。
     *
     * @return 如果會話建立成功則返回 true，如果超時或失敗則返回 false
     */
    public final boolean connectSession() {
        // 記錄開始時間以判斷超時
        long deadline = System.currentTimeMillis();
        if (MyApplication.getController() == null) return false;
        if (MyApplication.getController().getRelayTask() == null) return false;
        if (MyApplication.getController().getKeyCache() == null)
            return false;
        long lastAttempt = 0;
        while (host.sessionActive) {
            // The session counts as established once the controller's key cache reports that it
            // holds the MY callsign bytes of this packet.
            if (MyApplication.getController().getKeyCache().containsKey(config.my)) {
                // 會話已建立
                MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                return true;
            }
            // 要求握手時中止
            if (GatewayLink.enabled) {
                MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                // 設置失敗旗標
                MyApplication.getController().setStatusFlag(16);
                return false;
            }
            if (MyApplication.getController().getRelayTask().getState((byte) 0, (byte) 4) == 2) {
                // 中繼失敗狀態
                MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                // 設置失敗旗標
                MyApplication.getController().setStatusFlag(16);
                return false;
            }
            // 第一次嘗試時發送會話請求
            if (lastAttempt == 0) {
                RelayTask relay = MyApplication.getController().getRelayTask();
                byte[] dat = config.my;
                // 構建會話請求數據包
                byte[] packet = new byte[32];
                boolean flag = false;
                if (MyApplication.component != null && !MyApplication.component.isDisconnected()) {
                    // The MY callsign must be exactly 8 bytes long; any other length leaves flag
                    // false and takes the failure path below without sending.
                    if (dat.length != 8) {
                        flag = false;
                    } else {
                        // Both branches build the same 32-byte packet except for byte 4, which is
                        // 1 in protocol mode 1 and 0 otherwise. Bytes 0-1 are 0 and 4, bytes 8-15
                        // hold MY, bytes 16-22 the first 7 local bytes, byte 23 a space, and bytes
                        // 24-31 all 8 local bytes.
                        if (RelayTask.protocolMode == 1) {
                            // 設置封包頭
                            packet[0] = 0;
                            packet[1] = 4;
                            packet[2] = 0;
                            packet[3] = 0;
                            // 設置封包類型
                            packet[4] = 1;
                            packet[5] = 0;
                            packet[6] = 0;
                            packet[7] = 0;
                            // 複製 MY 呼叫符 (8 個位元組)
                            System.arraycopy(dat, 0, packet, 8, 8);
                            // 複製本地呼叫符 (前 7 個位元組)
                            byte[] data = AllowList.instance.getCallSign();
                            System.arraycopy(data, 0, packet, 16, 7);
                            packet[23] = 32;
                            // 複製本地呼叫符 (8 個位元組)
                            System.arraycopy(data, 0, packet, 24, 8);
                            // 將條目添加到中繼表中，索引為 (0, 4)
                            relay.addEntry(packet[0], packet[1], 1);
                            // 發送會話請求並記錄結果
                            flag = relay.sendDatagram(packet, relay.secondaryPort);
                        } else {
                            // 設置封包頭
                            packet[0] = 0;
                            packet[1] = 4;
                            packet[2] = 0;
                            packet[3] = 0;
                            // 設置封包類型
                            packet[4] = 0;
                            packet[5] = 0;
                            packet[6] = 0;
                            packet[7] = 0;
                            // 複製 MY 呼叫符 (8 個位元組)
                            System.arraycopy(dat, 0, packet, 8, 8);
                            // 複製本地呼叫符 (前 7 個位元組)
                            byte[] data = AllowList.instance.getCallSign();
                            System.arraycopy(data, 0, packet, 16, 7);
                            packet[23] = 32;
                            // 複製本地呼叫符 (8 個位元組)
                            System.arraycopy(data, 0, packet, 24, 8);
                            // 將條目添加到中繼表中，索引為 (0, 4)
                            relay.addEntry(packet[0], packet[1], 1);
                            // 發送會話請求並記錄結果
                            flag = relay.sendDatagram(packet, relay.secondaryPort);
                        }
                    }
                }
                // A missing component, a wrong length or a failed send all remove entry (0, 4) and
                // set flag 16.
                if (!flag) {
                    MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                    MyApplication.getController().setStatusFlag(16);
                    return false;
                }
            }
            // Timeout works as in the other steps: 5000 ms after entry, state 3 is set, the entry
            // is removed and flag 16 is set.
            lastAttempt = System.currentTimeMillis();
            // 檢查超時
            if (lastAttempt - deadline >= 5000) {
                MyApplication.getController().getRelayTask().setState((byte) 0, (byte) 4, 3);
                MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                // 設置失敗旗標
                MyApplication.getController().setStatusFlag(16);
                return false;
            }
            // An interrupted sleep returns false without setting flag 16.
            try {
                // 10 毫秒輪詢間隔
                Thread.sleep(10);
            } catch (Exception e) {
                MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
                return false;
            }
        }
        // 發送主機已被禁用：清理並返回失敗
        MyApplication.getController().getRelayTask().removeEntry((byte) 0, (byte) 4);
        // 設置失敗旗標
        MyApplication.getController().setStatusFlag(16);
        return false;
    }

    /**
     * 發送初始化封包
     * 此方法建構一個 56 位元組的封包和一組 27 位元組的封包並依序發送。
     * 發送前會等待最近一次活動後至少 100 毫秒，再延遲 500 毫秒。
     */
    public final void sendInitFrames() {
        // With any required part missing, this returns without sending and without waiting.
        if (MyApplication.component == null) return;
        if (MyApplication.getController() == null) return;
        if (MyApplication.getController().getUsbPollTask() == null)
            return;
        if (MyApplication.getController().getSendController() == null) return;
        // If the component is not connected, or disconnects while waiting, nothing is sent; the
        // loop otherwise ends only through the return after one send.
        while (MyApplication.component.isConnected()) {
            // 最近一次活動未滿 100 毫秒時繼續等待
            if (SystemClock.elapsedRealtime() - MyApplication.getController().getUsbPollTask().lastSyncTime < 100) {
                try {
                    Thread.sleep(10);
                } catch (Exception ignored) {
                }
                continue;
            }
            // 延遲一段時間後再發送
            try {
                // The 100 ms check is not repeated after this 500 ms sleep, so activity during the
                // sleep does not delay sending.
                Thread.sleep(500);
            } catch (Exception ignored) {
            }
            // 使用鎖確保發送操作的線程安全性
            synchronized (MyApplication.getController().sendLock) {
                // The 56-byte frame starts with an ASCII tag; byte 4 is 16 and byte 5 is 1 only
                // when hole punching is on. Bytes 12-13 carry the two nonces from the packet.
                // config.my needs at least 8 bytes and config.extra at least 2.
                frameBuffer[0] = 'D';
                frameBuffer[1] = 'S';
                frameBuffer[2] = 'V';
                frameBuffer[3] = 'T';
                frameBuffer[4] = 16;
                if (AllowList.instance.isHolePunchingEnabled()) {
                    frameBuffer[5] = 1;
                } else {
                    frameBuffer[5] = 0;
                }
                frameBuffer[6] = 0;
                frameBuffer[7] = 0;
                frameBuffer[8] = 32;
                frameBuffer[9] = 1;
                frameBuffer[10] = 1;
                frameBuffer[11] = 0;
                frameBuffer[12] = config.nonceA;
                frameBuffer[13] = config.nonceB;
                frameBuffer[14] = (byte) 0x80;
                frameBuffer[15] = (byte) 0x01;
                frameBuffer[16] = 0;
                frameBuffer[17] = 0;
                // 本地呼叫符 (8 個位元組)
                System.arraycopy(AllowList.instance.getCallSign(), 0, frameBuffer, 18, 8);
                // 本地呼叫符 (前 7 個位元組)
                System.arraycopy(AllowList.instance.getCallSign(), 0, frameBuffer, 26, 7);
                // Bytes 26-33 are the first 7 local callsign bytes followed by 'G'; bytes 42-49
                // repeat that pattern after MY in bytes 34-41.
                frameBuffer[33] = 'G';
                // MY 呼叫符 (8 個位元組)
                System.arraycopy(config.my, 0, frameBuffer, 34, 8);
                // 本地呼叫符 (前 7 個位元組)
                System.arraycopy(AllowList.instance.getCallSign(), 0, frameBuffer, 42, 7);
                frameBuffer[49] = 'G';
                frameBuffer[50] = 32;
                frameBuffer[51] = 32;
                frameBuffer[52] = 32;
                frameBuffer[53] = 32;
                // 最後 2 個位元組
                System.arraycopy(config.extra, 0, frameBuffer, 54, 2);

                // ----------------------------
                initFrame[0] = 'D';
                initFrame[1] = 'S';
                initFrame[2] = 'V';
                initFrame[3] = 'T';
                initFrame[4] = ' ';
                if (AllowList.instance.isHolePunchingEnabled()) {
                    initFrame[5] = 1;
                } else {
                    initFrame[5] = 0;
                }
                initFrame[6] = 0;
                initFrame[7] = 0;
                initFrame[8] = 32;
                initFrame[9] = 1;
                initFrame[10] = 1;
                initFrame[11] = 0;
                initFrame[12] = config.nonceA;
                initFrame[13] = config.nonceB;
                initFrame[14] = 0;
                initFrame[15] = (byte) 0x9e;
                initFrame[16] = (byte) 0x8d;
                initFrame[17] = (byte) 0x32;
                initFrame[18] = (byte) 0x88;
                initFrame[19] = (byte) 0x26;
                initFrame[20] = (byte) 0x1a;
                initFrame[21] = (byte) 0x3f;
                initFrame[22] = (byte) 0x61;
                initFrame[23] = (byte) 0xe8;
                initFrame[24] = (byte) 0x16;
                initFrame[25] = (byte) 0x29;
                initFrame[26] = (byte) 0xf5;

                // ----------------------------
                // 開始發送封包
                MyApplication.getController().getSendController().onReceive(frameBuffer);
                // 每個封包索引遞增 1
                for (int i = 0; i < 7; i++) {
                    initFrame[14] = (byte) i;
                    MyApplication.getController().getSendController().onReceive(initFrame);
                }
                // The eighth frame has index 7 and bytes 24-26 replaced by 0x55, while bytes 15-23
                // keep the payload set above.
                initFrame[14] = (byte) 0x07;
                initFrame[24] = (byte) 0x55;
                initFrame[25] = (byte) 0x55;
                initFrame[26] = (byte) 0x55;
                // 發送封包到通信設備
                MyApplication.getController().getSendController().onReceive(initFrame);

                // ----------------------------
                initFrame[14] = (byte) 0x48;
                initFrame[15] = (byte) 0x55;
                initFrame[16] = (byte) 0xc8;
                initFrame[17] = (byte) 0x7a;
                initFrame[18] = (byte) 0x55;
                initFrame[19] = (byte) 0x55;
                initFrame[20] = (byte) 0x55;
                initFrame[21] = (byte) 0x55;
                initFrame[22] = (byte) 0x55;
                initFrame[23] = (byte) 0x55;
                initFrame[24] = (byte) 0x55;
                initFrame[25] = (byte) 0x55;
                initFrame[26] = (byte) 0x55;
                // 發送封包到通信設備
                MyApplication.getController().getSendController().onReceive(initFrame);

                // Returns after exactly one long frame and nine short frames, ten onReceive calls
                // in total.
                return;
            }
        }
    }
}
