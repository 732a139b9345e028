/*
 * Implements SerialPort on top of the FtdiLink held in port. open scans the attached USB devices
 * for one whose vendor:product string is in the link's id list, whose device node a shell listing
 * shows, and for which permission is already held, then starts the link's connect runnable on a
 * new thread. It waits about 100 ms for the link to report open, probes the chip through the
 * link's vendor register reads and writes, and configures the line with the requested baud and
 * flow control. read, write, close and isOpen all go through the same port, so port, with its
 * context and id list, must be set before any call.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import app.gateway.link.BaudRate;
import app.serial.FtdiLink;
import app.serial.FtdiLink.Baud;
import app.serial.FtdiLink.DataBits;
import app.serial.FtdiLink.FlowControl;
import app.serial.FtdiLink.Parity;
import app.serial.FtdiLink.StopBits;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

public class FtdiSerialDriver implements SerialPort {
    /**
     * Six vendor/product pairs; UsbDeviceFinderKt.matchesDevice checks attached devices against
     * this array whenever a FtdiSerialDriver is passed to it.
     */
    public static final UsbId[] supportedIds;
    public Context context = null;
    /**
     * Null by default; open, close and isOpen dereference it without a check, so it must be
     * assigned first.
     */
    public FtdiLink port = null;

    static {
        UsbId[] usbIdArr = new UsbId[6];
        usbIdArr[0] = new UsbId(1659, 8963);
        usbIdArr[1] = new UsbId(1659, 9475);
        usbIdArr[2] = new UsbId(1659, 9553);
        usbIdArr[3] = new UsbId(1659, 43685);
        usbIdArr[4] = new UsbId(1367, 8200);
        usbIdArr[5] = new UsbId(1453, 4026);
        supportedIds = usbIdArr;
    }

    /**
     * Callers only ever get SUCCESS or FAILURE: any other result built inside is turned into
     * FAILURE after closing the port. FAILURE also comes back when no device was connected during
     * the scan, including when permission was only requested, and when the link is still not open
     * after ten polls.
     */
    @Override
    public DriverResult open(UsbDevice device, BaudRate baudRate, int flowControl) {
        FtdiLink target = this.port;
        // The UsbManager is cached on the link before scanning, so target.usbManager is set even
        // when open fails.
        Iterator<UsbDevice> iterator = (target.usbManager = (UsbManager) target.context.getSystemService(Context.USB_SERVICE))
                .getDeviceList().values().iterator();
        Intent intent = new Intent(target.permissionAction);
        boolean configured = false;
        // Broadcast for permissionAction; requestPermission below sends it, and the receiver
        // registered for the same action gets the answer.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(target.context, 0, intent, 0);
        boolean connected = false;
        // look for a listed device whose node exists and that we may access, then connect to it
        search:
        while (iterator.hasNext()) {
            UsbDevice candidate = iterator.next();
            String.format("%04X:%04X", Integer.valueOf(candidate.getVendorId()),
                    Integer.valueOf(candidate.getProductId()));
            // Only the first deviceIdCount entries of deviceIds are compared, and each must use
            // the same 4-digit uppercase hex form: vendor 1659 with product 8963 formats as
            // 067B:2303.
            for (int i = 0; i < target.deviceIdCount; i++) {
                if (!String.format("%04X:%04X", Integer.valueOf(candidate.getVendorId()),
                        Integer.valueOf(candidate.getProductId())).equals(target.deviceIds.get(i))) {
                    continue;
                }
                String deviceName = candidate.getDeviceName();
                boolean listed = false;
                try {
                    // The command's output lines are joined without separators; the node counts as
                    // present only when that text equals the device name exactly, and an
                    // IOException leaves it not present.
                    Process process = Runtime.getRuntime().exec("toolbox ls " + deviceName);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String output = "";
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output = output + line;
                    }
                    reader.close();
                    process.destroy();
                    listed = deviceName.compareTo(output) == 0;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (listed) {
                    // usbReceiver is registered for the permission action and for device
                    // detachment, once for every listed candidate, before permission is checked.
                    IntentFilter filter = new IntentFilter(target.permissionAction);
                    filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                    target.context.registerReceiver(target.usbReceiver, filter);
                    if (target.usbManager.hasPermission(candidate)) {
                        // The device is stored in the static FtdiLink.currentDevice before
                        // connectRunnable starts on its own thread; open does not wait for that
                        // thread here but polls isOpen below.
                        FtdiLink.currentDevice = candidate;
                        new Thread(target.connectRunnable).start();
                        // 067B:2551 is the hex form of the supportedIds pair (1659, 9553);
                        // isPl2551 makes initialization skip all register probing and take chip
                        // type 4 directly.
                        if (String.format("%04X:%04X", Integer.valueOf(candidate.getVendorId()),
                                Integer.valueOf(candidate.getProductId())).equals("067B:2551")) {
                            target.isPl2551 = true;
                        }
                        connected = true;
                        break search;
                    }
                    // Without permission a request is sent and the scan goes on with later
                    // candidates; if none connects, this call still ends with FAILURE.
                    target.usbManager.requestPermission(candidate, permissionIntent);
                }
            }
        }
        if (!connected) {
            return DriverResult.FAILURE;
        }
        // Polls isOpen up to ten times with 10 ms sleeps, about 100 ms in all; an interrupt only
        // cuts one wait short.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            if (this.port.isOpen()) {
                DriverResult result;
                if (!this.port.isOpen()) {
                    result = DriverResult.FAILURE;
                } else {
                    Baud baud;
                    // Maps by the ordinal of BaudRate: ordinals 0 to 3 give 4800, 9600, 19200 and
                    // 38400, and any other ordinal falls back to 4800, so reordering BaudRate
                    // changes the rate chosen.
                    switch (baudRate.ordinal()) {
                        case 0:
                            baud = Baud.B4800;
                            break;
                        case 1:
                            baud = Baud.B9600;
                            break;
                        case 2:
                            baud = Baud.B19200;
                            break;
                        case 3:
                            baud = Baud.B38400;
                            break;
                        default:
                            baud = Baud.B4800;
                            break;
                    }
                    // The frame is fixed at 8 data bits, 1 stop bit and no parity whatever the
                    // caller wants.
                    DataBits dataBits = DataBits.D8;
                    StopBits stopBits = StopBits.S1;
                    Parity parity = Parity.NONE;
                    FlowControl flowControl2;
                    // Codes 0 to 3 select OFF, RTS/CTS, DTR/DSR and XON/XOFF; any other code falls
                    // back to OFF.
                    switch (flowControl) {
                        case 0:
                            flowControl2 = FlowControl.OFF;
                            break;
                        case 1:
                            flowControl2 = FlowControl.RTSCTS;
                            break;
                        case 2:
                            flowControl2 = FlowControl.DTRDSR;
                            break;
                        case 3:
                            flowControl2 = FlowControl.XONXOFF;
                            break;
                        default:
                            flowControl2 = FlowControl.OFF;
                            break;
                    }
                    FtdiLink link = this.port;
                    boolean initialized;
                    // Chip initialization runs only when the link reports connected with a
                    // non-null device; otherwise initialized stays false and open ends in FAILURE.
                    if (link.connected && link.device != null) {
                        UsbDeviceConnection connection = link.connection;
                        int status;
                        // Each failing register access stores its negative status and leaves this
                        // block through break init, skipping every later step; the check after the
                        // block then rejects the link.
                        init: {
                            if (!link.isPl2551) {
                                // read two identification bytes through the vendor registers
                                int[] vendorBytes = new int[2];
                                for (int index = 0; index < 2; index++) {
                                    // vendorRead returns a pair whose index 0 is a status,
                                    // negative on error, and index 1 the value. Each pass reads
                                    // 132, writes index to register 4, reads 132 again, then takes
                                    // the byte from 131.
                                    int[] response = link.vendorRead(132);
                                    if (response[0] < 0) {
                                        // A failed access here only stops the loop; unread bytes
                                        // stay 0, so vendorMatched stays false and init continues.
                                        break;
                                    }
                                    response[0] = link.vendorWrite(4, index);
                                    if (response[0] < 0 || link.vendorRead(132)[0] < 0) {
                                        break;
                                    }
                                    response = link.vendorRead(131);
                                    if (response[0] < 0) {
                                        break;
                                    }
                                    vendorBytes[index] = response[1];
                                }
                                // Only the exact bytes 123 then 6 set vendorMatched, which swaps
                                // the write-and-read sequence below for the bit-3 check after chip
                                // detection.
                                if (vendorBytes[0] == 123 && vendorBytes[1] == 6) {
                                    link.vendorMatched = true;
                                }
                                if (!link.vendorMatched) {
                                    // Writes 1, 0 and 68 to registers 0, 1 and 2 (initValues[1]
                                    // keeps its default 0), then reads 128 to 130 for logging.
                                    int[] initValues = new int[3];
                                    initValues[0] = 1;
                                    initValues[2] = 68;
                                    int[] response = new int[2];
                                    for (int value = 0; value <= 2; value++) {
                                        response[0] = link.vendorWrite(value, initValues[value]);
                                        if (response[0] < 0) {
                                            status = response[0];
                                            break init;
                                        }
                                    }
                                    for (int value = 128; value <= 130; value++) {
                                        response = link.vendorRead(value);
                                        if (response[0] < 0) {
                                            status = response[0];
                                            break init;
                                        }
                                        link.logValue(response[1]);
                                    }
                                }
                                // In a standard device descriptor byte 13 is the high byte of the
                                // device release number; 4 presets chipType to 4.
                                if (connection.getRawDescriptors()[13] == 4) {
                                    link.chipType = 4;
                                }
                                // detect the chip type, restoring register 1 afterwards
                                int[] chipVersion = new int[2];
                                detect: {
                                    int[] response = link.vendorRead(129);
                                    if (response[0] < 0) {
                                        status = response[0];
                                        break detect;
                                    }
                                    link.logValue(response[1]);
                                    int savedValue = response[1];
                                    // Writing 255 and reading 129 back separates the chip types by
                                    // the low four bits of the read-back.
                                    response[0] = link.vendorWrite(1, 255);
                                    if (response[0] < 0) {
                                        status = response[0];
                                        break detect;
                                    }
                                    response = link.vendorRead(129);
                                    if (response[0] < 0) {
                                        status = response[0];
                                        break detect;
                                    }
                                    link.logValue(response[1]);
                                    // All four low bits set, as in a read of 0x3F, gives type 4
                                    // unless registers 250 and 251 hold 1 and then 3 or 4, which
                                    // give type 2; any other read-back gives type 2 at once.
                                    if ((response[1] & 0xf) == 15) {
                                        link.chipType = 4;
                                        response = link.vendorRead(250);
                                        if (response[0] < 0) {
                                            status = response[0];
                                            break detect;
                                        }
                                        link.logValue(response[1]);
                                        chipVersion[0] = response[1];
                                        response = link.vendorRead(251);
                                        if (response[0] < 0) {
                                            status = response[0];
                                            break detect;
                                        }
                                        link.logValue(response[1]);
                                        chipVersion[1] = response[1];
                                        if (chipVersion[0] == 1 && (chipVersion[1] == 4 || chipVersion[1] == 3)) {
                                            link.chipType = 2;
                                        }
                                    } else {
                                        link.chipType = 2;
                                    }
                                    // The write-back runs on every path that reached the type
                                    // decision, and its status becomes the probe's status, 0 on
                                    // success.
                                    response[0] = link.vendorWrite(1, savedValue);
                                    if (response[0] < 0) {
                                        status = response[0];
                                    } else {
                                        status = 0;
                                    }
                                }
                                if (status < 0) {
                                    break init;
                                }
                                // For a matched device, bit 3 of register 129 leads to writing 49
                                // to register 0 and 8 to register 1 and sets extraInitDone; with
                                // bit 3 clear the non-negative read status lets init go on.
                                if (link.vendorMatched) {
                                    int[] response = link.vendorRead(129);
                                    if (response[0] >= 0) {
                                        link.logValue(response[1]);
                                        if ((response[1] & 8) == 8) {
                                            response[0] = link.vendorWrite(0, 49);
                                            if (response[0] >= 0) {
                                                response[0] = link.vendorWrite(1, 8);
                                                if (response[0] >= 0) {
                                                    link.extraInitDone = true;
                                                }
                                            }
                                        }
                                    }
                                    status = response[0];
                                    if (status < 0) {
                                        break init;
                                    }
                                }
                            } else {
                                // isPl2551 devices skip probing entirely and start from type 4
                                // with status 0.
                                link.chipType = 4;
                                status = 0;
                            }
                            // Only type 4 goes on: registers 128 to 130 are read again and the
                            // line is first set to 9600 baud, 8N1, no flow control before the
                            // requested settings are applied below.
                            if (link.chipType == 4) {
                                int[] response = new int[2];
                                for (int value = 128; value <= 130; value++) {
                                    response = link.vendorRead(value);
                                    if (response[0] < 0) {
                                        status = response[0];
                                        break init;
                                    }
                                    link.logValue(response[1]);
                                }
                                try {
                                    status = link.setup(Baud.B9600, DataBits.D8, StopBits.S1, Parity.NONE,
                                            FlowControl.OFF);
                                } catch (IOException e2) {
                                    e2.printStackTrace();
                                }
                                if (response[0] >= 0) {
                                    status = 0;
                                }
                            } else {
                                // Any other type, including 2, forces status -1, so open ends in
                                // FAILURE for it.
                                status = -1;
                            }
                        }
                        // Needs both a non-negative status and type 4; the reader thread object is
                        // only created here, when useReader is set, and is started after setup
                        // succeeds.
                        if (status >= 0 && link.chipType == 4) {
                            link.readThread = link.useReader ? link.new ReadThread() : null;
                            initialized = true;
                        } else {
                            initialized = false;
                        }
                    } else {
                        initialized = false;
                    }
                    if (initialized) {
                        int setupResult;
                        try {
                            // Applies the requested baud and flow control on the fixed 8N1 frame;
                            // a negative return leaves configured false.
                            setupResult = link.setup(baud, dataBits, stopBits, parity, flowControl2);
                        } catch (IOException e3) {
                            e3.printStackTrace();
                            // An IOException yields -1, which the check below treats as failure.
                            setupResult = -1;
                        }
                        if (setupResult >= 0) {
                            // readerStarted records whether the thread is alive after start, so a
                            // later successful open does not start it again.
                            if (link.useReader && !link.readerStarted) {
                                link.readThread.start();
                                link.readerStarted = link.readThread.isAlive();
                            }
                            configured = true;
                        }
                    }
                    if (!configured) {
                        result = DriverResult.FAILURE_DATA_CHARACTERISTICS;
                    } else {
                        // writeTimeout is later passed to bulkTransfer as its timeout, so each
                        // write chunk waits at most 50 ms.
                        this.port.readTimeout = 50;
                        this.port.writeTimeout = 50;
                        result = DriverResult.SUCCESS;
                    }
                }
                // Every non-SUCCESS outcome closes the port and becomes plain FAILURE, so
                // FAILURE_DATA_CHARACTERISTICS never reaches the caller.
                if (result != DriverResult.SUCCESS) {
                    this.port.close();
                    result = DriverResult.FAILURE;
                }
                return result;
            }
        }
        return DriverResult.FAILURE;
    }

    @Override
    public void close() {
        this.port.close();
    }

    @Override
    public int read(byte[] buffer) {
        // Returns -1 without touching the link when the port is missing or closed or the buffer is
        // null or empty; otherwise the link's own read result is passed back.
        if (this.port == null || !isOpen() || buffer == null || buffer.length == 0) {
            return -1;
        }
        return this.port.read(buffer);
    }

    @Override
    public int write(byte[] buffer) {
        if (this.port == null || !isOpen() || buffer == null || buffer.length == 0) {
            return -1;
        }
        FtdiLink link = this.port;
        int length = buffer.length;
        // bulkTransfer sends from the start of its array, so each chunk is copied into this one
        // reused scratch buffer first.
        byte[] chunk = new byte[4096];
        String.valueOf(link.writeTimeout);
        int offset;
        int transferred;
        // send the data in chunks of at most 4096 bytes
        for (offset = 0; offset < length; offset += transferred) {
            int size;
            // The last chunk takes the remainder: 10000 bytes go out as 4096, 4096 and 1808.
            if (offset + 4096 > length) {
                size = length - offset;
            } else {
                size = 4096;
            }
            System.arraycopy(buffer, offset, chunk, 0, size);
            // offset advances by the count bulkTransfer reports, so after a short transfer the
            // next pass sends the rest of that region.
            transferred = link.connection.bulkTransfer(link.writeEndpoint, chunk, size, link.writeTimeout);
            // One failed transfer makes the whole call return -1, even though earlier chunks were
            // already sent.
            if (transferred < 0) {
                return -1;
            }
        }
        // Once every chunk is sent, offset equals buffer.length.
        return offset;
    }

    @Override
    public boolean isOpen() {
        return this.port.isOpen();
    }
}
