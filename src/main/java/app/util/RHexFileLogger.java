package app.util;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * USB look-ups and error reports of the radio link.
 */
public final class RHexFileLogger {
    private RHexFileLogger() {
    }

    /** The device's interfaces from index first to last, as far as the device has them. */
    public static List<UsbInterface> findInterfaces(UsbDevice device, int first, int last) {
        List<UsbInterface> interfaces = new ArrayList<>();
        for (int i = first; i <= last && i < device.getInterfaceCount(); i++) {
            interfaces.add(device.getInterface(i));
        }
        return interfaces;
    }

    /** Shows the resource's text with the code. */
    public static void error(int resId, int code) {
        ExecutorUtils.showError(resId, code);
    }
}
