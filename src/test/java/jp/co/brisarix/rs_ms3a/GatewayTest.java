/*
 * Robolectric tests that drive MainActivity's start and stop buttons against a simulated radio
 * from Radio.attach, with Host advancing the clock, the main looper and service lifecycles between
 * steps. Before each test, setUp starts Host, stores a management server address and a gateway
 * call sign in AllowList, and builds a fresh activity. After each test, tearDown stops the gateway
 * and every service. The helpers read state from the two buttons and from GatewayLink's static
 * fields. Every wait goes through Host.runUntil with a real-time limit, so a condition that never
 * holds fails its assertion instead of hanging the run.
 */
package jp.co.brisarix.rs_ms3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.gateway.link.BaseService;
import app.gateway.link.GatewayLink;
import app.ids.ResIds;
import app.notification.AllowList;
import app.notification.NotificationHelper;
import jp.co.brisarix.library.communication.UsbComService;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;
import jp.co.brisarix.rs_ms3a.approot.PopupActivity;
import radio.Radio;
import radio.RadioConnection;
import radio.RadioRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioConnection.class, RadioRequest.class, Host.UsbPermissionDialog.class})
public class GatewayTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // Host must start before the activity is built, so the clock thread and the service
        // binders exist when MainActivity first runs.
        Host.start();
        AllowList.ManagementServerAddress.setValue("localhost");
        // The stored call sign has a space and a one-letter suffix; the second test shows that a
        // value without the suffix makes start fail with GW_CALLSIGN_INCORRECT.
        AllowList.GatewayCallSign.setValue("JA1YAA A");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    static void tap(MainActivity main, int id) {
        // Lets the app run for 250 ms of real time before the click, so queued looper tasks and
        // service starts or stops finish first.
        Host.run(250);
        main.findViewById(id).performClick();
    }

    static boolean running(MainActivity main) {
        // Both buttons must agree, so a moment when both are enabled or both disabled counts as
        // neither running nor idle.
        return !main.findViewById(ResIds.btn_start).isEnabled() && main.findViewById(ResIds.btn_stop).isEnabled();
    }

    static boolean idle(MainActivity main) {
        return main.findViewById(ResIds.btn_start).isEnabled() && !main.findViewById(ResIds.btn_stop).isEnabled();
    }

    /** Taps start and waits until the gateway runs with the radio synced. */
    static void start(MainActivity main, Radio radio) {
        tap(main, ResIds.btn_start);
        // Waits up to 30 s for four separate signals: the buttons, GatewayLink's static running
        // flag, the simulated radio's own sync, and the USB poll task's synced flag.
        assertTrue(Host.runUntil(() -> running(main) && GatewayLink.running && radio.isSynced()
                && GatewayLink.INSTANCE.getUsbPollTask().synced, 30_000));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static boolean stopped(MainActivity main, Radio radio) {
        // A stop counts as complete only when all five hold: the buttons are idle, the link flag
        // is cleared, the service reference is null, the radio is closed and the ComService
        // notification is gone.
        return idle(main) && !GatewayLink.running && GatewayLink.INSTANCE.service == null && !radio.isOpen()
                && shadowOf(notifications()).getNotification(NotificationHelper.NotificationType.ComService.id) == null;
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null only when no alert dialog has been shown; String.valueOf turns a dialog with
        // a null message into the text "null" instead of throwing.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void startAsksPermissionConnectsAndStopEndsEverything() throws Exception {
        Radio radio = Radio.attach(Radio.Adapter.DIRECT, false);
        start(main, radio);
        assertNotNull(shadowOf(notifications()).getNotification(NotificationHelper.NotificationType.ComService.id));

        tap(main, ResIds.btn_stop);
        assertTrue(Host.runUntil(() -> stopped(main, radio), 20_000));
        // Binding a new socket on port 40000 throws if the app still holds that UDP port, so this
        // line checks that stopping released it.
        new DatagramSocket(40000).close();
    }

    @Test
    public void withoutRadioOrWithBadSettingsStartShowsWhy() {
        tap(main, ResIds.btn_start);
        // The expected text is the USB_NOT_CONNECTED string with the code in parentheses, for
        // example "...(102)", the format that showError also produces in StatusAndDialogsTest.
        String noRadio = main.getString(R.string.USB_NOT_CONNECTED) + "(102)";
        assertTrue(Host.runUntil(() -> noRadio.equals(alert()), 15_000));

        // Stores a call sign without its suffix and builds a new activity; start must then refuse
        // with GW_CALLSIGN_INCORRECT and leave the buttons idle.
        AllowList.GatewayCallSign.setValue("JA1YAA");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, ResIds.btn_start);
        assertTrue(Host.runUntil(() -> main.getString(R.string.GW_CALLSIGN_INCORRECT).equals(alert()), 15_000));
        assertTrue(idle(main));
    }

    @Test
    public void silentRadioEndsWithCode202() {
        Radio radio = Radio.attach(Radio.Adapter.DIRECT, true);
        // A muted radio never answers. The 45 s limit is longer than the other waits, leaving the
        // app time to give up and report code 202.
        radio.mute = true;
        tap(main, ResIds.btn_start);
        String noSync = main.getString(R.string.USB_NOT_CONNECTED) + "(202)";
        assertTrue(Host.runUntil(() -> noSync.equals(alert()), 45_000));
        assertTrue(Host.runUntil(() -> stopped(main, radio), 20_000));
    }

    @Test
    public void attachedRadioWithPermissionConnectsByItselfAndDetachStops() {
        Radio radio = Radio.attach(Radio.Adapter.DIRECT, true);
        // No button is tapped here; the attach broadcast alone must bring the gateway to running.
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, radio.device));
        assertTrue(Host.runUntil(() -> running(main) && radio.isSynced(), 30_000));

        // The radio is detached on the simulated side before the broadcast, so the device is
        // already gone when the app handles the detach.
        radio.detach();
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, radio.device));
        assertTrue(Host.runUntil(() -> stopped(main, radio), 20_000));
    }

    @Test
    public void notificationPopupEndsTheServiceOnlyOnYes() {
        Radio radio = Radio.attach(Radio.Adapter.DIRECT, true);
        start(main, radio);

        // The No button finishes the popup and reopens MainActivity, and the gateway must still be
        // running 500 ms later. The Yes button on a second popup also reopens MainActivity but
        // ends everything.
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class).setup().get();
        popup.findViewById(R.id.btn_serviceend_no).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        Host.run(500);
        assertTrue(running(main));

        popup = Robolectric.buildActivity(PopupActivity.class).setup().get();
        popup.findViewById(R.id.btn_serviceend_yes).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Host.runUntil(() -> stopped(main, radio), 20_000));
        assertFalse(GatewayLink.running);
    }

    @Test
    public void writeOfPartOfABufferSendsThatPartToTheRadio() {
        Radio radio = Radio.attach(Radio.Adapter.DIRECT, true);
        start(main, radio);
        byte[] buffer = {9, 3, 0x55, 7, -1, 9};
        // write(buffer, 1, 4) takes the four bytes from offset 1: {3, 0x55, 7, -1}. The 9 at each
        // end must not reach the radio.
        assertEquals(BaseService.Success.SUCCESS, ((UsbComService) GatewayLink.INSTANCE.service).write(buffer, 1, 4));
        assertTrue(Host.runUntil(() -> radio.frames(0x55).size() == 1, 5_000));
        // Index 2 of the received frame holds 7, which is also index 2 of the written slice, so
        // the slice was sent starting at its offset.
        assertEquals(7, radio.frames(0x55).get(0)[2]);
    }
}
