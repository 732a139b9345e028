/*
 * Stand-in for the FTDI D2XX-style library (b.b.a.*, usbhost.*) that app.usb.UsbSerialPort
 * drives, which can't be had. Written from the driver's calls, over the Android USB host API.
 * This is its manager: it lists the attached FTDI devices and opens one.
 */
package b.b.a;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import usbhost.UsbHostManager;
import usbhost.VidPid;

public class b_2 {
    private final List<e_2> devices = new ArrayList<>();

    /** A device's details: b bcdDevice, d iSerialNumber, f location (device id * 16), i data bits. */
    public static class e_2 {
        public int b;
        public int d;
        public int f;
        public short i;
    }

    /** Lists the attached devices that the library takes and returns their number. */
    public synchronized int a(Context context) {
        devices.clear();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == 0x0403
                    || UsbHostManager.supportedDevices.contains(new VidPid(device.getVendorId(), device.getProductId()))) {
                e_2 details = new e_2();
                details.f = device.getDeviceId() * 16;
                devices.add(details);
            }
        }
        return devices.size();
    }

    /** The details of the index-th device that a(context) listed. */
    public synchronized e_2 a(int index) {
        return devices.get(index);
    }

    /** Opens the device; null when it can't be opened. */
    public c_2 a(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        c_2 port = new c_2(manager, device);
        return port.h() ? port : null;
    }
}
