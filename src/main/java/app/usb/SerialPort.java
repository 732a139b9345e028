/*
 * Declares the serial port contract: open a device with a baud rate and flow control, then read,
 * write, check and close.
 */
package app.usb;

import android.hardware.usb.UsbDevice;

import app.gateway.link.BaudRate;

public interface SerialPort {

    public DriverResult open(UsbDevice device, BaudRate baudRate, int flowControl);

    public int read(byte[] buffer);

    public int write(byte[] buffer);

    public boolean isOpen();

    public void close();
}
