/*
 * Checks how MainActivity reacts to ExecutorUtils calls and to broadcasts with the app's action
 * strings. The cases covered are the status line, alert messages, a single progress dialog, the
 * button reset, the gateway's active-time stamp and the crash handler. Each call is followed by
 * Host.step, so the main looper delivers the work before anything is asserted.
 */
package jp.co.brisarix.rs_ms3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.crash.CrashHandler;
import app.gateway.link.GatewayBase;
import app.gateway.link.GatewayLink;
import app.ids.ResIds;
import app.notification.NotificationHelper;
import app.util.ExecutorUtils;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StatusAndDialogsTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Host.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private String status() {
        return ((TextView) main.findViewById(ResIds.txt_status)).getText().toString();
    }

    private static String alert() {
        // Steps first, so an alert posted to the main looper is showing before it is read.
        Host.step();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void logShowsTextOrResourceOnTheStatusLine() {
        ExecutorUtils.log("RPT2 : JA1YAA B");
        Host.step();
        assertEquals("RPT2 : JA1YAA B", status());

        // The MSG_INT1 extra carries a string resource id, and the status line shows the resolved
        // text.
        main.sendBroadcast(new Intent("jp.co.brisarix.rs_ms3a.broadcast.main.view.log").putExtra("MSG_INT1", R.string.APP_START));
        Host.step();
        assertEquals(main.getString(R.string.APP_START), status());
    }

    @Test
    public void errorMessagesShowAlerts() {
        ExecutorUtils.showError(R.string.USB_NOT_CONNECTED, 102);
        // The code is appended to the message in parentheses.
        assertEquals(main.getString(R.string.USB_NOT_CONNECTED) + "(102)", alert());

        main.sendBroadcast(new Intent("jp.co.brisarix.rs_ms3a.broadcast.main.view.error.message").putExtra("MSG_INT1", R.string.NETWORK_START_FAILED));
        assertEquals(main.getString(R.string.NETWORK_START_FAILED), alert());

        ExecutorUtils.showMessage("plain text");
        assertEquals("plain text", alert());
    }

    @Test
    public void progressShowsOnceAndGoes() {
        ExecutorUtils.showProgress();
        Host.step();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // A second showProgress keeps the same dialog instead of opening another one.
        ExecutorUtils.showProgress();
        Host.step();
        assertSame(progress, ShadowDialog.getLatestDialog());

        ExecutorUtils.hideProgress();
        Host.step();
        assertFalse(progress.isShowing());
        // Hiding the progress also leaves pendingGateway null.
        assertNull(main.pendingGateway);
    }

    @Test
    public void displayUpdateMakesTheButtonsFollowTheService() {
        main.setRunningState(true);
        // After resetState, the buttons return to idle even though the running state was set just
        // before.
        ExecutorUtils.resetState();
        Host.step();
        assertTrue(main.findViewById(ResIds.btn_start).isEnabled());
        assertFalse(main.findViewById(ResIds.btn_stop).isEnabled());
    }

    @Test
    public void activeTimeIsStampedForTheGateway() {
        // Set to zero first, so any stamp written by the broadcast shows up as a positive value.
        GatewayLink.lastActiveTime = 0;
        main.sendBroadcast(new Intent("jp.co.brisarix.rs_ms3a.broadcast.main.update.active.time"));
        Host.step();
        assertTrue(GatewayLink.lastActiveTime > 0);
    }

    @Test
    public void crashStopsRegisteredServicesCancelsNotificationAndPassesOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted first so that its cancellation by the handler can be
        // observed.
        notifications.notify(NotificationHelper.NotificationType.ComService.id, NotificationHelper.createServiceNotification(app));
        // The app has installed a CrashHandler as the default handler; otherwise this cast fails.
        CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // The handler that receives the passed-on crash is replaced with a recorder, so the
        // exception never reaches the test runner.
        handler.defaultHandler = (thread, throwable) -> passedOn.add(throwable);

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        // Joining the thread means the handler has finished before the assertions run.
        crashing.join();

        assertEquals("crash", passedOn.get(0).getMessage());
        assertNull(shadowOf(notifications).getNotification(NotificationHelper.NotificationType.ComService.id));
        // The handler's stop request for GatewayBase is recorded by the shadow application.
        assertEquals(GatewayBase.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
