/*
 * Stand-in for the support library's notification builder, which no registry here serves: the
 * fields that NotificationHelper sets, built through android.app.Notification.Builder.
 */
package a.c.e;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class b_2 {
    /** Carries icon and flags into the built notification. */
    public final Notification N = new Notification();
    public int l;
    public String z;
    public boolean x;
    public boolean y;
    public CharSequence d;
    public CharSequence e;
    public String t;
    public PendingIntent f;
    private final Context context;
    private final String channelId;
    private Bitmap largeIcon;

    public b_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public b_2 a(Bitmap icon) {
        largeIcon = icon;
        return this;
    }

    /** l priority, z group, x shows the time, y stays on this device, t sort key. */
    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setContentTitle(d)
                .setContentText(e)
                .setContentIntent(f)
                .setPriority(l)
                .setGroup(z)
                .setShowWhen(x)
                .setLocalOnly(y)
                .setSortKey(t)
                .setSmallIcon(N.icon)
                .setLargeIcon(largeIcon);
        Notification notification = builder.build();
        notification.flags |= N.flags;
        return notification;
    }
}
