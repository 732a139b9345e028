/*
 * Stands in for the parts of Android that tests need around Robolectric. start clears state, turns
 * on the USB host feature, prepares an unstarted controller and a binder for UsbComService and
 * BluetoothService, and starts a daemon thread that moves the shadow clock forward by real elapsed
 * time. step runs the main looper one task at a time and calls serviceLifecycle after each task.
 * serviceLifecycle turns the start and stop intents recorded by the shadow application into
 * create, startCommand or destroy calls, and publishes the running set to ActivityManager.
 * runUntil and run repeat step within real-time limits. stop tears everything down and clears
 * static references, so each start needs a matching stop.
 */
package jp.co.brisarix.rs_ms3a;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsbManager;

import app.gateway.link.BluetoothService;
import app.gateway.link.GatewayLink;
import jp.co.brisarix.library.communication.UsbComService;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

/**
 * The host's part that Robolectric leaves out: its clock runs with real time while the app's
 * threads work, the main looper runs, services start, bind and stop as Android runs them, and the
 * user answers the USB permission request with yes.
 */
public final class Host {
    /**
     * Holds one controller per service class. LinkedHashMap keeps insertion order, so typeOf scans
     * the classes in the order they were prepared.
     */
    private static final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Holds the service classes that are created and started, in start order. serviceLifecycle
     * reports this list as the running services.
     */
    private static final List<Class<? extends Service>> running = new ArrayList<>();
    /**
     * The loop keeps running only while this field points at its own thread. Setting it to null in
     * stop, or replacing it in a later start, makes the old clock thread exit.
     */
    private static Thread clock;

    private Host() {
    }

    /** Starts the clock and makes the app's services ready to bind. */
    public static void start() {
        services.clear();
        running.clear();
        // The app sees the device as a USB host only because this feature flag is set.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_USB_HOST, true);
        prepare(UsbComService.class);
        prepare(BluetoothService.class);
        // Saved so the clock loop also ends once the test thread that started it has died.
        final Thread owner = Thread.currentThread();
        clock = new Thread(() -> {
            long last = System.nanoTime();
            while (owner.isAlive() && clock == Thread.currentThread()) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                // Each pass advances the shadow clock by the measured gap. For example, a 2 ms
                // sleep that took 2.3 ms advances it by 2.3 ms, so delayed looper tasks come due
                // at real-time pace.
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                last = now;
            }
        }, "host-clock");
        // As a daemon, the clock thread never keeps the JVM alive after the tests finish.
        clock.setDaemon(true);
        clock.start();
    }

    /** Stops the gateway and every service, as the system does when the app's process ends. */
    public static void stop() {
        GatewayLink.INSTANCE.stop();
        // The loop variable shadows the field, hence the Host.running qualifier. The list itself
        // is cleared by the next start, not here.
        for (Class<? extends Service> running : new ArrayList<>(Host.running)) {
            services.get(running).destroy();
        }
        // Clearing these static references keeps the next test from seeing this test's service,
        // connection or component.
        GatewayLink.INSTANCE.service = null;
        GatewayLink.INSTANCE.connection = null;
        MyApplication.component = null;
        clock = null;
    }

    private static void prepare(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        // The controller is built but not created. get() still returns the instance, so a binder
        // from its inner class can be registered before the service starts.
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
        Service service = controller.get();
        // Any type other than UsbComService is cast to BluetoothService, so only these two classes
        // can be prepared.
        IBinder binder = service instanceof UsbComService
                ? ((UsbComService) service).new LocalBinder()
                : ((BluetoothService) service).new BluetoothBinder();
        // Registers the binder for the intent, so a bindService call from the app receives it and
        // the matching component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        services.put(type, controller);
    }

    @SuppressWarnings("unchecked")
    private static void serviceLifecycle() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = typeOf(intent);
            // A start intent for a class that is already running is dropped, so onStartCommand
            // runs once per creation. Intents for unknown classes are skipped.
            if (type != null && !running.contains(type)) {
                services.get(type).create().startCommand(0, 1);
                running.add(type);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            Class<? extends Service> type = typeOf(intent);
            if (type != null && running.remove(type)) {
                services.get(type).destroy();
                // After destroy, a fresh controller and binder are prepared, so a later start or
                // bind gets a new instance rather than the destroyed one.
                prepare(type);
            }
        }
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<? extends Service> type : running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, type);
            infos.add(info);
        }
        // The app's queries for running services see exactly the classes in running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> typeOf(Intent intent) {
        // Intents without a component are ignored, since their class cannot be matched.
        if (intent.getComponent() == null) {
            return null;
        }
        for (Class<? extends Service> type : services.keySet()) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return type;
            }
        }
        return null;
    }

    /** Runs the main looper's due tasks once, starting and stopping services on the way. */
    public static void step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs before the first task and after every task, so a service started by one task is
        // created before the next task runs.
        serviceLifecycle();
        while (!looper.isIdle()) {
            looper.runOneTask();
            serviceLifecycle();
        }
    }

    /** Lets the app run until the condition holds; false when it still fails after timeoutMillis. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is in real nanoseconds; for example, 250 ms becomes now + 250,000,000.
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (true) {
            step();
            // The condition is checked after a step and before the deadline, so at least one step
            // always runs, and a condition that already holds passes even with a zero limit.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                // The 5 ms pause gives the app's worker threads and the clock thread time to make
                // progress between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interruption is reported as a failed wait.
                return false;
            }
        }
    }

    /** Lets the app run for the given real time. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Opens the activity that the app started last, as the system does. */
    public static android.app.Activity launchStartedActivity() {
        // This consumes the started-activity intent. Callers must make sure one exists, as
        // LaunchTest does by peeking for it first.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends android.app.Activity> type;
        try {
            // The named class must be an Activity subclass, or asSubclass throws
            // ClassCastException.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The permission dialog of the system, answered with yes. */
    @Implements(UsbManager.class)
    public static class UsbPermissionDialog extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            // Permission is granted before the answer is sent, so the app's receiver finds the
            // device already permitted.
            grantPermission(device);
            // The answer goes back through the app's own PendingIntent and carries the device
            // together with EXTRA_PERMISSION_GRANTED set to true.
            Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            try {
                pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
