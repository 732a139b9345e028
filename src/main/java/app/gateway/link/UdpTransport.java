/*
 * Base for the gateway's UDP service. open binds one DatagramSocket on port 40000 for both
 * receiving and sending and starts a ReceiveLoop on the read executor, which passes datagrams to
 * packetListener. sendPacket writes through the same socket under the instance lock. closeSockets
 * shuts the executor down and closes the socket; GatewayLink.stop and onDestroy call it.
 */
package app.gateway.link;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ThreadPoolExecutor;

import jp.co.brisarix.rs_ms3a.R;
import jp.co.brisarix.rs_ms3a.app.MyApplication;
import app.util.ExecutorUtils;

/**
 * GW(UDP)接続管理
 */
public abstract class UdpTransport extends BaseService {
    /**
     * After a successful open both fields hold the same socket; null means not open.
     */
    public DatagramSocket rxSocket;  // 受信用
    public DatagramSocket txSocket;  // 送信用
    public ThreadPoolExecutor readExecutor;
    /**
     * ReceiveLoop reads this field for each packet and skips the packet while it is null.
     */
    public PacketListener packetListener;

    /**
     * 接続イベントの通知先を設定する。
     * @param delegate 接続イベントの通知先
     * @return true 設定完了
     */
    @Override
    public boolean setDelegate(LinkDelegate delegate) {
        if (delegate == null) {
            throw null;
        }
        this.delegate = delegate;
        return true;
    }

    /**
     * UDPソケットをポート40000で開き、成功した場合は受信ループを起動します。
     * 失敗した場合は状態フラグを設定してエラーを通知します。
     */
    public final void open() {
        boolean doReceive;
        // When a socket is already open, neither a new socket nor a new receive loop is started.
        if (rxSocket != null) {
            doReceive = false;
        } else {
            int netError = 0;
            try {
                // A bind failure on the fixed port 40000 lands in the catch below.
                DatagramSocket socket = new DatagramSocket(40000);
                rxSocket = socket;
                socket.setReuseAddress(true);
                DatagramSocket s = rxSocket;
                if (s != null) {
                    // A 50 ms timeout makes receive return periodically with
                    // SocketTimeoutException, so ReceiveLoop can recheck shutdown.
                    s.setSoTimeout(50);
                }
                // Because sending uses the receive socket itself, closing either field closes
                // both.
                txSocket = rxSocket;
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    e.getMessage();
                }
                // netError is at most 1, so a failure is reported as code 101 under
                // NETWORK_START_FAILED, along with status bit 0x8000.
                netError += 1;
            }
            if (netError != 0) {
                GatewayLink controller = MyApplication.getController();
                if (controller != null) {
                    controller.setStatusFlag(32768);
                }
                ExecutorUtils.showError(R.string.NETWORK_START_FAILED, 100 + netError);
                ExecutorUtils.resetState();
                doReceive = false;
            } else {
                doReceive = true;
            }
        }
        if (doReceive) {
            try {
                startReadLoop();
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    e.getMessage();
                }
            }
        }
    }

    /**
     * 指定されたパケットを送信用ソケットからUDPで送信します。
     *
     * @param packet  送信対象のデータグラムパケット。
     * @return 送信が成功した場合はtrue、そうでなければfalse。
     */
    public final boolean sendPacket(DatagramPacket packet) {
        synchronized(this) {
            if (packet == null) {
                throw null;
            }
            boolean success = false;
            try {
                DatagramSocket socket = txSocket;
                // Before open or after closeSockets this returns false without throwing.
                if (socket == null) {

                } else {
                    socket.send(packet);
                    String message = "アプリ→ネット - UDP送信 : 設定アドレス = " + packet.getAddress()
                            + ", 設定ポート = " + packet.getPort() + ", バインド先 = " + socket.getLocalPort();
                    success = true;
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    e.getMessage();
                }
            }
            return success;
        }
    }


    /**
     * 受信用のエグゼキュータを確保し、受信ループをバックグラウンドで開始します。
     *
     * 未完了のタスクがある場合は何もしません。
     */
    public final void startReadLoop() {
        ThreadPoolExecutor readExec = ExecutorUtils.ensureExecutor(readExecutor, "CSTN-Read", 0L);
        readExecutor = readExec;
        if (readExec == null) {
            return;
        }
        // Task count minus completed count above 0 means a ReceiveLoop is still counted as running
        // or queued; for example, 1 submitted and 0 completed returns without a second loop.
        boolean pending = readExec.getTaskCount() - readExec.getCompletedTaskCount() > 0L;
        if (pending) {
            return;
        }
        readExec.submit(new ReceiveLoop(readExec, this));
    }

    /**
     * 受信用のエグゼキュータをシャットダウンし、管理されたUDPソケットをすべて閉じます。
     *
     * ソケットへの参照はnullにリセットされます。
     */
    public final void closeSockets() {
        // Shutting the executor down before closing the socket lets the ReceiveLoop that fails on
        // the closed socket take its shutdown exit instead of clearing fields a later open may
        // have refilled.
        ThreadPoolExecutor mp = readExecutor;
        if (mp != null) {
            ExecutorUtils.shutdown(mp);
        }
        if (rxSocket != null) {
            DatagramSocket socket = rxSocket;
            if (socket != null) {
                socket.close();
            }
            rxSocket = null;
        }
        if (txSocket != null) {
            DatagramSocket socket = txSocket;
            if (socket != null) {
                socket.close();
            }
            txSocket = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Clearing readExecutor makes the first startReadLoop after creation obtain its executor
        // through ensureExecutor.
        this.readExecutor = null;
    }

    @Override
    public void onDestroy() {
        closeSockets();
        super.onDestroy();
    }

}
