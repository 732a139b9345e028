/*
 * Application subclass that, on process start, publishes itself through a static field, installs
 * crash handling and, from API 26, creates the notification channel group and channel for the
 * ComService notification type. The static accessors read the shared instance and gateway fields,
 * so getInstance and getContext only work after onCreate has run. getController narrows the stored
 * gateway to GatewayLink.
 */
package jp.co.brisarix.rs_ms3a.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.crash.CrashHandler;
import app.gateway.link.GatewayBase;
import app.gateway.link.GatewayLink;
import app.ui.AppContextHolder;
import app.notification.NotificationHelper;

import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.brisarix.rs_ms3a.R;

public class MyApplication extends Application {
    /**
     * Throws Kotlin's UninitializedPropertyAccessException instead of returning null when called
     * before onCreate has assigned instance.
     */
    public static final MyApplication getInstance() {
        MyApplication myApplication = instance;
        if (myApplication == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
        }
        return myApplication;
    }

    public static final Context getContext() {
        return getInstance().getApplicationContext();
    }

    public static final GatewayBase getComponent() {
        return component;
    }

    /**
     * Yields null both when no gateway is stored and when the stored one is not a GatewayLink, so
     * callers must null-check the result.
     */
    public static final GatewayLink getController() {
        GatewayBase gatewayBase = component;
        if (!(gatewayBase instanceof GatewayLink)) {
            gatewayBase = null;
        }
        return (GatewayLink) gatewayBase;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the static accessors work for everything called later in this method.
        instance = this;
        NotificationHelper.cancelNotification(getApplicationContext());
        AppContextHolder.applicationRef = new WeakReference<>(this);
        NotificationHelper.smallIcon = R.drawable.icom_s;
        NotificationHelper.largeIcon = R.drawable.app_icon;
        Context applicationContext = getApplicationContext();
        CrashHandler crashHandler = new CrashHandler(applicationContext);
        // Creates the list on demand so the add below cannot hit a null list.
        if (crashHandler.serviceClasses == null) {
            crashHandler.serviceClasses = new ArrayList<>();
        }
        crashHandler.serviceClasses.add(GatewayBase.class);
        // The handler is installed only after its service class list is complete, and it then
        // covers every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.NotificationType notificationType = NotificationHelper.NotificationType.ComService;
            // The group name comes from titleResId, the channel name from descriptionResId and the
            // description text from nameResId.
            String groupId = notificationType.groupKey;
            String groupName = getResources().getString(notificationType.titleResId);
            String channelId = notificationType.channelId;
            String channelName = getResources().getString(notificationType.descriptionResId);
            int importance = notificationType.importance.value;
            String description = getResources().getString(notificationType.nameResId);
            boolean lightsEnabled = notificationType.lightsEnabled;
            int lightColor = notificationType.lightColor;
            boolean vibrationEnabled = notificationType.vibrationEnabled;
            // Group creation has its own try, so a failure there is swallowed and channel creation
            // below still runs.
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return;
                }
                if (groupId != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
                    }
                }
            } catch (Exception e) {
            }
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                if (groupId != null) {
                    notificationChannel.setGroup(groupId);
                }
                // 0 is Notification.VISIBILITY_PRIVATE.
                notificationChannel.setLockscreenVisibility(0);
                if (description != null) {
                    notificationChannel.setDescription(description);
                }
                notificationChannel.enableLights(lightsEnabled);
                // A color of 0 counts as unset, so the channel keeps its default light color.
                if (lightsEnabled && lightColor != 0) {
                    notificationChannel.setLightColor(lightColor);
                }
                notificationChannel.enableVibration(vibrationEnabled);
                notificationManager.createNotificationChannel(notificationChannel);
            } catch (Exception e) {
            }
        }
    }

    public static MyApplication instance;
    /**
     * This class only reads the gateway; getComponent returns whatever is stored, including null.
     */
    public static GatewayBase component;
}
