/*
 * Opens a bulk-transfer link to a USB device through Android's UsbManager and implements
 * SerialPort over it. open() checks the device and manager and takes the interface list from
 * RHexFileLogger.findInterfaces. It then records the IN and OUT endpoints of the chosen interface,
 * opens the device and claims that interface. write() and read() each do one bulk transfer on
 * those endpoints, and close() releases the connection and clears all three link fields.
 * usbManager must be assigned before open() or isSupported() is called.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.List;

import app.gateway.link.BaudRate;
import app.util.RHexFileLogger;

public final class UsbSearchState implements SerialPort {
    public UsbSearchState() {}

    public UsbManager usbManager;
    /**
     * Set only on the success path of open(); close() clears it.
     */
    public UsbDeviceConnection connection;

    public UsbEndpoint inEndpoint;

    public UsbEndpoint outEndpoint;

    @Override
    public DriverResult open(UsbDevice usbDevice, final BaudRate baudrate, final int delay) {
        // Every exit except the success path calls close() and returns FAILURE.
        DriverResult result = DriverResult.FAILURE;
        try {
            // Reset first so endpoints left from an earlier open cannot pass the null checks
            // below.
            inEndpoint = null;
            outEndpoint = null;
            if (usbDevice == null) {
                throw new IllegalArgumentException("USBデバイスがNULL");
            }

            if (usbManager == null) {
                throw new IllegalStateException("USBマネージャーがNULL");
            }
            // Only vendor ID 3110 is accepted; any other device throws and open fails.
            if (!(usbDevice.getVendorId() == 3110)) {
                throw new IllegalStateException("ベンダーIDが不正 = " + usbDevice.getVendorId());
            }
            final int vendorId = usbDevice.getVendorId();

            final int productId = usbDevice.getProductId();
            final String productName = usbDevice.getProductName();
            final String serialNumber = usbDevice.getSerialNumber();

            final String msg = "Open USBデバイス : " + usbDevice;
            if (usbDevice.getInterfaceCount() <= 0) {
                throw new IllegalStateException("インターフェースが見つかりませんでした: " + usbDevice.getInterfaceCount());
            }

            final List<UsbInterface> interfaces = RHexFileLogger.findInterfaces(usbDevice, 0, 1);
            for (UsbInterface in : interfaces) {
                final int intf = in.getId();
                final int endCount = in.getEndpointCount();
            }
            // インターフェースが複数ある場合は2番目を使用します
            final int targetInterfaceIndex = (interfaces.size() > 1) ? 1 : 0;
            for (int i = 0, endpointCount = interfaces.get(targetInterfaceIndex).getEndpointCount(); i < endpointCount; i++) {
                UsbEndpoint ep = interfaces.get(targetInterfaceIndex).getEndpoint(i);
                // 128 is the IN direction bit; when an interface has several endpoints in one
                // direction, the last one seen is kept.
                if (ep.getDirection() == 128) {
                    final int direction = ep.getAddress();
                    inEndpoint = ep;
                } else {
                    final int direction = ep.getAddress();
                    outEndpoint = ep;
                }
            }
            if (inEndpoint == null) {
                throw new IllegalStateException("エンドポイント(Input)がNULL");
            }
            if (outEndpoint == null) {
                throw new IllegalStateException("エンドポイント(Output)がNULL");
            }
            UsbInterface intf = interfaces.get(targetInterfaceIndex);
            UsbDeviceConnection connection = null;
            if (usbManager != null) {
                connection = usbManager.openDevice(usbDevice);
            }
            if (connection == null) {
                this.close();
                result = DriverResult.FAILURE;
                return result;
            }
            // force=true lets Android detach a kernel driver holding the interface.
            if (!connection.claimInterface(intf, true)) {
                // The connection is not stored yet, so it is closed here.
                connection.close();
                this.close();
                result = DriverResult.FAILURE;
                return result;
            }
            // The connection is stored only after the claim succeeds, so isOpen stays false on
            // every failure path.
            this.connection = connection;
            result = DriverResult.SUCCESS;
            return result;
        } catch (Exception e) {
            // Exceptions are swallowed and fall through to the shared failure exit.
            e.getMessage();
        }
        this.close();
        result = DriverResult.FAILURE;
        return result;
    }

    @Override
    public int write(byte[] data) {
        // Returns -1 when the port is closed or data is null or empty, and 0 when an endpoint or
        // connection is missing. Otherwise it returns bulkTransfer's result: bytes sent, or
        // negative on failure, within 100 ms.
        if (!this.isOpen()) {
            return -1;
        } else if (data != null && !(data.length == 0)) {
            int transferred;
            if (this.outEndpoint != null) {
                UsbDeviceConnection connection = this.connection;
                if (connection != null) {
                    transferred = connection.bulkTransfer(this.outEndpoint, data, data.length, 100);
                    return transferred;
                }
            }
            transferred = 0;
            return transferred;
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer) {
        if (!this.isOpen()) {
            return -1;
        } else if (buffer != null && !(buffer.length == 0)) {
            int transferred;
            if (this.inEndpoint != null) {
                UsbDeviceConnection connection = this.connection;
                if (connection != null) {
                    // Same result rules as write(), with a 50 ms timeout; at most buffer.length
                    // bytes are read.
                    transferred = connection.bulkTransfer(this.inEndpoint, buffer, buffer.length, 50);
                    return transferred;
                }
            }

            transferred = 0;
            return transferred;
        } else {
            return -1;
        }
    }

    @Override
    public void close() {
        try {
            if (this.isOpen()) {
                UsbDeviceConnection connection = this.connection;
                if (connection != null) {
                    connection.close();
                }
            }
        } finally {
            // Done in finally so the fields are cleared even if closing the connection throws.
            this.connection = null;
            this.inEndpoint = null;
            this.outEndpoint = null;
        }
    }

    @Override
    public boolean isOpen() {
        UsbDeviceConnection connection = this.connection;
        // Open means a connection exists and getSerial() returns non-null.
        return (connection != null ? connection.getSerial() : null) != null;
    }

    /**
     * 対象のUSBデバイスが使用可能なインターフェースを持つかを判定します
     */
    public final boolean isSupported(UsbDevice usbDevice) {
        // Runs the same device checks as open() but neither searches endpoints nor opens the
        // device.
        List interfaces;
        try {
            if (usbDevice == null) {
                throw new IllegalArgumentException("USBデバイスがNULL");
            } else if (this.usbManager == null) {
                throw new IllegalStateException("USBマネージャーがNULL");
            } else if (!(usbDevice.getVendorId() == 3110)) {
                throw new IllegalStateException("ベンダーIDが不正 = " + usbDevice.getVendorId());
            } else if (usbDevice.getInterfaceCount() <= 0) {
                throw new IllegalStateException("インターフェースが見つかりませんでした: " + usbDevice.getInterfaceCount());
            } else {
                usbDevice.getVendorId();
                usbDevice.getProductId();
                usbDevice.getProductName();
                usbDevice.getSerialNumber();
                interfaces = RHexFileLogger.findInterfaces(usbDevice, 0, 1); }
        } catch (Exception e) {
            e.getMessage();
            // Any failed check also closes whatever connection this object currently holds.
            this.close();
            return false;
        }

        try {
            boolean supported;
            // Supported means findInterfaces returned at least one interface.
            if (interfaces.size() > 0) {
                supported = true;
            } else {
                supported = false;
            }

            return supported;
        } catch (Exception e) {
            e.getMessage();
            this.close();
            return false;
        }
    }
}
