/*
 * Holds the gateway link's process-wide state and its start and stop lifecycle. start checks the
 * configured server address and gateway call sign and resets the status flags. It then opens a
 * UdpTransport with a ReceiveHandler, schedules PollTask every 100 ms, and builds the peer table,
 * the key cache and four worker channels. stop shuts the scheduler, channels and executor down,
 * clears the tables and closes the service. Outgoing data goes through writeIfReady, directly or
 * via SendTask, or through sendPacket, which sends one UDP datagram under sendLock.
 */
package app.gateway.link;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.link.send.SendController;
import app.net.relay.KeyCache;
import app.net.relay.PeerTable;
import app.net.relay.RelayTask;
import app.net.relay.UsbPollTask;
import app.notification.AllowList;
import app.packet.CommandSender;
import app.thread.ManagedWorker;
import app.ui.CallsignCache;
import jp.co.brisarix.library.communication.UsbComService;
import jp.co.brisarix.rs_ms3a.R;
import jp.co.brisarix.rs_ms3a.app.MyApplication;
import app.util.ExecutorUtils;

/**
 * Every field is static, so INSTANCE and any other instance share one set of state; the public
 * constructor does nothing.
 */
public final class GatewayLink extends GatewayBase {
    public GatewayLink(){

    }
    public static final GatewayLink INSTANCE = new GatewayLink();

    /**
     * These are created by start and are purged and set to null by stop, so the getters below
     * return null while they are null.
     */
    public static ManagedWorker<SendController> sendControllerChannel;
    public static ManagedWorker<RelayTask> relayChannel;
    public static ManagedWorker<CommandSender> commandChannel;

    public static long startTime;

    public static boolean enabled;

    /**
     * start clears this when the call-sign list contains DONOTLOG; start never sets it back to
     * true.
     */
    public static boolean logEnabled = true;

    /**
     * 接続状態フラグ
     *
     * 0x8000 ネットワーク開始失敗
     * 0x0040 500ミリ秒ごとに落とす
     * 0x0020 300ミリ秒ごとに落とす
     * 0x0001 開始時に設定
     */
    public static int statusFlags;

    /**
     * Holds up to six call-sign bytes plus a zero at index 6, the same layout ReceiveHandler
     * builds from beacons before comparing all seven bytes.
     */
    public static final byte[] callSign = new byte[7];

    /**
     * Time the 0x0040 flag was last set by ReceiveHandler or cleared by PollTask; PollTask clears
     * the flag once more than 500 ms have passed since this time.
     */
    public static long lastCheckTime;

    /**
     * Plays the same role as lastCheckTime for the 0x0020 flag, with a 300 ms limit.
     */
    public static long lastPingTime;

    public static ScheduledExecutorService scheduler;

    public static long lastBeaconTime;

    /** Stamped while the main screen answers the gateway's active-time broadcasts. */
    public static long lastActiveTime;

    public static final Runnable pollTask = PollTask.INSTANCE;

    /**
     * サービスが接続中であればデータを書き込む。
     * @param data 送信データ
     * @param offset オフセット値
     * @param len 送信データ長
     * @return 書き込み結果。未接続の場合はNOT_CONNECT
     */
    public synchronized BaseService.Success writeIfReady(byte[] data, int offset, int len) {
        // Runs under the same monitor as start and stop, so a write never overlaps a restart; a
        // null or not-ready service yields NOT_CONNECT, otherwise the service's own write result
        // is returned.
        BaseService.Success result;
        boolean connected = false;
        if (service != null) {
            boolean ready = service.isReady();
            if (ready) {
                connected = true;
            }
        }
        if (connected) {
            result = service.write(data, offset, len);
        } else {
            result = BaseService.Success.NOT_CONNECT;
        }
        return result;
    }

    public final UsbPollTask getUsbPollTask() {
        if (usbPollChannel != null) {
            return (UsbPollTask) usbPollChannel.worker;
        }
        return null;
    }

    /**
     * 設定を確認し、ソケットと各チャンネルを開始する。
     * @return 開始できた場合true
     */
    public final synchronized boolean start() {
        // Calling start while already running first stops everything, so start also serves as a
        // restart.
        if (running) {
            stop();
        }
        boolean success = true;
        String serverAddress = AllowList.instance.getServerAddress();

        if (kotlin.text.StringsKt.isBlank(serverAddress)) {
            // Code 101 is for the management server address and 102 for the gateway call sign. Either aborts
            // before any state is changed.
            ExecutorUtils.showError(R.string.SERVICE_START_FAILED, 101);
            ExecutorUtils.resetState();
            success = false;

        }
        if (success && kotlin.text.StringsKt.isBlank(AllowList.GatewayCallSign.getValue())) {
            ExecutorUtils.showError(R.string.SERVICE_START_FAILED, 102);
            ExecutorUtils.resetState();
            success = false;
        }
        if (!success) {
            return false;
        }

        CallsignCache cache = recentHosts;
        cache.entries.clear();
        cache.timeMap.clear();

        startTime = System.currentTimeMillis();
        // Assigning 1 sets the 0x0001 start bit and clears every other bit, including a 0x8000
        // left by an earlier failed open.
        statusFlags = 1;

        List<String> list = AllowList.instance.getCallSigns();
        // The cast requires getCallSigns to return an ArrayList; any other List type throws
        // ClassCastException here.
        ArrayList<String> listOfStrings = (ArrayList<String>) list;
        if (!listOfStrings.isEmpty() && listOfStrings.contains("DONOTLOG")) {
            logEnabled = false;
        }
        BaseService sv = service;
        // The listener is attached before open so the receive loop that open starts already has a
        // handler, because ReceiveLoop skips packets while packetListener is null. A failed open
        // only sets status bit 0x8000, and start still returns true.
        if (sv instanceof UdpTransport) {
            ((UdpTransport) sv).packetListener = new ReceiveHandler();
            ((UdpTransport) sv).open();
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        if (scheduler != null) {
            scheduler.scheduleWithFixedDelay(pollTask, 0, 100, TimeUnit.MILLISECONDS);
        }
        peerTable = new PeerTable();
        keyCache = new KeyCache();
        usbPollChannel = new ManagedWorker<UsbPollTask>(new UsbPollTask(), "AT", 0L);
        relayChannel = new ManagedWorker<RelayTask>(new RelayTask(), "SIM", 0L);
        // ReceiveHandler reaches the send controller through this channel, so packets that arrive
        // after open but before this line are ignored.
        sendControllerChannel = new ManagedWorker<SendController>(new SendController(), "FFNM", 0L);
        commandChannel = new ManagedWorker<CommandSender>(new CommandSender(), "FFTM", 0L);
        // running becomes true only on this path, after every component exists.
        running = true;
        return true;
    }
    /**
     * リソースを解放します。
     *
     * スケジューラ、各チャンネル、I/Oエグゼキュータを停止し、
     * サービスの接続を閉じます。
     */
    public final synchronized void stop() {
        // running is cleared first, and statusFlags drops to 0, removing every bit including
        // 0x8000.
        running = false;
        statusFlags = 0;
        if (scheduler != null) {
            ExecutorUtils.shutdown(scheduler);
        }
        scheduler = null;

        if (usbPollChannel != null) {
            usbPollChannel.purge();
        }
        usbPollChannel = null;

        if (relayChannel != null) {
            relayChannel.purge();
        }
        relayChannel = null;

        if (sendControllerChannel != null) {
            sendControllerChannel.purge();
        }
        sendControllerChannel = null;

        if (commandChannel != null) {
            commandChannel.purge();
        }
        commandChannel = null;

        if (ioExecutor != null) {
            ExecutorUtils.shutdown(ioExecutor);
        }
        ioExecutor = null;
        peerTable = null;
        keyCache = null;
        // A UsbComService is stopped; a UdpTransport has its read executor shut down and its
        // socket closed, which ends its ReceiveLoop.
        BaseService sv = service;
        if (sv instanceof UsbComService) {
            ((UsbComService) sv).stop();
        }
        if (sv instanceof UdpTransport) {
            ((UdpTransport) sv).closeSockets();
        }
    }

    public static final Object sendLock = new Object();

    /**
     * sendPacket fills this when a hole-punching send has bit 0x40 of byte 14 set, and start
     * empties it.
     */
    public static CallsignCache recentHosts = new CallsignCache(10);

    /**
     * Returns false unless MyApplication.component reports isConnected and the service is a
     * UdpTransport. A null port defaults to 40000.
     */
    public final boolean sendPacket(byte[] buf, InetAddress address, String thisCall, Integer port, Boolean dupCommand) {
        // A null buffer or address throws NullPointerException before the try block, so it reaches
        // the caller instead of turning into false.
        if (buf == null) {
            throw null;
        }
        if (address == null) {
            throw null;
        }

        boolean success = false;
        try {
            boolean linked = false;
            GatewayBase gw = MyApplication.component;
            if (gw != null) {
                if (gw.isConnected()) {
                    linked = true;
                }
            }
            // The outer catch below takes this IllegalStateException, so an unconnected component
            // yields false rather than an exception.
            boolean error = !linked;
            if (error) {
                String message = "サービスが生成されていません";
                throw new IllegalStateException(message);
            }
            String thisMessage;
            if (port == null) {
                port = 40000;
            }
            try {
                // This applies only when a call sign is given and dupCommand is true. buf must
                // then hold at least 15 bytes; a shorter one throws an index error that bypasses
                // the inner catch, reaches the outer one, and makes the method return false.
                if (thisCall != null && dupCommand != null && dupCommand) {
                    thisMessage = "ホールパンチングフラグが有効 : 送信 : "
                            + thisCall + ":" + address + " / " + port;
                    if ((buf[14] & 64) != 0) {
                        String afterAddress = address.toString();
                        thisMessage = ("ホールパンチングフラグが有効 : 終話送信のためリストを更新 : "
                                + thisCall + ":" + afterAddress + " / " + port);
                        // Records the peer's call sign, address text and port; for example, byte
                        // 14 = 0x45 has bit 0x40 set and is stored, while 0x05 is not.
                        recentHosts.store(thisCall, afterAddress, port);
                    }
                }
            } catch (NullPointerException e) {
                if (e.getMessage() != null) {
                    e.getMessage();
                }
            }
            synchronized (sendLock) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);
                BaseService sv = INSTANCE.service;
                if (sv instanceof UdpTransport) {
                    String addr = packet.getAddress().toString();
                    int udpport = packet.getPort();
                    byte ch = buf[5];
                    String msg = "アプリ→ネット - GWへのUDP送信 : 設定アドレス = " + addr + ", 設定ポート = " + udpport + ", ホールパンチングフラグ = " + ((byte) (ch & 1) == 1);
                    // success stays false when the service is not a UdpTransport, so nothing is
                    // sent.
                    success = ((UdpTransport) sv).sendPacket(packet);
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                e.getMessage();
            }
        }
        return success;
    }

    public final void setCallSign(byte[] buffer, int length) {
        if (buffer == null) {
            throw null;
        }
        // length must be at most 7. Byte 6 is then forced to 0, so a 7-byte copy keeps only its
        // first six bytes: copying ABCDEFG leaves ABCDEF plus a zero.
        System.arraycopy(buffer, 0, callSign, 0, length);
        callSign[6] = (byte) 0;
    }

    public final void clearStatusFlag(int flag) {
        // Example: flags 0x0061 with flag 64 (0x0040) become 0x0021.
        statusFlags = statusFlags & ~flag;
    }

    public final void setEnabled(boolean enabledValue) {
        enabled = enabledValue;
    }

    public final void setStatusFlag(int flag) {
        int old = statusFlags;
        statusFlags = old | flag;
    }

    public final SendController getSendController() {
        SendController sendController = null;
        if (sendControllerChannel != null) {
            sendController = sendControllerChannel.restart();
        }
        return sendController;
    }

    public final RelayTask getRelayTask() {
        RelayTask relayTask = null;
        if (relayChannel != null) {
            relayTask = relayChannel.restart();
        }
        return relayTask;
    }

    public final CommandSender getCommandSender() {
        CommandSender commandSender = null;
        if (commandChannel != null) {
            commandSender = commandChannel.restart();
        }
        return commandSender;
    }

    public final PeerTable getPeerTable() {
        return peerTable;
    }

    public static ExecutorService ioExecutor;
    public static PeerTable peerTable;
    public static KeyCache keyCache;
    public static ManagedWorker<UsbPollTask> usbPollChannel;

    public final KeyCache getKeyCache() {
        return keyCache;
    }

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.US);

    public final String getTimestamp() {
        return timeFormat.format(new Date());
    }

    public static boolean running;

    /**
     * データをサービスへ書き込むタスク
     */
    public static final class SendTask implements Runnable {
        public final byte[] data;

        public SendTask(byte[] data) {
            if (data == null) {
                throw null;
            }
            this.data = data;
        }

        @Override
        public void run() {
            // Goes through writeIfReady, so data is dropped with NOT_CONNECT when the service is not
            // ready.
            INSTANCE.writeIfReady(data, 0, data.length);
        }
    }
}
