/*
 * Stand-in for the FTDI D2XX-style library (see b_2.java): one open device. Settings go as FTDI
 * vendor control requests on the connection h, writes as UsbRequests on g, reads through m.
 */
package b.b.a;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

public class c_2 {
    public UsbDeviceConnection h;
    public UsbRequest g;
    public final a_2 i = new a_2(this);
    public final p m = new p();
    public final b_2.e_2 l = new b_2.e_2();
    /** wIndex of the requests: the port's interface. */
    public int q;
    UsbEndpoint inEndpoint;
    private UsbInterface usbInterface;
    private volatile boolean open;

    c_2(UsbManager manager, UsbDevice device) {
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
            l.b = (descriptor[13] & 0xFF) << 8 | (descriptor[12] & 0xFF);
            l.d = descriptor[16] & 0xFF;
        }
        l.f = device.getDeviceId() * 16;
        g = new UsbRequest();
        g.initialize(connection, outEndpoint);
        h = connection;
        open = true;
        i.start();
    }

    public boolean h() {
        return open;
    }

    /** Bit mode: mask and mode in the value (request 11). */
    public boolean a(byte mask, byte mode) {
        return h() && h.controlTransfer(0x40, 11, (mode & 0xFF) << 8 | (mask & 0xFF), q, null, 0, 0) == 0;
    }

    /** Latency timer in ms (request 9). */
    public boolean a(byte latency) {
        return h() && h.controlTransfer(0x40, 9, latency & 0xFF, q, null, 0, 0) == 0;
    }

    /** FT2232H. */
    public boolean e() {
        return (l.b & 0xFF00) == 0x0700;
    }

    /** FT4232H. */
    public boolean f() {
        return (l.b & 0xFF00) == 0x0800;
    }

    /** FT232H. */
    public boolean g() {
        return (l.b & 0xFF00) == 0x0900;
    }

    public void a() {
        if (!open) {
            return;
        }
        open = false;
        i.j = true;
        i.i.release();
        g.close();
        h.releaseInterface(usbInterface);
        h.close();
    }
}
