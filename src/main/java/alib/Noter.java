/*
 * Posts a system notification with the given title, text and tap intent, choosing the builder path
 * by SDK level. Each call takes a new id from a static counter, so notifications stack instead of
 * replacing each other, and the counter restarts with the process. Any failure is traced and
 * nothing is shown.
 */
package alib;

import air.pool.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

public class Noter {

    private static int notifyId=0;
    public static void pushMessage(final Context context, String message, String title, PendingIntent intent){
        try {
            Notification.Builder noteBuilder = new Notification.Builder(context)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis());
            Notification note = null;
            NotificationManager noteManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The package name serves as the channel id; creating a channel whose id already
                // exists does not add a second one.
                String channelId = context.getPackageName();
                NotificationChannel channel = new NotificationChannel(channelId, "default", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.setShowBadge(true);
                noteManager.createNotificationChannel(channel);
                note = noteBuilder.setChannelId(channelId).build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                note = noteBuilder.build();
            } else {
                // Below API 16 build() is not available, so the older getNotification is used.
                note = noteBuilder.getNotification();
            }

            noteManager.notify(notifyId++, note);
        }catch(Throwable t){
            Patch.trace("pushMessage:%s",t.toString());
        }
    }
}
