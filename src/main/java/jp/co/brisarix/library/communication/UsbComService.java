/*
 * Serial link over USB, run as an Android service. LocalBinder.getService looks up the system
 * UsbManager and builds the candidate drivers, so it must run before connect can match any device.
 * connect and openDevice pick a driver by vendor and product id, open it at 38400 baud and start a
 * ReadLoop worker that passes received bytes to deliver. write sends slices through the same
 * driver under the service monitor. stop and closeAll stop the reader and close and null every
 * driver, and the read loop calls stop itself when the port fails.
 */
package jp.co.brisarix.library.communication;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.gateway.link.BaseService;
import app.gateway.link.BaudRate;
import app.gateway.link.LinkDelegate;
import app.gateway.link.UdpTransport;
import app.usb.DriverResult;
import app.usb.FtdiSerialDriver;
import app.usb.SerialPort;
import app.usb.UsbDeviceFinderKt;
import app.usb.UsbId;
import app.usb.UsbSearchState;
import app.usb.UsbSerialPort;
import app.thread.ManagedWorker;
import app.util.ExecutorUtils;
import app.ui.CallerLocation;
import kotlin.jvm.internal.Intrinsics;
import app.serial.FtdiLink;

import java.util.Arrays;

import jp.co.brisarix.rs_ms3a.app.MyApplication;

/**
 * Serial link over USB. The driver field aliases whichever of serialDriver, ftdiDriver or
 * hostDriver matched the device.
 */
public final class UsbComService extends UdpTransport {
    /**
     * The open port used by write, isOpen and the read loop; null means not connected.
     */
    public SerialPort driver;
    public FtdiSerialDriver ftdiDriver;
    public ManagedWorker<ReadLoop> readThread;
    /**
     * Loop flag polled by ReadLoop.run on the worker thread; openDevice sets it before submitting
     * the worker and stopReading clears it.
     */
    public boolean reading;
    public UsbSearchState hostDriver;
    public UsbSerialPort serialDriver;
    public UsbManager usbManager;

    public UsbComService() {
    }

    /**
     * Always opens at BaudRate.b38400; a null device returns FAILURE, and any exception is
     * swallowed, leaving the last assigned result, FAILURE if openDevice threw.
     */
    public final synchronized DriverResult connect(UsbDevice device) {
        DriverResult usbResult = DriverResult.FAILURE;
        try {
            if (MyApplication.getInstance() == null) {
                throw null;
            }
            BaudRate baudRate = BaudRate.b38400;
            int rate = baudRate.rate;
            if (device != null) {
                usbResult = openDevice(device, baudRate);
                String s = "connect() - openUsb = " + usbResult;
            }
        } catch (Exception e) {
        }
        return usbResult;
    }

    /**
     * Stops the reader before closing ports so the loop stops reading them; the finally block
     * nulls every field even when a close throws, so the next connect starts from an empty state.
     */
    public final void closeAll() {
        try {
            if (this.readThread != null) {
                ManagedWorker<ReadLoop> managedWorker = this.readThread;
                if (managedWorker != null) {
                    // stopReading clears reading and fires onDisconnected at most once per
                    // session.
                    managedWorker.worker.stopReading();
                }
                ManagedWorker<ReadLoop> worker = this.readThread;
                if (worker != null) {
                    worker.stop(100L);
                }
            }
            this.readThread = null;
            if (this.driver != null) {
                this.driver.close();
            }
            this.driver = null;
            if (this.serialDriver != null) {
                this.serialDriver.close();
            }
            this.serialDriver = null;
            if (this.ftdiDriver != null) {
                // The FTDI driver is closed through its FtdiLink port rather than directly.
                this.ftdiDriver.port.close();
            }
            this.ftdiDriver = null;
            if (this.hostDriver != null) {
                this.hostDriver.close();
            }
            this.hostDriver = null;
        } catch (Exception e) {
        } finally {
            this.readThread = null;
            this.driver = null;
            this.serialDriver = null;
            this.ftdiDriver = null;
            this.hostDriver = null;
        }
    }

    /**
     * Returns whether the port was open just before closing: true on a live link, false on a
     * second call because closeAll has already nulled driver.
     */
    public final synchronized boolean stop() {
        CallerLocation.getCallerLocation();
        boolean connectedBeforeClose = false;
        try {
            SerialPort port = this.driver;
            if (port != null && port.isOpen()) {
                connectedBeforeClose = true;
            }
            closeAll();
        } catch (Exception e) {
        }
        return connectedBeforeClose;
    }

    @Override
    public boolean setDelegate(LinkDelegate linkDelegate) {
        // checkParameterIsNotNull throws on null, so the following throw is never reached and a
        // null delegate is never stored.
        if (linkDelegate == null) {
            Intrinsics.checkParameterIsNotNull(linkDelegate, "delegate");
            throw null;
        }
        super.setDelegate(linkDelegate);
        return true;
    }

    /**
     * Drivers are tried in a fixed order, and the first match wins. ALT_PRODUCT_IDS and
     * PRODUCT_IDS pick serialDriver; FtdiSerialDriver ids pick ftdiDriver. Otherwise
     * hostDriver is used if it supports the device. If nothing matches, FAILURE_OPEN_ALL_DEVICES
     * is returned.
     */
    public final DriverResult openDevice(UsbDevice device, BaudRate baudRate) {
        SerialPort port;
        DriverResult result = DriverResult.FAILURE;
        boolean isSupported;
        if (device == null) {
            return DriverResult.FAILURE;
        }
        device.getDeviceName();
        int rate = baudRate.rate;
        // choose the driver whose id list contains the device's vendor and product id
        UsbId[] usbIds = UsbSerialPort.ALT_PRODUCT_IDS;
        // Each of the three scans compares vendor and product id against one list in order; for
        // example a device absent from ALT_PRODUCT_IDS but present in PRODUCT_IDS still selects
        // serialDriver.
        if (usbIds == null || device == null) {
            isSupported = false;
        } else {
            int index = 0;
            int usbIdLength = usbIds.length;
            while (true) {
                if (index >= usbIdLength) {
                    isSupported = false;
                    break;
                }
                UsbId usbId = usbIds[index];
                if (!(device.getVendorId() == usbId.vendorId && device.getProductId() == usbId.productId)) {
                    index++;
                } else {
                    isSupported = true;
                    break;
                }
            }
        }
        // If the matching driver field is null, driver becomes null, open is skipped and FAILURE
        // is returned.
        if (isSupported) {
            port = serialDriver;
            this.driver = port;
        } else {
            UsbId[] usbIds2 = UsbSerialPort.PRODUCT_IDS;
            if (usbIds2 == null || device == null) {
                isSupported = false;
            } else {
                int index = 0;
                int usbIdLength = usbIds2.length;
                while (true) {
                    if (index >= usbIdLength) {
                        isSupported = false;
                        break;
                    }
                    UsbId usbId = usbIds2[index];
                    if (!(device.getVendorId() == usbId.vendorId && device.getProductId() == usbId.productId)) {
                        index++;
                    } else {
                        isSupported = true;
                        break;
                    }
                }
            }
            if (isSupported) {
                port = serialDriver;
                this.driver = port;
            } else {
                UsbId[] ids = FtdiSerialDriver.supportedIds;
                if (ids == null || device == null) {
                    isSupported = false;
                } else {
                    int index = 0;
                    int usbIdLength = ids.length;
                    while (true) {
                        if (index >= usbIdLength) {
                            isSupported = false;
                            break;
                        }
                        UsbId usbId = ids[index];
                        if (!(device.getVendorId() == usbId.vendorId && device.getProductId() == usbId.productId)) {
                            index++;
                        } else {
                            isSupported = true;
                            break;
                        }
                    }
                }
                if (isSupported) {
                    port = ftdiDriver;
                    this.driver = port;
                } else {
                    // hostDriver is consulted only after all fixed id lists fail, and decides
                    // support itself.
                    UsbSearchState search = hostDriver;
                    if (search == null || !search.isSupported(device)) {
                        result = DriverResult.FAILURE_OPEN_ALL_DEVICES;
                    } else {
                        port = hostDriver;
                        this.driver = port;
                    }
                }
            }
        }
        // Reads back the field so every branch converges on one open call; the third argument is
        // the flow-control value, here 0.
        port = driver;
        if (port != null) {
            result = port.open(device, baudRate, 0);
            Intrinsics.checkExpressionValueIsNotNull(result, "it.open(device, baudrate, flowControl)");
        }
        if (result == DriverResult.SUCCESS) {
            // Set before submitting so the loop's first check of reading passes.
            reading = true;
            ManagedWorker<ReadLoop> worker = new ManagedWorker<>(new ReadLoop(), "UsbReadThread", 0L);
            readThread = worker;
            // The executor must exist before submitIfIdle can hand the ReadLoop to it.
            worker.executor = ExecutorUtils.ensureExecutor(worker.executor, worker.prefix, worker.keepAliveMillis);
            worker.submitIfIdle(worker.worker);
            try {
                // The delegate's onError callback runs after a successful open; an exception it
                // throws is ignored, so SUCCESS is still returned.
                LinkDelegate delegate0 = delegate;
                if (delegate0 != null) {
                    delegate0.onError();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Holds the same monitor as connect and stop, so a write never interleaves with closing. A
     * partial write or any exception reports FAILURE.
     */
    @Override
    public Success write(byte[] buf, int offset, int length) {
        if (buf == null) {
            Intrinsics.checkParameterIsNotNull(buf, "buf");
            throw null;
        }
        synchronized (this) {
            Success success;
            // With no driver, written stays 0, so NOT_CONNECT survives only when length is 0; any
            // other length ends as FAILURE.
            int written = 0;
            try {
                success = Success.NOT_CONNECT;
                if (driver != null) {
                    SerialPort port = driver;
                    if (port != null) {
                        // Copies buf from offset to offset+length; an offset outside the array or
                        // a negative length throws and ends as FAILURE.
                        written = port.write(Arrays.copyOfRange(buf, offset, offset + length));
                        success = Success.SUCCESS;
                    }
                }
                if (success != Success.SUCCESS) {
                    success = Success.NOT_CONNECT;
                }
                // Example: length 10 with 8 bytes written gives FAILURE even though the port
                // accepted data.
                if (written != length) {
                    success = Success.FAILURE;
                }
            } catch (Exception e) {
                success = Success.FAILURE;
            }
            return success;
        }
    }

    @Override
    public boolean isOpen() {
        // Not synchronized; the field is read once so the null check and isOpen use the same
        // reference.
        SerialPort port = driver;
        return port != null && port.isOpen();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The binder is created here, and the reader state is reset so no loop is considered
        // active.
        binder = new UsbComService.LocalBinder();
        readThread = null;
        reading = false;
    }

    @Override
    public void onDestroy() {
        // Stops the link before the base service is torn down.
        stop();
        super.onDestroy();
    }

    /**
     * Building the drivers happens on each getService call, replacing any earlier driver fields.
     */
    public final class LocalBinder extends Binder {
        @Override
        public BaseService getService() {
            UsbComService service = UsbComService.this;
            Context applicationContext = service.getApplicationContext();
            Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
            // Without the USB host feature, usbManager stays null and getService returns null.
            boolean hasUsbHost = applicationContext.getPackageManager()
                    .hasSystemFeature("android.hardware.usb.host");
            UsbManager manager;
            if (hasUsbHost) {
                Object systemService = applicationContext.getSystemService(Context.USB_SERVICE);
                manager = systemService instanceof UsbManager ? (UsbManager) systemService : null;
            } else {
                manager = null;
            }
            service.usbManager = manager;
            boolean hasError = true;
            if (service.usbManager != null) {
                // A null result from createDriver marks a missing driver and makes getService
                // return null.
                service.serialDriver = UsbDeviceFinderKt.createDriver(applicationContext);
                boolean missingDriver = service.serialDriver == null;
                FtdiSerialDriver ftdiDriver = new FtdiSerialDriver();
                ftdiDriver.context = applicationContext;
                UsbManager ftdiUsbManager = (UsbManager) applicationContext.getSystemService(Context.USB_SERVICE);
                // The FTDI link gets its own UsbManager lookup and a permission action string.
                ftdiDriver.port = new FtdiLink(ftdiUsbManager, ftdiDriver.context, "jp.co.brisarix.MY_USB_PERMISSION", false);
                service.ftdiDriver = ftdiDriver;
                if (service.ftdiDriver == null) {
                    missingDriver = true;
                }
                UsbSearchState search = new UsbSearchState();
                UsbManager hostManager;
                if (applicationContext.getPackageManager().hasSystemFeature("android.hardware.usb.host")) {
                    Object systemService = applicationContext.getSystemService(Context.USB_SERVICE);
                    hostManager = systemService instanceof UsbManager ? (UsbManager) systemService : null;
                } else {
                    hostManager = null;
                }
                search.usbManager = hostManager;
                service.hostDriver = hostManager != null ? search : null;
                if (service.hostDriver != null) {
                    // Only reached with a hostDriver present; the result then depends on
                    // serialDriver alone, since ftdiDriver was just assigned.
                    hasError = missingDriver;
                }
            }
            // Example: on a device without USB host support, usbManager is null, hasError stays
            // true and the caller gets null instead of the service.
            if (hasError) {
                return null;
            }
            return UsbComService.this;
        }
    }

    public final class ReadLoop implements Runnable {
        ReadLoop() {
        }

        @Override
        public void run() {
            // The 4096-byte buffer is reused on every pass; deliver gets count, so only the first
            // count bytes are valid.
            byte[] buf = new byte[4096];
            while (UsbComService.this.reading) {
                int count = -1;
                try {
                    SerialPort driver = UsbComService.this.driver;
                    // A null or closed driver or a read exception ends the loop; a read of 0 bytes
                    // simply loops again.
                    if (driver != null && driver.isOpen()) {
                        count = driver.read(buf);
                        if (count > 0) {
                            UsbComService.this.deliver(buf, count);
                        }
                        continue;
                    }
                } catch (Exception e) {
                }
                break;
            }
            // Teardown after the loop: for example an unplugged port makes read throw, the loop
            // breaks, stop calls closeAll, stopReading flips reading to false and onDisconnected
            // fires.
            UsbComService.this.stop();
        }

        /**
         * A second call finds reading already false and notifies no one; delegate exceptions are
         * ignored.
         */
        public final void stopReading() {
            try {
                if (UsbComService.this.reading) {
                    UsbComService.this.reading = false;
                    LinkDelegate delegate0 = UsbComService.this.delegate;
                    if (delegate0 != null) {
                        delegate0.onDisconnected();
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
