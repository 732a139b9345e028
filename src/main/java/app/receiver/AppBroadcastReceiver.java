/*
 * Routes app and USB broadcasts by action to the activity: status text, error dialogs, service
 * stop, USB permission and attach handling, activity-time stamps and the shared progress dialog.
 * UI changes are handed to the task classes through runOnUiThread or a Handler rather than made
 * here. Every exception raised while handling, including the explicit null-context check, is
 * caught and ignored, so a failing broadcast simply has no effect.
 */
package app.receiver;

import app.util.ExecutorUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;

import app.gateway.link.GatewayLink;
import app.notification.DialogHolder;
import app.ui.CodedErrorDialog;
import app.ui.ResourceErrorDialog;
import app.ui.TextErrorDialog;
import app.ui.task.DismissProgressTask;
import app.ui.task.SetStatusResTask;
import app.ui.task.SetStatusTextTask;
import app.ui.task.ShowProgressTask;
import app.serial.FtdiLink;
import app.usb.FtdiSerialDriver;
import app.usb.UsbDeviceFinderKt;
import app.usb.UsbSearchState;
import app.usb.UsbSerialPort;

import jp.co.brisarix.rs_ms3a.app.MyApplication;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;

public class AppBroadcastReceiver extends BroadcastReceiver {

    /**
     * May be null; each branch that uses it checks it first.
     */
    public final MainActivity activity;

    public AppBroadcastReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            // Handling ends here for any action that ExecutorUtils.isEmpty reports as blank.
            if (ExecutorUtils.isEmpty(action))
                return;

            switch (action) {
                case "jp.co.brisarix.rs_ms3a.broadcast.main.view.log":
                    if (activity != null && extras != null) {
                        // 0xFFFF marks a missing extra. A resource id takes precedence over
                        // MSG_STR, so when both are set only the resource text is shown.
                        int resId = extras.getInt("MSG_INT1", 0xFFFF);
                        String mes = extras.getString("MSG_STR", null);

                        if (resId != 0xFFFF) {
                            activity.runOnUiThread(new SetStatusResTask(activity, resId));
                        } else if (!ExecutorUtils.isEmpty(mes)) {
                            activity.runOnUiThread(new SetStatusTextTask(activity, mes));
                        }
                    }
                    break;

                case "jp.co.brisarix.rs_ms3a.broadcast.main.view.error.message":
                    if (activity != null && extras != null) {
                        int resId = extras.getInt("MSG_INT1", 0xFFFF);
                        int code = extras.getInt("MSG_INT2", 0xFFFF);
                        String mes = extras.getString("MSG_STR", null);

                        // A Handler built without a Looper posts to the thread running onReceive.
                        // Precedence is resource id with code, then resource id alone, then text;
                        // a code without a resource id is ignored.
                        Handler h = new Handler();
                        if (resId != 0xFFFF && code != 0xFFFF) {
                            h.post(new CodedErrorDialog(activity, resId, code));
                        } else if (resId != 0xFFFF) {
                            h.post(new ResourceErrorDialog(activity, resId));
                        } else if (!ExecutorUtils.isEmpty(mes)) {
                            h.post(new TextErrorDialog(activity, mes));
                        }
                    }
                    break;

                case "jp.co.brisarix.rs_ms3a.broadcast.main.update.active.time": {
                    // Re-sent under the gateway action, which the gateway.update.active.time case
                    // below handles whenever this receiver is registered for it.
                    Intent i = new Intent("jp.co.brisarix.rs_ms3a.broadcast.gateway.update.active.time");
                    MyApplication.getInstance().sendBroadcast(i);
                }
                break;

                case "jp.co.brisarix.rs_ms3a.broadcast.main.display.update":
                        if (activity != null && MyApplication.component != null) {
                            // Copies the component's running state into the activity's display.
                            boolean b = MyApplication.component.isServiceRunning();
                            activity.setRunningState(b);
                        }
                    break;
                case "jp.co.brisarix.MY_USB_PERMISSION":
                case "com.ftdi.j2xx":
                if (activity != null) {
                    synchronized (activity) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null) {
                            // Connects only when the grant extra is true; a denied or absent
                            // result leaves the device unconnected.
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                activity.connectUsb(device, "");
                            } else {
                                String msg = "permission denied for device " + device;
                            }
                        }
                    }
                }
                break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    if (activity != null) {
                        if (context == null)
                            throw new NullPointerException("context");

                        UsbManager usbMan = null;
                        // The manager is looked up only on devices with USB host support;
                        // otherwise the attach event is ignored.
                        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                            Object usbService = context.getSystemService(Context.USB_SERVICE);
                            usbMan = (usbService instanceof UsbManager ? (UsbManager) usbService : null);
                        }
                        if (usbMan != null) {
                            UsbSerialPort serialPort = UsbDeviceFinderKt.createDriver(context);

                            // The FTDI driver gets its own FtdiLink, tied to the same permission
                            // action string that the permission case above handles.
                            FtdiSerialDriver ftdiSerialDriver = new FtdiSerialDriver();
                            ftdiSerialDriver.context = context;
                            UsbManager msmanager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                            ftdiSerialDriver.port = new FtdiLink(msmanager, ftdiSerialDriver.context, "jp.co.brisarix.MY_USB_PERMISSION", false);

                            UsbSearchState uss = new UsbSearchState();
                            UsbManager us = null;
                            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                                Object usbService = context.getSystemService(Context.USB_SERVICE);
                                us = (usbService instanceof UsbManager ? (UsbManager) usbService : null);
                            }
                            uss.usbManager = us;

                            // The search state is only passed on when a USB manager is available
                            if (us == null)
                                uss = null;
                            UsbDevice usbDevice = UsbDeviceFinderKt.findDevice(usbMan, serialPort, ftdiSerialDriver, uss);
                            // All three checks must pass before connecting: a device was found, it
                            // matches the driver and search state, and permission is already
                            // granted.
                            if (usbDevice != null && UsbDeviceFinderKt.matchesDevice(usbDevice, serialPort, ftdiSerialDriver, uss) && usbMan.hasPermission(usbDevice)) {
                                activity.connectUsb(usbDevice, "");
                            }
                        }
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    if (activity != null) {
                        // Stops the service on every detach, without checking which device was
                        // removed.
                        activity.stopService();
                    }
                    break;

                case "jp.co.brisarix.rs_ms3a.broadcast.gateway.stop.service":
                    if (MyApplication.component != null && activity != null) {
                        // Unlike the detach case, this acts only while a component exists.
                        activity.stopService();
                    }
                    break;

                case "jp.co.brisarix.rs_ms3a.broadcast.gateway.update.active.time":
                    if (MyApplication.component instanceof GatewayLink) {
                        // The time goes into a static field, so it is shared by every GatewayLink
                        // instance.
                        GatewayLink.lastActiveTime = System.currentTimeMillis();
                    }
                    break;

                case "jp.co.brisarix.rs_ms3a.broadcast.progress.bar.show":
                    if (activity != null) {
                        // The first show binds the static DialogHolder.current, creating it if
                        // needed, to the activity. Later shows reuse that binding until the close
                        // task clears it.
                        if (activity.pendingGateway == null) {
                            if (DialogHolder.current == null)
                                DialogHolder.current = new DialogHolder();
                            activity.pendingGateway = DialogHolder.current;
                        }
                        DialogHolder t = activity.pendingGateway;
                        if (t != null) {
                            // Posts nothing while a dialog is already on screen, so repeated show
                            // broadcasts do not stack dialogs.
                            boolean visibility = t.dialog != null && t.dialog.isShowing();
                            if (!visibility) {
                                activity.runOnUiThread(new ShowProgressTask(t, activity));
                            }
                        }
                    }
                    break;

                case "jp.co.brisarix.rs_ms3a.broadcast.progress.bar.close":
                    if (activity != null) {
                        // The dismissal and the clearing of pendingGateway both happen on the UI
                        // thread.
                        activity.runOnUiThread(new DismissProgressTask(activity));
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }
}
