/*
 * Posts and cancels notifications through a NotificationManager that is looked up lazily and kept
 * in a static field. On API 26 and later, the first post also creates a channel with id "default",
 * and every notification is built against that channel id. cancelNotification does nothing until
 * some notification has been shown, because the manager is only obtained there. Progress, icon,
 * click intent and sound are applied only when given. showLed chooses between a green blinking
 * light and a notification that cannot be cleared.
 */
package breeze.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {
    private static NotificationManager notificationManager;

    /**
     * 取消通知
     */
    public static void cancelNotification(int Id) {
        if (notificationManager != null) {
            notificationManager.cancel(Id);
        }
    }

    /**
     * 显示一条通知,如果需要取消或更新,则需要保存该通知的id
     * @param context
     * @param ID 通知id
     * @param smallIcon 小图标资源id
     * @param contentTitle 标题
     * @param contentText 文本
     * @param pendingIntent 点击后的操作
     * @param autoCancel 点击后是否取消通知
     * @param ring 是否使用默认声音
     */
    public static void showNotification(Context context, int ID, int smallIcon, CharSequence contentTitle, CharSequence contentText, PendingIntent pendingIntent, boolean autoCancel, boolean ring) {
        // The short form always turns the light on and shows no progress bar, because it passes
        // showLed true and progress -1.
        showNotificationWithOptions(context,ID,smallIcon,contentTitle,contentText,pendingIntent,autoCancel,ring,true,-1);
    }

    /**
     * 显示通知(完整版)
     */
    public static void showNotificationWithOptions(Context context,int id,int smallIcon,CharSequence contentTitle,CharSequence contentText,PendingIntent pendingIntent,boolean autoCancel,boolean ring,boolean showLed,int progress) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26 a notification shows only on a channel, and the app targets 28.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("default", "default", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setAutoCancel(autoCancel);
        // A progress of 0 or more draws a determinate bar out of 100, so 40 fills 40%; a negative
        // value leaves the bar out.
        if (progress >= 0) {
            builder.setProgress(100,progress,false);
        }
        // A resource id of zero or below is skipped, leaving the builder without a small icon.
        if (smallIcon > 0) {
            builder.setSmallIcon(smallIcon);
        }
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        if (ring) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        Notification notification = builder.build();
        if (showLed == false) {
            // FLAG_NO_CLEAR is OR-ed onto the builder's flags, so clear-all does not remove it and
            // auto-cancel still does.
            notification.flags |= Notification.FLAG_NO_CLEAR;
        } else {
            notification.ledARGB = Color.GREEN;
            notification.ledOffMS = 3000;
            notification.ledOnMS = 3000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        notificationManager.notify(id,notification);
    }
}
