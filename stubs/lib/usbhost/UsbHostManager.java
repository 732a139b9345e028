/*
 * Stand-in for the FTDI D2XX-style library's manager, which can't be had: the same class as
 * b.b.a.b_2, reached through getInstance, with the set of extra devices it takes.
 */
package usbhost;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class UsbHostManager extends b.b.a.b_2 {
    /** Devices taken beside FTDI's own vendor (0x0403). */
    public static final Set<VidPid> supportedDevices = new HashSet<>();
    private static UsbHostManager instance;

    public static class ManagerException extends Exception {
        public ManagerException(String message) {
            super(message);
        }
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
}
