/*
 * Stand-in for the PL2303 USB-serial library that app.usb.FtdiSerialDriver drives, which can't be
 * had. Written from the driver's calls; it does the work over the Android USB host API: the vendor
 * registers and line settings as control transfers, the data as bulk transfers on interface 0.
 */
package app.serial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives a PL2303-family adapter over the Android USB host API. A granted permission broadcast to
 * usbReceiver stores the device in the static currentDevice and runs connectRunnable on a new
 * thread. That thread claims interface 0, picks its bulk in and out endpoints, and sets connected
 * only when both exist. setup, vendorRead and vendorWrite then go out as control transfers on that
 * connection. read takes bytes straight from the bulk-in endpoint when readThread is null;
 * otherwise it drains the 4096-byte received buffer, which ReadThread fills under the same lock
 * and drops what doesn't fit.
 */
public class FtdiLink {
    public enum Baud {
        B4800(4800), B9600(9600), B19200(19200), B38400(38400);

        public final int rate;

        Baud(int rate) {
            this.rate = rate;
        }
    }

    public enum DataBits { D8 }

    public enum StopBits { S1 }

    public enum Parity { NONE }

    public enum FlowControl { OFF, RTSCTS, DTRDSR, XONXOFF }

    /** The device that the permission answer or the driver picked; the connect thread opens it. */
    public static UsbDevice currentDevice;

    public UsbManager usbManager;
    public final Context context;
    public final String permissionAction;
    public final boolean useReader;
    public final List<String> deviceIds = new ArrayList<>(Arrays.asList("067B:2303", "067B:2503", "067B:2551", "067B:AAA5", "0557:2008", "05AD:0FBA"));
    public final int deviceIdCount = deviceIds.size();
    public boolean isPl2551;
    public volatile boolean connected;
    public UsbDevice device;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public UsbEndpoint readEndpoint;
    public UsbEndpoint writeEndpoint;
    public boolean vendorMatched;
    public boolean extraInitDone;
    public int chipType;
    public ReadThread readThread;
    public boolean readerStarted;
    public int readTimeout = 100;
    public int writeTimeout = 100;
    public int lastValue;
    private final byte[] received = new byte[4096];
    private int receivedCount;

    public FtdiLink(UsbManager usbManager, Context context, String permissionAction, boolean useReader) {
        this.usbManager = usbManager;
        this.context = context;
        this.permissionAction = permissionAction;
        this.useReader = useReader;
    }

    /** Opens currentDevice: interface 0 claimed, its bulk endpoints found. */
    public final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            UsbDevice target = currentDevice;
            UsbDeviceConnection opened = target != null ? usbManager.openDevice(target) : null;
            if (opened == null) {
                return;
            }
            UsbInterface intf = target.getInterface(0);
            if (!opened.claimInterface(intf, true)) {
                opened.close();
                return;
            }
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint endpoint = intf.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            device = target;
            usbInterface = intf;
            connection = opened;
            connected = readEndpoint != null && writeEndpoint != null;
        }
    };

    /** The permission answer connects the granted device; a detach closes the link. */
    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            UsbDevice subject = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (permissionAction.equals(intent.getAction())) {
                if (subject != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    currentDevice = subject;
                    new Thread(connectRunnable).start();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())
                    && subject != null && subject.equals(device)) {
                close();
            }
        }
    };

    public boolean isOpen() {
        return connected && connection != null;
    }

    /** Reads vendor register value: {status, byte}; a negative status is a failed transfer. */
    public int[] vendorRead(int value) {
        byte[] buffer = new byte[1];
        int status = connection.controlTransfer(0xC0, 0x01, value, 0, buffer, 1, 100);
        return new int[] {status, buffer[0] & 0xFF};
    }

    public int vendorWrite(int value, int index) {
        return connection.controlTransfer(0x40, 0x01, value, index, null, 0, 100);
    }

    public void logValue(int value) {
        lastValue = value;
    }

    /** Line coding (rate, stop bits, parity, data bits), then the flow control register. */
    public int setup(Baud baud, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) throws IOException {
        if (!isOpen()) {
            throw new IOException("not connected");
        }
        byte[] coding = {(byte) baud.rate, (byte) (baud.rate >> 8), (byte) (baud.rate >> 16), (byte) (baud.rate >> 24), 0, 0, 8};
        int status = connection.controlTransfer(0x21, 0x20, 0, 0, coding, coding.length, 100);
        if (status < 0) {
            return status;
        }
        return vendorWrite(0, flowControl == FlowControl.RTSCTS ? 0x61 : 0);
    }

    /** Bytes received so far, at most buffer.length; 0 when none came within readTimeout. */
    public int read(byte[] buffer) {
        if (readThread == null) {
            int count = connection.bulkTransfer(readEndpoint, buffer, buffer.length, readTimeout);
            return Math.max(count, 0);
        }
        synchronized (received) {
            int count = Math.min(receivedCount, buffer.length);
            System.arraycopy(received, 0, buffer, 0, count);
            System.arraycopy(received, count, received, 0, receivedCount - count);
            receivedCount -= count;
            return count;
        }
    }

    public void close() {
        connected = false;
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException notRegistered) {
        }
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        device = null;
    }

    /** Moves received bytes into the link's buffer while the link is open. */
    public class ReadThread extends Thread {
        @Override
        public void run() {
            byte[] chunk = new byte[64];
            while (isOpen()) {
                int count = connection.bulkTransfer(readEndpoint, chunk, chunk.length, readTimeout);
                synchronized (received) {
                    count = Math.min(count, received.length - receivedCount);
                    if (count > 0) {
                        System.arraycopy(chunk, 0, received, receivedCount, count);
                        receivedCount += count;
                    }
                }
            }
        }
    }
}
