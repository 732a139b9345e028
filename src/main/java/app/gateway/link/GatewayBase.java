/*
 * Manages one Android service link, Bluetooth or USB, for a gateway. start() records the
 * connection type and delegate, starts the matching service and binds to it through a
 * ServiceConnectionHandler. When the binding arrives, the handler takes the service object from
 * the type-specific binder and stores it in the shared service field. It then installs the
 * delegate and reports the outcome with onEnabledChanged. connectUsb() works only after that bind,
 * once usbDevice is set. stop() unbinds, stops the service, waits up to five seconds for it to
 * leave the running list, then clears service and starting.
 */
package app.gateway.link;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.IBinder;

import java.util.List;

import app.ui.AppContextHolder;
import app.usb.DriverResult;
import app.util.RHexFileLogger;
import jp.co.brisarix.library.communication.UsbComService;
import jp.co.brisarix.rs_ms3a.R;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

/**
 * starting is true from start() until a binding callback runs or stop() ends; stop() also raises
 * it while it tears down.
 */
public abstract class GatewayBase extends ChannelBase {
    //region Constructor
    /**
     * Gatewayクラスを初期化します
     */
    public GatewayBase() {
    }
    //endregion

    //region Fields
    /**
     * サービスの開始処理中の場合はtrueです
     */
    public boolean starting = false;
    /**
     * スタートしたコネクションタイプです
     */
    public ConnectionType connectionType;
    /**
     * バインドするバインドサービスです
     */
    public BaseService service = null;
    /**
     * バインドのハンドラです
     */
    public ServiceConnectionHandler connection = null;
    /**
     * 接続対象のUSBデバイスです
     */
    public UsbDevice usbDevice = null;
    /**
     * サービスの接続状態の変化を通知するコールバックです
     */
    public LinkDelegate callback;
    //endregion

    //region Method
    /**
     * 接続状態を取得します
     *
     * @return 接続済みの場合はtrue,未接続の場合はfalse
     */
    public boolean isConnected() {
        // Any exception while reading service.running counts as not connected.
        try {
            return service != null && service.running;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The bound service can write to its link.
     */
    public boolean isReady() {
        // Unlike isConnected, this asks the bound service itself; it is false whenever nothing is
        // bound.
        return service != null && service.isReady();
    }

    /**
     * 接続状態を取得します
     *
     * @return 切断済みの場合はtrue,接続済みの場合はfalse
     */
    public boolean isDisconnected() {
        return !isConnected();
    }

    /**
     * アプリケーションを取得します
     *
     * @return アプリケーション
     */
    public final Application getApplication() {
        return MyApplication.getInstance();
    }

    /**
     * USBサービスが起動済みかを判定します
     *
     * @return USBサービスが起動して場合はtrue,未起動或いは他の接続の場合はfalse
     */
    public final boolean isUsbService() {
        // All three checks must pass: the recorded type is USB, a service is bound, and that
        // service is a UsbComService.
        if (connectionType != ConnectionType.USB) {
            return false;
        }
        if (service == null) {
            return false;
        }
        if (service instanceof UsbComService == false) {
            return false;
        }
        return true;
    }

    /**
     * USBデバイスと接続します
     *
     * @return 結果
     */
    public Result connectUsb() {
        if (service != null && isUsbService() && usbDevice != null) {
            final DriverResult result = ((UsbComService) service).connect(usbDevice);
            if (result == DriverResult.SUCCESS) {
                return Result.Success;
            }
            // The logged value is 100 plus the driver result's code, so a code of 3 is logged as
            // 103.
            RHexFileLogger.error(R.string.USB_NOT_CONNECTED, 100 + result.code);
            return Result.Failure;
        }
        // ServiceIsNotRunning covers no bound USB service; the only case left is a null usbDevice,
        // which gives Failure.
        if (service == null || !isUsbService()) {
            return Result.ServiceIsNotRunning;
        }
        return Result.Failure;
    }

    /**
     * コネクションを開始します
     *
     * @param type     - コネクションタイプ
     * @param callback - 接続状態の変化を通知するデリゲート
     * @return 開始できた場合はtrue, 開始できなかった場合はfalse
     */
    public boolean start(final ConnectionType type, LinkDelegate callback) {
        Class<?> aClass;
        // A null or unknown type returns false before any field or service is touched.
        if (type == ConnectionType.BLUETOOTH) {
            aClass = BluetoothService.class;
        } else if (type == ConnectionType.USB) {
            aClass = UsbComService.class;
        } else {
            return false;
        }
        final Application instance = getApplication();
        // These fields are set before binding because onServiceConnected reads connectionType and
        // callback when the bind completes.
        this.callback = callback;
        this.connectionType = type;
        this.connection = new ServiceConnectionHandler();
        final Intent serviceIntent = new Intent(instance.getApplicationContext(), aClass);
        // From Android O a background app may not call startService, so startForegroundService is
        // used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            instance.startForegroundService(serviceIntent);
        } else {
            instance.startService(serviceIntent);
        }
        starting = true;
        // Flags of 0 omit BIND_AUTO_CREATE, so the bind depends on the service started just above.
        // The returned value only says the bind request was accepted; the real outcome arrives
        // later through onEnabledChanged.
        return instance.bindService(new Intent(instance.getApplicationContext(), aClass), connection, 0);
    }

    /**
     * コネクションを終了します
     */
    public void disconnect() {
        // The component name comes from the bound service's own package and class; nothing happens
        // when no service is bound.
        if (service != null) stop(new ComponentName(service.getPackageName(), service.getClass().getName()));
    }

    /**
     * コネクションを終了します
     */
    public final void stop(final ComponentName className) {
        try {
            if (connection != null) {
                starting = true;
                // Unbind failures are swallowed so the stop steps below still run, and connection
                // is cleared only when unbind returns.
                getApplication().unbindService(connection);
                connection = null;
            }
        } catch (Exception ignore) {
        }
        try {
            // The stop request is sent through the holder context, the application and the service
            // itself.
            if (isRunning(AppContextHolder.getAppContext(), className)) {
                AppContextHolder.getAppContext().stopService(new Intent().setComponent(className));
                final Application instance = getApplication();
                instance.stopService(new Intent().setComponent(className));
                if (service != null) service.stopService(new Intent(service.getApplicationContext(), service.getClass()));
                // The loop polls without sleeping and leaves as soon as the service is gone, or
                // after 5000 ms.
                final long started = System.currentTimeMillis();
                // 停止するまで最大5秒待機します
                while (isRunning(AppContextHolder.getAppContext(), className)) {
                    if (System.currentTimeMillis() - started > 5000) {
                        break;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // Reached even when an earlier step threw, so the gateway always ends with no service and
        // starting false.
        service = null;
        starting = false;
    }

    /**
     * バインド中のサービスが稼働しているかを判定します
     */
    public boolean isServiceRunning() {
        if (service != null) {
            Context instance = MyApplication.getInstance();
            Context applicationContext = instance.getApplicationContext();
            ComponentName componentName = new ComponentName(service.getPackageName(), service.getClass().getName());
            return isRunning(applicationContext, componentName);
        }
        return false;
    }

    /**
     * 対象のサービスクラスが稼働しているかを判定します
     */
    public final boolean isRunning(final Context context, final ComponentName className) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Integer.MAX_VALUE asks for every running-service entry.
            final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                runningServiceInfo.service.getClassName();
                className.getClassName();
                // Only class names are compared, so a service of the same class name in another
                // package also matches.
                if (className.getClassName().equals(runningServiceInfo.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
    //endregion

    //region enum
    /**
     * 接続状態を表します
     */
    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
        DIED,
        NULL
    }

    /**
     * 接続タイプを表します
     */
    public enum ConnectionType {
        BLUETOOTH,
        USB
    }
    //endregion

    public class ServiceConnectionHandler implements ServiceConnection {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder boundService) {
            // Cleared first because the bind has now answered, whatever happens next.
            starting = false;
            boolean result = true;
            try {
                // The binder is cast by the recorded connectionType; a binder of the other kind
                // throws ClassCastException, which the catch turns into stop() and a false result.
                if (connectionType == ConnectionType.BLUETOOTH) {
                    service = ((BluetoothService.BluetoothBinder) boundService).getService();
                } else if (connectionType == ConnectionType.USB) {
                    service = ((UsbComService.LocalBinder) boundService).getService();
                } else {
                    stop(className);
                    result = false;
                }
                if (service == null) {
                    stop(className);
                    result = false;
                }
            } catch (Exception ignore) {
                stop(className);
                result = false;
            }
            if (result) {
                try {
                    // result now follows setDelegate.
                    result = service.setDelegate(callback);
                    // channelOwner is set even when setDelegate returned false.
                    service.channelOwner = GatewayBase.this;
                } catch (Exception ignore) {
                    result = false;
                    // disconnect() stops the component named after the service that was just
                    // bound.
                    GatewayBase.this.disconnect();
                }
            }
            // The delegate gets false on every failure path, and true only when setDelegate
            // returned true.
            if (callback != null) callback.onEnabledChanged(result);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The link is torn down through stop(), and the delegate is then told through
            // onConnected.
            starting = false;
            GatewayBase.this.stop(name);
            if (GatewayBase.this.callback != null) {
                GatewayBase.this.callback.onConnected();
            }
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // Null binding and binding death only clear starting; the service field is left as it
            // is.
            starting = false;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            starting = false;
        }
    }

    public enum Result {
        Success,
        Failure,
        ServiceIsNotRunning
    }
}
