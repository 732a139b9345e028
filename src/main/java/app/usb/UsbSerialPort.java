/*
 * Implements SerialPort over a USB serial converter driven through UsbHostManager and
 * UsbHostDevice. open matches the requested UsbDevice against the first device the driver
 * enumerates and opens it. It then configures the device through a fixed chain of vendor control
 * transfers: bit mode, baud divisor, data format and flow control. Only after all of these succeed
 * does it start the port's reader. read drains the port's ReadQueue, write queues an asynchronous
 * UsbRequest, and close tears the port down. The port field is the shared state: open sets it and
 * close clears it, with read and close serializing on lock while write and isOpen read it
 * unlocked.
 */
package app.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import app.gateway.link.BaudRate;

import usbhost.ReadQueue;
import usbhost.ReadThread;
import usbhost.UsbHostDevice;
import usbhost.UsbHostManager;

import java.nio.ByteBuffer;

/**
 * Serial port on top of a USB serial converter driver.
 */
public class UsbSerialPort implements SerialPort {

    public static final UsbId[] PRODUCT_IDS = new UsbId[]{
            new UsbId(0x0403, 0x6001),
            new UsbId(0x0403, 0x6006),
            new UsbId(0x0403, 0x6010),
            new UsbId(0x0403, 0x6011),
            new UsbId(0x0403, 0x6012),
            new UsbId(0x0403, 0x6014),
            new UsbId(0x0403, 0x6015),
            new UsbId(0x0403, 0x6017),
            new UsbId(0x0403, 0xfac1),
            new UsbId(0x0403, 0xfac2),
            new UsbId(0x0403, 0xfac3),
            new UsbId(0x0403, 0xfac4),
            new UsbId(0x0403, 0xfac5),
            new UsbId(0x0403, 0xfac6),
            new UsbId(0x08AC, 0x1025),
            new UsbId(0x15D6, 0x0001)
    };
    public static final UsbId[] ALT_PRODUCT_IDS = new UsbId[]{
            new UsbId(0x0584, 0xB020),
            new UsbId(0x0584, 0xB02F),
            new UsbId(0x0584, 0xB03B)
    };

    /**
     * Must be set before open, which calls driver.createDeviceList(context) and getSystemService on it with no
     * null check.
     */
    public Context context = null;
    /**
     * Enumerates and opens devices inside open and is dereferenced there without a null check, so
     * like context it must be assigned before the first open.
     */
    public UsbHostManager driver = null;
    /**
     * Non-null only from a successful driver.openDevice(context, device) in open until the next close.
     */
    public UsbHostDevice port = null;
    /**
     * Serializes read and close so port cannot become null in the middle of a read; open, write
     * and isOpen do not take it.
     */
    public final Object lock = new Object();

    /**
     * Returns FAILURE_NO_DEVICE when the driver enumerates nothing, SUCCESS when every
     * configuration step passes, and FAILURE otherwise. The step-specific codes chosen below are
     * replaced by FAILURE before returning, so callers only ever see these three values.
     */
    @Override
    public DriverResult open(UsbDevice device, BaudRate baudRate, int flowControl) {
        if (driver.createDeviceList(context) == 0) {
            // not any supported devices
            return DriverResult.FAILURE_NO_DEVICE;
        }
        // Integer division, so any location from 32 to 47 gives 2. Open proceeds only when both an
        // enumerated device and the requested device carry this id; otherwise it returns FAILURE.
        int deviceId = driver.getDeviceInfo(0).location / 16;

        // Every branch inside the matching if returns, so the first system device whose id equals
        // deviceId decides the outcome.
        for (UsbDevice value : ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().values()) {
            if (deviceId == value.getDeviceId() && deviceId == device.getDeviceId()) {
                boolean opened = false;

                // only a port that has not been created yet gets opened
                if (port == null) {
                    // openDevice is given the caller's device, not the loop's value. port keeps
                    // whatever comes back, even null or a closed port, and the close below drops
                    // it on failure.
                    port = driver.openDevice(context, device);
                    if (port != null && port.isOpen()) {
                        opened = true;
                    }
                }

                if (opened) {
                    // port.isOpen() is checked again before each step, so a port that drops
                    // mid-sequence fails at the next step instead of sending more transfers.
                    DriverResult result;
                    // The steps run in a fixed order, each only if the one before succeeded: two
                    // setBitMode calls, the baud divisor, request 4, then flow control. The first
                    // failing step picks the result.
                    if (!port.isOpen()) {
                        result = DriverResult.FAILURE;
                    } else if (!port.setBitMode((byte) 0, (byte) 0)) {
                        result = DriverResult.FAILURE_BIT_MODE_01;
                    } else if (!port.setBitMode((byte) 1, (byte) 0)) {
                        result = DriverResult.FAILURE_BIT_MODE_02;
                    } else {
                        int baud = baudRate.rate;
                        // divisor[0] becomes the value word and divisor[1] the index word of
                        // request 3. Table rates leave divisor[1] at 0.
                        int[] divisor = new int[2];
                        boolean baudRateSet;
                        if (port.isOpen()) {
                            // valid stays -1 when no divisor can be formed, becomes 0 when the
                            // formed rate misses by more than 3%, and becomes 1 when it is
                            // accepted. Only 1 lets request 3 go out.
                            int valid = -1;
                            switch (baud) {
                                // standard rates use fixed divisors
                                case 300:
                                    divisor[0] = 10000;
                                    valid = 1;
                                    break;
                                case 600:
                                    divisor[0] = 5000;
                                    valid = 1;
                                    break;
                                case 1200:
                                    divisor[0] = 2500;
                                    valid = 1;
                                    break;
                                case 2400:
                                    divisor[0] = 1250;
                                    valid = 1;
                                    break;
                                case 4800:
                                    divisor[0] = 625;
                                    valid = 1;
                                    break;
                                case 9600:
                                    divisor[0] = 16696;
                                    valid = 1;
                                    break;
                                case 19200:
                                    divisor[0] = 32924;
                                    valid = 1;
                                    break;
                                case 38400:
                                    divisor[0] = 49230;
                                    valid = 1;
                                    break;
                                case 57600:
                                    divisor[0] = 52;
                                    valid = 1;
                                    break;
                                case 115200:
                                    divisor[0] = 26;
                                    valid = 1;
                                    break;
                                case 230400:
                                    divisor[0] = 13;
                                    valid = 1;
                                    break;
                                case 460800:
                                    divisor[0] = 16390;
                                    valid = 1;
                                    break;
                                case 921600:
                                    divisor[0] = 32771;
                                    valid = 1;
                                    break;
                                default:
                                    // Only FT4232H, FT2232H and FT232H ports, at 1200 baud or
                                    // more, use the 12 MHz clock. All other rates fall to the 3
                                    // MHz branch.
                                    if ((port.isFt4232h() || port.isFt2232h() || port.isFt232h()) && baud >= 1200) {
                                        // divisor derived from a 12 MHz base clock
                                        int actualBaud = 12000000;
                                        // status 1 means the divisor is formed, 0 means base must
                                        // be rounded up by one, and -1 means no divisor fits.
                                        int status;
                                        int base;
                                        // base must fit in 14 bits, since (base & ~0x3fff) <= 0
                                        // holds only below 16384. With baud at least 1200 here,
                                        // base is at most 10000, so this test passes.
                                        if (baud != 0 && ((base = 12000000 / baud) & ~0x3fff) <= 0) {
                                            // A value of 2 marks the 12 MHz clock; bit 0 may be
                                            // ORed in below to pick the finer fraction set.
                                            divisor[1] = 2;
                                            // 11640000 to 12360000 is 12 000 000 plus or minus 3%,
                                            // and 7760000 to 8240000 is 8 000 000 plus or minus
                                            // 3%. Divisors 0 and 1 make the check below use
                                            // exactly those two rates.
                                            if (baud >= 11640000 && baud <= 12360000) {
                                                divisor[0] = 0;
                                                status = 1;
                                            } else if (baud >= 7760000 && baud <= 8240000) {
                                                divisor[0] = 1;
                                                status = 1;
                                            } else {
                                                divisor[0] = base;
                                                divisor[1] = 2;
                                                if (divisor[0] == 1 && 12000000 % baud * 100 / baud <= 3) {
                                                    divisor[0] = 0;
                                                }
                                                if (divisor[0] != 0) {
                                                    // percent is 12000000 % baud as a whole percent of
                                                    // baud. For example, baud 5 000 000 gives base 2 and
                                                    // remainder 2 000 000, so percent is 40. That sets
                                                    // bit 0 of divisor[1], making it 3, with fraction 0.
                                                    // The rebuild below then gives scaled 237, an actual
                                                    // rate of 5 063 291 and an error of 1, which is
                                                    // accepted.
                                                    int percent = 12000000 % baud * 100 / baud;
                                                    int fraction;
                                                    status = 1;
                                                    // Each percent band picks the fraction that the
                                                    // rebuild below turns into hundredths: 0 is +0,
                                                    // 49152 is +12, 32768 is +25, bit 0 with 0 is +37,
                                                    // 16384 is +50, bit 0 with 16384 is +62, bit 0 with
                                                    // 32768 is +75, and bit 0 with 49152 is +87. Above
                                                    // 93% the code sets status 0 instead.
                                                    if (percent <= 6) {
                                                        fraction = 0;
                                                    } else if (percent <= 18) {
                                                        fraction = 49152;
                                                    } else if (percent <= 31) {
                                                        fraction = 32768;
                                                    } else if (percent <= 43) {
                                                        divisor[1] |= 1;
                                                        fraction = 0;
                                                    } else if (percent <= 56) {
                                                        fraction = 16384;
                                                    } else if (percent <= 68) {
                                                        divisor[1] |= 1;
                                                        fraction = 16384;
                                                    } else if (percent <= 81) {
                                                        divisor[1] |= 1;
                                                        fraction = 32768;
                                                    } else if (percent <= 93) {
                                                        divisor[1] |= 1;
                                                        fraction = 49152;
                                                    } else {
                                                        fraction = 0;
                                                        status = 0;
                                                    }
                                                    // The fraction occupies the top two bits (mask
                                                    // 0xc000), and the 14-bit base sits in the low bits.
                                                    divisor[0] = fraction | divisor[0];
                                                } else {
                                                    status = 1;
                                                }
                                            }
                                        } else {
                                            status = -1;
                                        }
                                        if (status == -1) {
                                            break;
                                        }
                                        if (status == 0) {
                                            // When status is 0 the remainder exceeded 93% of baud,
                                            // so the fraction bits are cleared and base is rounded
                                            // up by one.
                                            divisor[0] = (divisor[0] & ~0xc000) + 1;
                                        }
                                        // This rebuilds the rate the device will really run at.
                                        // scaled is 100 times the integer divisor plus the
                                        // fraction's hundredths, and the actual rate is 12 000 000
                                        // × 100 / scaled. A divisor of 0 keeps 12 000 000, and a
                                        // divisor of 1 gives 8 000 000.
                                        int divisorValue = divisor[0];
                                        int divisorIndex = divisor[1];
                                        if (divisorValue != 0) {
                                            if (divisorValue == 1) {
                                                actualBaud = 8000000;
                                            } else {
                                                int scaled = (~0xc000 & divisorValue) * 100;
                                                int fractionBits = divisorValue & 0xc000;
                                                // Masking with 0xfffd keeps bit 0 of divisor[1],
                                                // which is 2 or 3 here. A clear bit selects the
                                                // +50/+25/+12 set and a set bit selects the +37 to
                                                // +87 set.
                                                if ((divisorIndex & 0xfffd) == 0) {
                                                    if (fractionBits == 16384) {
                                                        scaled += 50;
                                                    } else if (fractionBits == 32768) {
                                                        scaled += 25;
                                                    } else if (fractionBits == 49152) {
                                                        scaled += 12;
                                                    }
                                                } else if (fractionBits == 0) {
                                                    scaled += 37;
                                                } else if (fractionBits == 16384) {
                                                    scaled += 62;
                                                } else if (fractionBits == 32768) {
                                                    scaled += 75;
                                                } else if (fractionBits == 49152) {
                                                    scaled += 87;
                                                }
                                                actualBaud = 1200000000 / scaled;
                                            }
                                        }
                                        // deviation of the resulting rate in percent
                                        int error;
                                        int remainder;
                                        // error divides the larger rate by the smaller, in whole
                                        // percent. remainder is nonzero when that division was
                                        // inexact, so an error of exactly 3 passes only when the
                                        // ratio is exactly 103%.
                                        if (baud > actualBaud) {
                                            error = baud * 100 / actualBaud - 100;
                                            remainder = baud % actualBaud * 100 % actualBaud;
                                        } else {
                                            error = actualBaud * 100 / baud - 100;
                                            remainder = actualBaud % baud * 100 % baud;
                                        }
                                        // An accepted rate sets valid to 1 and leaves the switch.
                                        // A rejected one falls through to valid = 0 after the
                                        // branch.
                                        if (error < 3 || error == 3 && remainder == 0) {
                                            valid = 1;
                                            break;
                                        }
                                    } else {
                                        // divisor derived from a 3 MHz base clock
                                        UsbHostManager.DeviceInfo descriptor = port.info;
                                        // Only the high byte of descriptor.bcdDevice is compared. extended
                                        // enables the finer fraction set, marked by divisor[1] =
                                        // 1.
                                        int chipType = descriptor.bcdDevice & 0xff00;
                                        boolean extended = chipType == 1024 || chipType == 512 && descriptor.serialNumberIndex == 0
                                                || (port.info.bcdDevice & 0xff00) == 1280
                                                || (port.info.bcdDevice & 0xff00) == 1536
                                                || port.isFt2232h() || port.isFt232h() || port.isFt4232h()
                                                || (port.info.bcdDevice & 0xff00) == 4096;
                                        // Kept as the actual rate when divisor[0] ends up 0.
                                        int actualBaud = 3000000;
                                        int status;
                                        // A baud of 0, or one from 1 to 183 (which makes base
                                        // 16384 or more), sets status -1 and leaves valid at -1.
                                        if (baud != 0) {
                                            int base = 3000000 / baud;
                                            if ((base & ~0x3fff) <= 0) {
                                                divisor[0] = base;
                                                divisor[1] = 0;
                                                if (divisor[0] == 1 && 3000000 % baud * 100 / baud <= 3) {
                                                    divisor[0] = 0;
                                                }
                                                if (divisor[0] == 0) {
                                                    status = 1;
                                                } else {
                                                    // For example, baud 14400 without extended gives
                                                    // base 208, remainder 4800 and percent 33. That
                                                    // picks fraction 32768, so scaled becomes 20825 and
                                                    // the actual rate 14405. The error is 0, so the rate
                                                    // is accepted.
                                                    int percent = 3000000 % baud * 100 / baud;
                                                    int fraction;
                                                    status = 1;
                                                    // Without extended only four fractions exist: 0,
                                                    // 49152 (+12), 32768 (+25) and 16384 (+50)
                                                    // hundredths. Any percent above 75 rounds base up
                                                    // through status 0.
                                                    if (!extended) {
                                                        if (percent <= 6) {
                                                            fraction = 0;
                                                        } else if (percent <= 18) {
                                                            fraction = 49152;
                                                        } else if (percent <= 37) {
                                                            fraction = 32768;
                                                        } else if (percent <= 75) {
                                                            fraction = 16384;
                                                        } else {
                                                            fraction = 0;
                                                            status = 0;
                                                        }
                                                    } else if (percent <= 6) {
                                                        fraction = 0;
                                                    } else if (percent <= 18) {
                                                        fraction = 49152;
                                                    } else if (percent <= 31) {
                                                        fraction = 32768;
                                                    } else if (percent <= 43) {
                                                        divisor[1] = 1;
                                                        fraction = 0;
                                                    } else if (percent <= 56) {
                                                        fraction = 16384;
                                                    } else if (percent <= 68) {
                                                        divisor[1] = 1;
                                                        fraction = 16384;
                                                    } else if (percent <= 81) {
                                                        divisor[1] = 1;
                                                        fraction = 32768;
                                                    } else if (percent <= 93) {
                                                        divisor[1] = 1;
                                                        fraction = 49152;
                                                    } else {
                                                        fraction = 0;
                                                        status = 0;
                                                    }
                                                    divisor[0] = fraction | divisor[0];
                                                }
                                            } else {
                                                status = -1;
                                            }
                                        } else {
                                            status = -1;
                                        }
                                        if (status == -1) {
                                            break;
                                        }
                                        if (status == 0) {
                                            divisor[0] = (divisor[0] & ~0xc000) + 1;
                                        }
                                        int divisorValue = divisor[0];
                                        int divisorIndex = divisor[1];
                                        if (divisorValue != 0) {
                                            int scaled = (divisorValue & ~0xc000) * 100;
                                            int fractionBits = divisorValue & 0xc000;
                                            // The rebuild mirrors the choice above: a non-extended
                                            // port or a divisorIndex of 0 uses +50/+25/+12, and
                                            // divisorIndex 1 uses +37 to +87.
                                            if (!extended) {
                                                if (fractionBits == 16384) {
                                                    scaled += 50;
                                                } else if (fractionBits == 32768) {
                                                    scaled += 25;
                                                } else if (fractionBits == 49152) {
                                                    scaled += 12;
                                                }
                                            } else if (divisorIndex != 0) {
                                                if (fractionBits == 0) {
                                                    scaled += 37;
                                                } else if (fractionBits == 16384) {
                                                    scaled += 62;
                                                } else if (fractionBits == 32768) {
                                                    scaled += 75;
                                                } else if (fractionBits == 49152) {
                                                    scaled += 87;
                                                }
                                            } else if (fractionBits == 16384) {
                                                scaled += 50;
                                            } else if (fractionBits == 32768) {
                                                scaled += 25;
                                            } else if (fractionBits == 49152) {
                                                scaled += 12;
                                            }
                                            // This equals 3 000 000 × 100 / scaled, since scaled
                                            // is in hundredths of the divisor.
                                            actualBaud = 300000000 / scaled;
                                        }
                                        // deviation of the resulting rate in percent
                                        int error;
                                        int remainder;
                                        if (baud > actualBaud) {
                                            error = baud * 100 / actualBaud - 100;
                                            remainder = baud % actualBaud * 100 % actualBaud;
                                        } else {
                                            error = actualBaud * 100 / baud - 100;
                                            remainder = actualBaud % baud * 100 % baud;
                                        }
                                        if (error < 3 || error == 3 && remainder == 0) {
                                            valid = 1;
                                            break;
                                        }
                                    }
                                    // A computed divisor that misses by more than 3% ends here,
                                    // and like -1 it blocks request 3.
                                    valid = 0;
                                    break;
                            }
                            // For these ports the index word carries divisor[1] in the high byte
                            // and port.interfaceIndex in the low byte; a 12 MHz divisor with bit 0 set gives
                            // 0x300 | port.interfaceIndex. Every 12 MHz-path port matches here. Other ports
                            // send divisor[1] (0 or 1) alone.
                            if ((port.info.bcdDevice & 0xff00) == 1280 || port.isFt2232h() || port.isFt232h()
                                    || port.isFt4232h() || (port.info.bcdDevice & 0xff00) == 4096) {
                                divisor[1] <<= 8;
                                divisor[1] &= 0xff00;
                                divisor[1] |= port.interfaceIndex;
                            }
                            // Request type 64 is a vendor request from host to device under the
                            // USB standard. controlTransfer returns the byte count or a negative
                            // code, so 0 is success for these transfers with no data stage.
                            baudRateSet = valid == 1
                                    && port.connection.controlTransfer(64, 3, divisor[0], divisor[1], null, 0, 0) == 0;
                        } else {
                            // A port that closed after the bit-mode steps yields
                            // FAILURE_BAUD_RATE.
                            baudRateSet = false;
                        }

                        if (!baudRateSet) {
                            result = DriverResult.FAILURE_BAUD_RATE;
                        } else {
                            boolean dataSet = false;
                            if (port.isOpen()) {
                                // port.info.dataBits is written before request 4 is sent, whether or not
                                // that transfer succeeds.
                                short b = (short) 8;
                                port.info.dataBits = b;
                                int result2 = port.connection.controlTransfer(64, 4, b, port.interfaceIndex, null, 0, 0);
                                if (result2 == 0) {
                                    dataSet = true;
                                }
                            }

                            if (!dataSet) {
                                result = DriverResult.FAILURE_DATA_CHARACTERISTICS;

                            } else {
                                // set flow control
                                int flowControlBits = 0;
                                // flowControl values 1, 2 and 3 map to bits 0x100, 0x200 and
                                // 0x400; any other value sends request 2 with no flow bits.
                                if (flowControl == 1) {
                                    flowControlBits = 0x100;

                                } else if (flowControl == 2) {
                                    flowControlBits = 0x200;

                                } else if (flowControl == 3) {
                                    flowControlBits = 0x400;
                                }

                                boolean flowSet = false;
                                if (port.isOpen()) {
                                    // For 0x400 the value word becomes 0x1311 (0x13 high, 0x11
                                    // low); for every other setting it stays 0.
                                    short zeros = 0;
                                    if (flowControlBits == 0x400) {
                                        zeros |= (byte) 0x13; // flow control xoff
                                        zeros <<= 8;
                                        zeros |= (byte) 0x11; // flow control xon
                                    }
                                    // The flow bits are ORed into the index alongside port.interfaceIndex.
                                    int result2 = port.connection.controlTransfer(64, 2,
                                            zeros,
                                            port.interfaceIndex | flowControlBits,
                                            null, 0, 0);
                                    if (result2 == 0) {
                                        flowSet = true;
                                        // Bits 0x100 and 0x200 need a second request 1, with value
                                        // 0x202 or 0x101, and its outcome replaces flowSet. 0x400
                                        // and no flow control stop after request 2.
                                        if (flowControlBits == 0x100) {
                                            flowSet = port.isOpen()
                                                    && port.connection.controlTransfer(64, 1, 0x202, port.interfaceIndex, null, 0, 0) == 0;
                                        } else if (flowControlBits == 0x200) {
                                            flowSet = port.isOpen()
                                                    && port.connection.controlTransfer(64, 1, 0x101, port.interfaceIndex, null, 0, 0) == 0;
                                        }
                                    }
                                }

                                if (!flowSet) {
                                    result = DriverResult.FAILURE_FLOW_CONTROL;

                                } else {
                                    // Runs only after every transfer above succeeded, so a failed
                                    // open never touches the reader or calls port.setLatencyTimer((byte) 16).
                                    ReadThread reader = port.reader;
                                    reader.paused = false;
                                    reader.started.release();
                                    // result becomes SUCCESS regardless of setLatencyTimer, and
                                    // the reader has already been unpaused and released by this
                                    // point.
                                    port.setLatencyTimer((byte) 16);
                                    result = DriverResult.SUCCESS;
                                }
                            }
                        }
                    }

                    // close clears port so a later open starts from null, and the step-specific
                    // code is collapsed into FAILURE.
                    if (result != DriverResult.SUCCESS) {
                        close();
                        result = DriverResult.FAILURE;
                    }
                    return result;
                }

                // Reached when a port already existed, or driver.openDevice(context, device) returned null
                // or a port whose isOpen() is false. close clears port in every case.
                close();
                return DriverResult.FAILURE;
            }
        }
        // no matching usb devices
        return DriverResult.FAILURE;
    }

    /**
     * Returns -1 for a missing port or a null or empty buffer. Returns 0 when nothing is queued or
     * when the port or queue is gone. Otherwise returns what readQueue.read returns, asking for at
     * most 4096 bytes per call.
     */
    @Override
    public int read(byte[] buffer) {
        int result = -1;
        if (buffer == null || buffer.length == 0) {
            return -1;
        }

        synchronized (lock) {
            // Checked under lock, so close cannot clear port between the check and its use.
            if (port == null) return -1;
            int serialAvailable;
            if (!port.isOpen()) {
                serialAvailable = -1;
            } else {
                // Both -1 and -2 are internal markers that fall into the final else branch, so a
                // closed port or a missing queue returns 0.
                ReadQueue readQueue = port.readQueue;
                if (readQueue == null) {
                    serialAvailable = -2;
                } else {
                    serialAvailable = readQueue.available();
                }
            }
            if (serialAvailable > 0) {
                // This caps one call at 4096 bytes: with 6000 bytes queued, only 4096 are
                // requested.
                if (serialAvailable > 4096) {
                    serialAvailable = 4096;
                }

                if (port.isOpen()) {
                    if (serialAvailable <= 0) {
                        result = -2;
                    } else {
                        ReadQueue readQueue = port.readQueue;
                        result = readQueue == null ? -3 : readQueue.read(buffer, serialAvailable, 50L);
                    }
                }
                return result;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns buffer.length as soon as the request is queued, without waiting for the transfer.
     * Returns -1 for a missing or closed port, a null or empty buffer, or a failed queue.
     * ByteBuffer.wrap shares the caller's array. Unlike read and close, this does not take lock, so
     * it reads port once and a concurrent close leaves it a closed port, not null.
     */
    @Override
    public int write(byte[] buffer) {
        int result = -1;
        final UsbHostDevice port = this.port;
        if (port == null) return -1;
        if (buffer == null || buffer.length == 0) {
            return -1;
        }

        int length = buffer.length;
        if (port.isOpen() && length >= 0) {
            // The port's single writeRequest is reused for every call, and queue only submits the
            // transfer.
            UsbRequest request = port.writeRequest;
            boolean queued;
            if (length == 0) {
                queued = request.queue(ByteBuffer.wrap(new byte[1]), length);
            } else {
                queued = request.queue(ByteBuffer.wrap(buffer), length);
            }
            if (queued) {
                result = length;
            }
        }
        return result;
    }

    @Override
    public boolean isOpen() {
        // True only while a port exists and its isOpen() is true.
        return (port != null && port.isOpen());
    }

    /**
     * Repeated calls do nothing once port is null. port is cleared even when isOpen() is false, so the
     * next open creates a fresh one.
     */
    @Override
    public void close() {
        synchronized (lock) {
            if (port != null) {
                // Only an open port gets port.close(); a closed one is just dropped.
                if (port.isOpen()) {
                    port.close();
                }
                port = null;
            }
        }
    }
}
