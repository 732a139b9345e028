/*
 * Runs every 100 ms on GatewayLink's scheduler and clears status bit 0x0040 after more than 500 ms
 * and bit 0x0020 after more than 300 ms.
 */
package app.gateway.link;

/**
 * 状態フラグを定期的に落とすタスク
 */
public final class PollTask implements Runnable {
    public static final PollTask INSTANCE = new PollTask();

    @Override
    public final void run() {
        long now = System.currentTimeMillis();

        // 500ミリ秒ごとにフラグを落とす
        long last5Sec = GatewayLink.lastCheckTime;
        // The comparison is strict: with lastCheckTime at 1000, a run at 1500 keeps the flag and
        // one at 1600 clears it.
        if (now - last5Sec > 500) {
            GatewayLink.INSTANCE.clearStatusFlag(64);
            GatewayLink.lastCheckTime = now;
        }

        // 300ミリ秒ごとにフラグを落とす
        long last3Sec = GatewayLink.lastPingTime;
        if (now - last3Sec > 300) {
            GatewayLink.INSTANCE.clearStatusFlag(32);
            GatewayLink.lastPingTime = now;
        }
    }
}
