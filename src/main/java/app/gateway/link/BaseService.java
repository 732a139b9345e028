package app.gateway.link;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import app.net.relay.UsbPollTask;
import app.notification.NotificationHelper;
import app.thread.ByteListHandler;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

/**
 * The bound service of a link. It runs in the foreground with the service notification from
 * onCreate to onDestroy, hands its binder to GatewayBase and passes received bytes on to the
 * radio poll task.
 */
public abstract class BaseService extends Service {
    public boolean running;
    public LinkDelegate delegate;
    public Binder binder;
    public GatewayBase channelOwner;

    public enum Success {
        SUCCESS,
        NOT_CONNECT,
        FAILURE
    }

    public abstract static class Binder extends android.os.Binder {
        public abstract BaseService getService();
    }

    public abstract Success write(byte[] buf, int offset, int length);

    public boolean isOpen() {
        return false;
    }

    /** Running and its link open, so writes can go out. */
    public boolean isReady() {
        return running && isOpen();
    }

    public boolean setDelegate(LinkDelegate delegate) {
        this.delegate = delegate;
        return true;
    }

    /** The first count bytes of buf go to the rxBuffer of the running radio poll task. */
    public void deliver(byte[] buf, int count) {
        GatewayLink controller = MyApplication.getController();
        UsbPollTask pollTask = controller != null ? controller.getUsbPollTask() : null;
        if (pollTask == null) {
            return;
        }
        List<Byte> bytes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            bytes.add(buf[i]);
        }
        new ByteListHandler(pollTask.rxBuffer, buf, count).invoke(bytes);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        startForeground(NotificationHelper.NotificationType.ComService.id,
                NotificationHelper.createServiceNotification(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = false;
        stopForeground(true);
        NotificationHelper.cancelNotification(this);
        super.onDestroy();
    }
}
