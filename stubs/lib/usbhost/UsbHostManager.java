/*
 * Stand-in for the FTDI D2XX-style library (usbhost.*) that app.usb.UsbSerialPort drives, which
 * can't be had. Written from the driver's calls, over the Android USB host API. This is its
 * manager, reached through getInstance: it lists the attached FTDI devices, and those of the set
 * of extra devices it takes, and opens one.
 */
package usbhost;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsbHostManager {
    /** Devices taken beside FTDI's own vendor (0x0403). */
    public static final Set<VidPid> supportedDevices = new HashSet<>();
    private static UsbHostManager instance;
    private final List<DeviceInfo> devices = new ArrayList<>();

    public static class ManagerException extends Exception {
        public ManagerException(String message) {
            super(message);
        }
    }

    /** A device's details: location is the device id * 16, dataBits the last data setting. */
    public static class DeviceInfo {
        public int bcdDevice;
        public int serialNumberIndex;
        public int location;
        public short dataBits;
    }

    public static synchronized UsbHostManager getInstance(Context context) throws ManagerException {
        if (context == null) {
            throw new ManagerException("no context");
        }
        if (instance == null) {
            instance = new UsbHostManager();
        }
        return instance;
    }

    /** Lists the attached devices that the library takes and returns their number. */
    public synchronized int createDeviceList(Context context) {
        devices.clear();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == 0x0403
                    || supportedDevices.contains(new VidPid(device.getVendorId(), device.getProductId()))) {
                DeviceInfo details = new DeviceInfo();
                details.location = device.getDeviceId() * 16;
                devices.add(details);
            }
        }
        return devices.size();
    }

    /** The details of the index-th device that createDeviceList listed. */
    public synchronized DeviceInfo getDeviceInfo(int index) {
        return devices.get(index);
    }

    /** Opens the device; null when it can't be opened. */
    public UsbHostDevice openDevice(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbHostDevice port = new UsbHostDevice(manager, device);
        return port.isOpen() ? port : null;
    }
}
