/*
 * Builds and cancels the status-bar notification for a long-running service, taking its id,
 * channel, group and priority from the single enum constant ComService. createServiceNotification
 * asks buildNotificationBuilder for a builder carrying title, priority, group and tap action, then
 * adds ongoing state, text and icons before building it. Both return null instead of throwing when
 * a step inside their try fails. cancelNotification removes the same notification by ComService's
 * id. The static icon fields are shared state to set before creating a notification, and truncate
 * caps both texts placed on the builder.
 */
package app.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import jp.co.brisarix.rs_ms3a.R;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;
import jp.co.brisarix.rs_ms3a.approot.PopupActivity;

/**
 * 通知パネルでの利用
 * */
public class NotificationHelper {
    /**
     * Icon ids read only by createServiceNotification: smallIcon goes to setSmallIcon and
     * largeIcon is decoded into a Bitmap. Both stay 0 until assigned.
     */
    public static int smallIcon;
    public static int largeIcon;

    /**
     * サービスの通知設定
     */
    public enum NotificationType
    {
        /**
         * サービスの通知
         */
        ComService(3924, "notify_com_service", R.string.notification_group_service_title, null,
                R.string.notification_service_title, "co.jp.icom.rs_ms3a.service", R.string.notification_none,
                "service", R.string.notification_service_description, Importance.LOW, false, 0, false);

        /**
         * The service channel neither lights nor vibrates.
         */
        public final boolean lightsEnabled = false;
        public final boolean vibrationEnabled = false;

        /**
         * ComService passes id 3924, a null tag and Importance.LOW, and its channelId and groupKey
         * strings become the builder's channel and group. The service notification therefore gets
         * priority -1 and no sort key.
         */
        NotificationType(int id, String notifyKey, int titleResId, String tag, int descriptionResId, String channelId,
                int noneResId, String groupKey, int nameResId, Importance importance, boolean shownOnLockScreen,
                int lightColor, boolean showBadge)
        {
            this.id = id;
            this.titleResId = titleResId;
            this.tag = tag;
            this.descriptionResId = descriptionResId;
            this.channelId = channelId;
            this.groupKey = groupKey;
            this.nameResId = nameResId;
            this.importance = importance;
            this.shownOnLockScreen = shownOnLockScreen;
            this.lightColor = lightColor;
            this.showBadge = showBadge;
        }

        /**
         * 識別ID
         */
        public final int id;

        /**
         * タイトル
         */
        public final int titleResId;

        /**
         * タグ
         */
        public final String tag;

        /**
         * 説明
         */
        public final int descriptionResId;

        /**
         * チャンネルID
         */
        public final String channelId;

        /**
         * グループキー
         */
        public final String groupKey;

        /**
         * 名前
         */
        public final int nameResId;

        /**
         * 重要度(Notificationのpriorityを設定)
         */
        public final Importance importance;

        /**
         * ロック画面で通知を表示する
         */
        public final boolean shownOnLockScreen;

        /**
         * ライトの色
         */
        public final int lightColor;

        /**
         * 通知ドットを表示するか
         */
        public final boolean showBadge;
    }

    /**
     * 重要度
     */
    @SuppressLint("InlinedApi")
    public enum Importance
    {
        /**
         * 重要度：無し
         */
        NONE(0, -2),

        /**
         * 重要度：最小
         */
        MIN(1, -2),

        /**
         * 重要度：低
         */
        LOW(2, -1),

        /**
         * 重要度：デフォルト
         */
        DEFAULT(3, 0),

        /**
         * 重要度：高
         */
        HIGH(4, 1),

        /**
         * 重要度：最大
         */
        MAX(5, 2),
        ;

        /**
         * 重要度
         */
        public final int value;

        /**
         * 優先度(Notificationのpriorityを設定するときに使用)
         */
        public final int priority;

        /**
         * value follows the 0 to 5 scale of NotificationManager's IMPORTANCE_ levels, and priority
         * the -2 to 2 scale of Notification's PRIORITY_ levels. NONE and MIN share -2, the lowest
         * priority. Only priority is read in this class, by buildNotificationBuilder.
         */
        Importance(int value, int priority)
        {
            this.value = value;
            this.priority = priority;
        }
    }

    /**
     * サービスの通知を削除する
     *
     * @param context the context
     */
    public static void cancelNotification(Context context) {
        // getSystemService can return null, so the cancel is skipped rather than throwing.
        // Cancelling by id alone matches a notification posted with that id and no tag.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null) {
            notificationManager.cancel(NotificationType.ComService.id);
        }
    }

    /**
     * サービスの起動通知
     */
    public static Notification createServiceNotification(final Context context)
    {
        // Stays null if any step in the try fails, including a null builder from
        // buildNotificationBuilder, whose first use then throws; callers must check the result for
        // null.
        Notification notification = null;
            try {
                final Notification.Builder builder = buildNotificationBuilder(context, NotificationType.ComService);

                // Adds only the ongoing-event bit to the flags.
                builder.setOngoing(true);

                CharSequence contentText = context.getString(R.string.APP_START);
                // Text over 5120 characters is cut to its first 5120; shorter text passes
                // unchanged.
                builder.setContentText(truncate(contentText, 5120));
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), largeIcon);
                builder.setLargeIcon(bm);
                builder.setSmallIcon(smallIcon);
                notification = builder.build();
            } catch (Exception e) {
            }
            return notification;
    }

    /**
     * 通知ビルダーの生成
     */
    @SuppressWarnings("deprecation")
    public static Notification.Builder buildNotificationBuilder(Context context, NotificationType notificationType)
    {
        Notification.Builder builder = null;
        // These lookups sit outside the try, so a missing resource throws to the caller;
        // createServiceNotification's catch turns that into a null result.
        final CharSequence title = context.getResources().getString(R.string.app_name);

            final String channelId = notificationType.channelId;
            final String tag = notificationType.tag;
            context.getResources().getString(notificationType.descriptionResId);
            try {
                PendingIntent contentIntent;

                // The service notification opens PopupActivity when tapped. With request code 0
                // and flags 0, a later call for an equal intent returns the existing
                // PendingIntent.
                if(NotificationType.ComService == notificationType) {
                    Intent intent = new Intent(context, PopupActivity.class);
                    contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
                } else {
                    Intent intent = new Intent(context, MainActivity.class);
                    contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
                    if (contentIntent == null) {
                        Intent otherIntent = new Intent();
                        contentIntent = PendingIntent.getActivity(context, 0, otherIntent, 0);
                    }
                }

                // This two-argument constructor needs API level 26 or later, and the channel id
                // decides which notification channel the result belongs to.
                builder = new Notification.Builder(context, channelId);
                // For ComService this is LOW's priority, -1; on API 26 and later the channel's
                // importance governs instead.
                builder.setPriority(notificationType.importance.priority);
                builder.setGroup(notificationType.groupKey);
                builder.setShowWhen(true);
                // Local-only keeps the notification from being bridged to other devices.
                builder.setLocalOnly(true);

                builder.setContentTitle(truncate(title, 5120));
                // A null tag, as ComService has, leaves the sort key unset.
                if(tag != null)
                {
                    builder.setSortKey(tag);
                }

                if(contentIntent != null)
                {
                    builder.setContentIntent(contentIntent);
                }

                // Returns from inside the try; the method yields null only when an exception was
                // caught.
                return builder;
            } catch (Exception e) {
                builder = null;
            }
        return builder;
    }

    /**
     * Truncates the given {@link CharSequence} to at most {@code length} characters.
     *
     * @param s the {@link CharSequence} to be truncated, may be null
     * @param length the maximum number of characters
     * @return the truncated {@link CharSequence}
     */
    static CharSequence truncate( CharSequence s, int length )
    {
        // Example: with length 5120, a 6000-character title yields its first 5120 characters,
        // while a 20-character one, or null, comes back as the same reference.
        return s != null && s.length() > length ? s.subSequence( 0, length ) : s;
    }
}
