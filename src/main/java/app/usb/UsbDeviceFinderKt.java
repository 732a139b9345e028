/*
 * Decides which attached USB device one of three driver kinds can handle and builds the
 * UsbSerialPort driver around the shared UsbHostManager. createDriver returns a port only after
 * registering every ALT_PRODUCT_IDS pair in the manager's static supportedDevices. matchesDevice
 * tests a device against the static id tables of UsbSerialPort and FtdiSerialDriver, then asks the
 * UsbSearchState, and findDevice applies that test across the UsbManager's device list.
 */
package app.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import usbhost.UsbHostManager;
import usbhost.VidPid;

public final class UsbDeviceFinderKt {
    /**
     * Returns null when the manager is unavailable or throws, when any id has a zero vendor or
     * product, or when adding a pair fails; pairs added before such a failure stay in
     * supportedDevices.
     */
    public static final UsbSerialPort createDriver(Context context) {
        UsbSerialPort driver = new UsbSerialPort();
        driver.context = context;
        try {
            if ((driver.driver = UsbHostManager.getInstance(context)) == null) {
                return null;
            }
        } catch (UsbHostManager.ManagerException e) {
            return null;
        }
        // register every id with the manager's list of supported devices
        UsbId[] ids = UsbSerialPort.ALT_PRODUCT_IDS;
        int length = ids.length;
        for (int i = 0; i < length; i++) {
            UsbId id = ids[i];
            if (id.vendorId == 0 || id.productId == 0) {
                return null;
            }
            VidPid vidPid = new VidPid(id.vendorId, id.productId);
            // Pairs already present are skipped, so calling createDriver again adds no duplicates.
            if (!UsbHostManager.supportedDevices.contains(vidPid) && !UsbHostManager.supportedDevices.add(vidPid)) {
                return null;
            }
        }
        return driver;
    }

    /**
     * Tries the tables in a fixed order and returns true on the first exact vendor-and-product
     * match; usbDriver and ftdiDriver only switch their static tables on, while
     * fcusbDriver.isSupported decides last. A null device gives false.
     */
    public static final boolean matchesDevice(UsbDevice device, UsbSerialPort usbDriver, FtdiSerialDriver ftdiDriver, UsbSearchState fcusbDriver) {
        int length, i;
        if (device != null) {
            boolean found;
            if (usbDriver != null) {
                UsbId[] altIds = UsbSerialPort.ALT_PRODUCT_IDS;
                found = false;
                if (altIds != null) {
                    length = altIds.length;
                    for (i = 0; i < length; i++) {
                        if (device.getVendorId() == altIds[i].vendorId) {
                            if (device.getProductId() == altIds[i].productId) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
                if (found) {
                    return true;
                }
            }
            if (usbDriver != null) {
                UsbId[] ids = UsbSerialPort.PRODUCT_IDS;
                found = false;
                if (ids != null) {
                    length = ids.length;
                    for (i = 0; i < length; i++) {
                        if (device.getVendorId() == ids[i].vendorId) {
                            if (device.getProductId() == ids[i].productId) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
                if (found) {
                    return true;
                }
            }
            // Vendor 1453 with product 4026 matches supportedIds[5] whenever ftdiDriver is
            // non-null, even with usbDriver null.
            if (ftdiDriver != null) {
                UsbId[] ids2 = FtdiSerialDriver.supportedIds;
                found = false;
                if (ids2 != null) {
                    length = ids2.length;
                    for (i = 0; i < length; i++) {
                        if (device.getVendorId() == ids2[i].vendorId) {
                            if (device.getProductId() == ids2[i].productId) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
                if (found) {
                    return true;
                }
            }
            if (fcusbDriver == null || !fcusbDriver.isSupported(device)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first matching device in the iteration order of the device list's values, or
     * null when none match.
     */
    public static final UsbDevice findDevice(UsbManager usbManager, UsbSerialPort usbDriver, FtdiSerialDriver ftdiDriver, UsbSearchState fcusbDriver) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (matchesDevice(device, usbDriver, ftdiDriver, fcusbDriver)) {
                return device;
            }
        }
        return null;
    }
}
