/*
 * Stand-in for the FTDI D2XX-style library (see UsbHostManager.java): one open device. Settings
 * go as FTDI vendor control requests on connection, writes as UsbRequests on writeRequest, reads
 * through readQueue.
 */
package usbhost;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

/**
 * Opens one device over the Android USB host API: the constructor takes interface 0's last IN and
 * last OUT endpoints, claims the interface, reads bcdDevice from the raw descriptor and starts the
 * reader, and isOpen stays false if any step fails. close releases started so that a reader still
 * waiting on it can exit.
 */
public class UsbHostDevice {
    public UsbDeviceConnection connection;
    public UsbRequest writeRequest;
    public final ReadThread reader = new ReadThread(this);
    public final ReadQueue readQueue = new ReadQueue();
    public final UsbHostManager.DeviceInfo info = new UsbHostManager.DeviceInfo();
    /** wIndex of the requests: the port's interface. */
    public int interfaceIndex;
    UsbEndpoint inEndpoint;
    private UsbInterface usbInterface;
    private volatile boolean open;

    UsbHostDevice(UsbManager manager, UsbDevice device) {
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            return;
        }
        usbInterface = device.getInterface(0);
        UsbEndpoint outEndpoint = null;
        for (int index = 0; index < usbInterface.getEndpointCount(); index++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(index);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            } else {
                outEndpoint = endpoint;
            }
        }
        if (inEndpoint == null || outEndpoint == null || !connection.claimInterface(usbInterface, true)) {
            connection.close();
            return;
        }
        byte[] descriptor = connection.getRawDescriptors();
        if (descriptor != null && descriptor.length > 16) {
            info.bcdDevice = (descriptor[13] & 0xFF) << 8 | (descriptor[12] & 0xFF);
            info.serialNumberIndex = descriptor[16] & 0xFF;
        }
        info.location = device.getDeviceId() * 16;
        writeRequest = new UsbRequest();
        writeRequest.initialize(connection, outEndpoint);
        this.connection = connection;
        open = true;
        reader.start();
    }

    public boolean isOpen() {
        return open;
    }

    /** Bit mode: mask and mode in the value (request 11). */
    public boolean setBitMode(byte mask, byte mode) {
        return isOpen() && connection.controlTransfer(0x40, 11, (mode & 0xFF) << 8 | (mask & 0xFF), interfaceIndex, null, 0, 0) == 0;
    }

    /** Latency timer in ms (request 9). */
    public boolean setLatencyTimer(byte latency) {
        return isOpen() && connection.controlTransfer(0x40, 9, latency & 0xFF, interfaceIndex, null, 0, 0) == 0;
    }

    public boolean isFt2232h() {
        return (info.bcdDevice & 0xFF00) == 0x0700;
    }

    public boolean isFt4232h() {
        return (info.bcdDevice & 0xFF00) == 0x0800;
    }

    public boolean isFt232h() {
        return (info.bcdDevice & 0xFF00) == 0x0900;
    }

    public void close() {
        if (!open) {
            return;
        }
        open = false;
        reader.paused = true;
        reader.started.release();
        writeRequest.close();
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
