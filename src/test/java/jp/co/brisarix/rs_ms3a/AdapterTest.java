/*
 * Starts the gateway against a simulated radio behind different USB adapters, checking which
 * driver the running USB service holds and what the user is shown when the adapter will not open.
 * Setup points the management server at localhost and stores the callsign JA1YAA A, which passes
 * isValidCallSign for type 1, before the main activity is built, so the start button finds valid
 * settings.
 */
package jp.co.brisarix.rs_ms3a;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.gateway.link.GatewayLink;
import app.ids.ResIds;
import app.notification.AllowList;
import app.usb.FtdiSerialDriver;
import app.usb.UsbSerialPort;
import jp.co.brisarix.library.communication.UsbComService;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;
import radio.Radio;
import radio.RadioConnection;
import radio.RadioRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioConnection.class, RadioRequest.class})
public class AdapterTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Host.start();
        AllowList.ManagementServerAddress.setValue("localhost");
        AllowList.GatewayCallSign.setValue("JA1YAA A");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void radioBehindFtdiAdapterConnectsThroughUsbSerialPort() {
        Radio radio = Radio.attach(Radio.Adapter.FTDI, true);
        GatewayTest.start(main, radio);
        // The driver field of the service held by GatewayLink.INSTANCE shows which path the FTDI
        // adapter took; the PL2303 case expects the other class.
        assertTrue(((UsbComService) GatewayLink.INSTANCE.service).driver instanceof UsbSerialPort);
    }

    @Test
    public void radioBehindPl2303AdapterConnectsThroughFtdiSerialDriver() {
        Radio radio = Radio.attach(Radio.Adapter.PL2303, true);
        GatewayTest.start(main, radio);
        assertTrue(((UsbComService) GatewayLink.INSTANCE.service).driver instanceof FtdiSerialDriver);
    }

    @Test
    public void adapterThatFailsToOpenReportsTheDriverCodePlus100() {
        Radio radio = Radio.attach(Radio.Adapter.FTDI, true);
        radio.brokenAdapter = true;
        GatewayTest.tap(main, ResIds.btn_start);
        // The expected alert follows showError's text(code) form, so it is the resource text with
        // 109 in parentheses.
        String failed = main.getString(R.string.USB_NOT_CONNECTED) + "(109)";
        assertTrue(Host.runUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && failed.equals(String.valueOf(shadowOf(dialog).getMessage()));
        }, 20_000));
        // After the failure GatewayTest.idle must turn true within its own limit.
        assertTrue(Host.runUntil(() -> GatewayTest.idle(main), 10_000));
    }
}
