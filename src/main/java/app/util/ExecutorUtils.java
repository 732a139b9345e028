package app.util;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.thread.NamedThreadFactory;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

/**
 * Executors of the gateway's threads, and the bridge from those threads to the screen through the
 * broadcasts that AppBroadcastReceiver handles.
 */
public final class ExecutorUtils {
    private static final String ACTION = "jp.co.brisarix.rs_ms3a.broadcast.";

    private ExecutorUtils() {
    }

    /**
     * Returns exec while it still takes work, otherwise a new single-thread pool whose threads are
     * named after name. Idle threads end after keepAliveMillis; 0 keeps them.
     */
    public static ThreadPoolExecutor ensureExecutor(ThreadPoolExecutor exec, String name, long keepAliveMillis) {
        if (exec != null && !exec.isShutdown()) {
            return exec;
        }
        ThreadPoolExecutor created = new ThreadPoolExecutor(1, 1, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(name));
        created.allowCoreThreadTimeOut(keepAliveMillis > 0);
        return created;
    }

    /** Stops the executor and interrupts what it runs. */
    public static void shutdown(ExecutorService exec) {
        exec.shutdownNow();
    }

    private static void broadcast(Intent intent) {
        MyApplication.getInstance().sendBroadcast(intent);
    }

    public static void showProgress() {
        broadcast(new Intent(ACTION + "progress.bar.show"));
    }

    public static void hideProgress() {
        broadcast(new Intent(ACTION + "progress.bar.close"));
    }

    /** An alert with the text. */
    public static void showMessage(String message) {
        broadcast(new Intent(ACTION + "main.view.error.message").putExtra("MSG_STR", message));
    }

    /** An alert with the resource's text and the code, as "text(code)". */
    public static void showError(int resId, int code) {
        broadcast(new Intent(ACTION + "main.view.error.message").putExtra("MSG_INT1", resId).putExtra("MSG_INT2", code));
    }

    /** The text on the status line. */
    public static void log(String text) {
        broadcast(new Intent(ACTION + "main.view.log").putExtra("MSG_STR", text));
    }

    /** The start and stop buttons follow whether the service runs. */
    public static void resetState() {
        broadcast(new Intent(ACTION + "main.display.update"));
    }

    /** Ends the gateway service. */
    public static void shutdown() {
        broadcast(new Intent(ACTION + "gateway.stop.service"));
    }

    /** Writes out what the log stream holds. */
    public static void flush() {
        System.out.flush();
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static int unsignedByte(byte value) {
        return value & 0xFF;
    }

    public static byte[] toBytes(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    /** A callsign as the 8 bytes that packets carry: padded with spaces, longer ones cut. */
    public static byte[] toBytes(String callsign) {
        byte[] bytes = {32, 32, 32, 32, 32, 32, 32, 32};
        byte[] text = callsign.getBytes();
        System.arraycopy(text, 0, bytes, 0, Math.min(8, text.length));
        return bytes;
    }

    public static void clear(java.util.Collection<?> items) {
        synchronized (items) {
            items.clear();
        }
    }

    /**
     * A gateway callsign is 8 characters of A-Z, 0-9 and space, with a space 7th and a letter
     * other than G and S 8th; some club and repeater forms are refused, and Japan's type (1) takes
     * only JA-JS, 7J-7N and 8J-8N prefixes.
     */
    public static boolean isValidCallSign(String callsign, int gwType) {
        if (callsign.length() != 8) {
            return false;
        }
        final byte[] b = callsign.getBytes();
        for (int i = 0; i < b.length; i++) {
            if (((b[i] < 0x41) || (b[i] > 0x5A)) && ((b[i] < 0x30) || (b[i] > 0x39)) && (b[i] != 0x20)) {
                return false;
            }
        }
        if ((b[7] < 0x41) || (b[7] > 0x5A) || b[6] != 0x20 || b[7] == 0x47 || b[7] == 0x53) {
            return false;
        }
        if ((b[0] == 0x4A) && (b[1] == 0x50) && (b[2] >= 0x30) && (b[2] <= 0x39) && (b[3] == 0x59) && (b[4] >= 0x41)
                && (b[4] <= 0x5A) && (b[5] >= 0x41) && (b[5] <= 0x5A)) {
            return false;
        }
        if ((b[0] == 0x4A) && (b[1] == 0x52) && (b[2] >= 0x30) && (b[2] <= 0x39) && ((b[3] == 0x56) || (b[3] == 0x57))
                && (b[4] >= 0x41) && (b[4] <= 0x5A) && (b[5] == 0x20)) {
            return false;
        }
        if ((b[0] == 0x4A) && (b[1] == 0x52) && (b[2] == 0x36) && (b[3] == 0x59) && (b[4] >= 0x41) && (b[4] <= 0x5A)
                && (b[5] == 0x20)) {
            return false;
        }
        if ((b[0] == 0x4A) && (b[1] == 0x51) && (b[2] == 0x36) && (b[3] == 0x59) && (b[4] >= 0x41) && (b[4] <= 0x5A)
                && (b[5] >= 0x41) && (b[5] <= 0x5A)) {
            return false;
        }
        if (gwType == 1) {
            return ((b[0] == 0x4A) && (b[1] >= 0x41) && (b[1] <= 0x53))
                    || ((b[0] == 0x37) && (b[1] >= 0x4A) && (b[1] <= 0x4E))
                    || ((b[0] == 0x38) && (b[1] >= 0x4A) && (b[1] <= 0x4E));
        }
        return true;
    }
}
