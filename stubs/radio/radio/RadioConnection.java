/*
 * Part of the radio stand-in (see Radio.java): the connection to the radio that
 * UsbManager.openDevice hands the app, serving its transfers from the radio.
 */
package radio;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows UsbDeviceConnection for Robolectric and routes claims, transfers and descriptor reads to
 * the Radio found by the connection's device name; with no such radio, or after close, transfers
 * give -1.
 */
@Implements(UsbDeviceConnection.class)
public class RadioConnection {
    @RealObject
    private UsbDeviceConnection real;
    private boolean closed;

    Radio radio() {
        return Radio.of((UsbDevice) ReflectionHelpers.getField(real, "mDevice"));
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        Radio radio = radio();
        if (radio == null) {
            return false;
        }
        radio.opened();
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
        closed = true;
        Radio radio = radio();
        if (radio != null) {
            radio.closed();
        }
    }

    @Implementation
    protected String getSerial() {
        Radio radio = radio();
        return closed || radio == null ? null : radio.device.getSerialNumber();
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        Radio radio = radio();
        return radio == null ? null : radio.rawDescriptors();
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        Radio radio = radio();
        return closed || radio == null ? -1 : radio.control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Radio radio = radio();
        if (closed || radio == null || !radio.isOpen()) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            // A timeout of 0 waits 1000 ms here, where Android's UsbDeviceConnection waits without
            // limit.
            return radio.read(buffer, offset, length, timeout > 0 ? timeout : 1000);
        }
        radio.write(buffer, offset, length);
        return length;
    }
}
