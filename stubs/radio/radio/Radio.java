/*
 * Stand-in for the radio, a device that can't be had here: an Icom transceiver on USB (vendor
 * 3110), or the same radio behind an FTDI (0403:6001) or PL2303 (067B:2303) adapter. It plugs in
 * where Robolectric's USB host meets a device: Robolectric's UsbManager lists its UsbDevice, and
 * RadioConnection / RadioRequest serve the transfers of the connection that the app opens.
 *
 * It speaks the radio's serial framing (length byte, type, data, 0xFF): it answers the 0xFF sync
 * with 0xFF bytes and its status frame 03 01 <status> FF, repeats that status every 500 ms while
 * synced, acknowledges each voice frame written to it with 04 23 <seq> 00 FF (a header at once
 * with 03 21 00 FF), sends a header frame (type 3) and voice frames (type 16) when told to, and
 * keeps every frame it received. Like the radio, which puts one voice frame on air every 20 ms,
 * it acknowledges voice frames no faster than one every 20 ms.
 */
package radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

public final class Radio {
    public enum Adapter {
        DIRECT(3110, 0x0036, 0x0100),
        FTDI(0x0403, 0x6001, 0x0600),
        PL2303(0x067B, 0x2303, 0x0400);

        final int vendorId;
        final int productId;
        final int bcdDevice;

        Adapter(int vendorId, int productId, int bcdDevice) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.bcdDevice = bcdDevice;
        }
    }

    private static final Map<String, Radio> attached = new ConcurrentHashMap<>();

    public final Adapter adapter;
    public final UsbDevice device;
    /** Answers nothing at all, like a radio that is switched off. */
    public volatile boolean mute;
    /** The adapter refuses its settings: every control transfer fails. */
    public volatile boolean brokenAdapter;
    /** Bit 0 set: the radio takes frames. */
    public volatile int status = 1;
    private final List<byte[]> received = new ArrayList<>();
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final int[] registers = new int[128];
    /** Voice acknowledgements not yet due: due time in nanoseconds, then the sequence byte. */
    private final ArrayDeque<long[]> acks = new ArrayDeque<>();
    /** The earliest time, in nanoseconds, at which the next voice frame can be acknowledged. */
    private long nextAck;
    private int syncBytes;
    private volatile boolean synced;
    private volatile boolean open;

    private Radio(Adapter adapter, UsbDevice device) {
        this.adapter = adapter;
        this.device = device;
        Thread heartbeat = new Thread(() -> {
            while (attached.containsValue(this)) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                if (synced && open) {
                    answer(3, 1, status);
                }
            }
        }, "radio-status");
        heartbeat.setDaemon(true);
        heartbeat.start();
    }

    /** Plugs the radio in; with permission, the app may open it without asking. */
    public static Radio attach(Adapter adapter, boolean permission) {
        try {
            File node = File.createTempFile("usb-radio", "");
            node.deleteOnExit();
            UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            data.setEndpoints(new UsbEndpoint[] {in, out});
            UsbConfiguration configuration = new UsbConfiguration(1, "radio", 0x80, 50);
            configuration.setInterfaces(new UsbInterface[] {data});
            UsbDevice device = new UsbDevice.Builder(node.getPath(), adapter.vendorId, adapter.productId, 0, 0, 0,
                    "Icom", "Radio", "1.0", new UsbConfiguration[] {configuration}, "RADIO0001",
                    false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return "RADIO0001";
                        }
                    });
            Radio radio = new Radio(adapter, device);
            attached.put(device.getDeviceName(), radio);
            shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
            return radio;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Unplugs the radio. */
    public void detach() {
        attached.remove(device.getDeviceName());
        shadowOf(usbManager()).removeUsbDevice(device);
        open = false;
    }

    static Radio of(UsbDevice device) {
        return device == null ? null : attached.get(device.getDeviceName());
    }

    synchronized void opened() {
        open = true;
        toHost.reset();
        frame.reset();
        syncBytes = 0;
        synced = false;
        acks.clear();
        nextAck = System.nanoTime();
    }

    void closed() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    byte[] rawDescriptors() {
        return new byte[] {18, 1, 0, 2, 0, 0, 0, 64,
                (byte) adapter.vendorId, (byte) (adapter.vendorId >> 8),
                (byte) adapter.productId, (byte) (adapter.productId >> 8),
                (byte) adapter.bcdDevice, (byte) (adapter.bcdDevice >> 8), 1, 2, 3, 1};
    }

    /** Control transfers of the adapters: PL2303 vendor registers and line coding, FTDI requests. */
    synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (brokenAdapter) {
            return -1;
        }
        if (adapter == Adapter.PL2303 && request == 1) {
            if (requestType == 0xC0) {
                buffer[0] = (byte) registers[value & 0x7F];
                return 1;
            }
            registers[value & 0x7F] = index;
            return 0;
        }
        return requestType == 0x21 ? length : 0;
    }

    /** Bytes the host writes to the radio. */
    synchronized void write(byte[] data, int offset, int length) {
        if (mute) {
            return;
        }
        for (int i = offset; i < offset + length; i++) {
            int b = data[i] & 0xFF;
            if (frame.size() == 0 && b == 0xFF) {
                if (++syncBytes >= 3) {
                    syncBytes = 0;
                    synced = true;
                    toHost.write(new byte[] {-1, -1, -1}, 0, 3);
                    answer(3, 1, status);
                }
                continue;
            }
            syncBytes = 0;
            frame.write(b);
            byte[] bytes = frame.toByteArray();
            if (bytes.length == (bytes[0] & 0xFF) + 1) {
                frame.reset();
                if (b == 0xFF) {
                    received(bytes);
                }
            }
        }
        notifyAll();
    }

    private void received(byte[] bytes) {
        received.add(bytes);
        int type = bytes[1] & 0xFF;
        if (type == 0x22) {
            long due = Math.max(System.nanoTime(), nextAck);
            nextAck = due + 20_000_000L;
            acks.add(new long[] {due, bytes[2] & 0xFF});
        } else if (type == 0x20) {
            answer(3, 0x21, 0);
        } else if (type == 0x02) {
            answer(3, 1, status);
        }
    }

    private synchronized void answer(int... bytes) {
        for (int b : bytes) {
            toHost.write(b);
        }
        toHost.write(0xFF);
        notifyAll();
    }

    /** Bytes for the host, at most length, waiting up to timeoutMillis; -1 when none came. */
    synchronized int read(byte[] buffer, int offset, int length, int timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (true) {
            long now = System.nanoTime();
            while (!acks.isEmpty() && acks.peek()[0] <= now) {
                answer(4, 0x23, (int) acks.poll()[1], 0);
            }
            if (toHost.size() > 0) {
                break;
            }
            if (now >= end || !open) {
                return adapter == Adapter.FTDI ? status(buffer, offset) : -1;
            }
            long wake = acks.isEmpty() ? end : Math.min(end, acks.peek()[0]);
            try {
                wait(Math.max((wake - now) / 1_000_000L, 1));
            } catch (InterruptedException e) {
                return -1;
            }
        }
        int start = offset;
        if (adapter == Adapter.FTDI) {
            offset = status(buffer, offset);
            length = Math.min(length, 64) - 2;
        }
        byte[] waiting = toHost.toByteArray();
        int count = Math.min(length, waiting.length);
        System.arraycopy(waiting, 0, buffer, offset, count);
        toHost.reset();
        toHost.write(waiting, count, waiting.length - count);
        return offset - start + count;
    }

    /** The two modem status bytes that lead each packet of an FTDI chip. */
    private static int status(byte[] buffer, int offset) {
        buffer[offset] = 0x01;
        buffer[offset + 1] = 0x60;
        return offset + 2;
    }

    /** A header frame from the radio's user: type 3, 45 bytes. */
    public void sendHeader(String rpt2, String rpt1, String ur, String my, String suffix) {
        byte[] header = new byte[45];
        header[0] = 44;
        header[1] = 3;
        put(header, 5, rpt2, 8);
        put(header, 13, rpt1, 8);
        put(header, 21, ur, 8);
        put(header, 29, my, 8);
        put(header, 37, suffix, 4);
        header[44] = -1;
        send(header);
    }

    /** A voice frame: type 16, 17 bytes, seq 0..20; the last one carries 0x40. */
    public void sendVoice(int seq, boolean last) {
        byte[] voice = new byte[17];
        voice[0] = 16;
        voice[1] = 16;
        voice[3] = (byte) (seq | (last ? 0x40 : 0));
        for (int i = 4; i < 16; i++) {
            voice[i] = (byte) (seq + i);
        }
        voice[16] = -1;
        send(voice);
    }

    private synchronized void send(byte[] bytes) {
        toHost.write(bytes, 0, bytes.length);
        notifyAll();
    }

    private static void put(byte[] target, int offset, String text, int length) {
        byte[] bytes = String.format("%-" + length + "s", text).getBytes();
        System.arraycopy(bytes, 0, target, offset, length);
    }

    /** The frames of a type (0x20 header, 0x22 voice) that the radio received, in order. */
    public synchronized List<byte[]> frames(int type) {
        List<byte[]> frames = new ArrayList<>();
        for (byte[] bytes : received) {
            if ((bytes[1] & 0xFF) == type) {
                frames.add(bytes);
            }
        }
        return frames;
    }

    public boolean isSynced() {
        return synced;
    }
}
