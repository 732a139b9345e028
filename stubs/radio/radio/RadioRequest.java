/*
 * Part of the radio stand-in (see Radio.java): a UsbRequest on the radio's connection; what is
 * queued on the OUT endpoint goes to the radio.
 */
package radio;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(UsbRequest.class)
public class RadioRequest {
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        // Unlike Android's UsbRequest, which fills the buffer from an IN endpoint, this stub
        // refuses every IN request, so it never receives data.
        if (connection == null || endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return false;
        }
        Radio radio = ((RadioConnection) Shadow.extract(connection)).radio();
        if (radio == null || !radio.isOpen()) {
            return false;
        }
        byte[] bytes = new byte[length];
        buffer.duplicate().get(bytes, 0, length);
        radio.write(bytes, 0, length);
        return true;
    }

    @Implementation
    protected void close() {
        connection = null;
    }
}
