/*
 * Creates a low-importance notification channel and builds a notification on it; tapping the
 * notification opens this app's system details page. Returns null when running below O or when the
 * notification service is unavailable, so callers must check the result before posting it.
 */
package app.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class NotificationHelper
{
    public static Notification createNotification(final Context context, final String channelId, final String channelName, final String title,
            final int iconId, final boolean autoCancel, final String message)
    {
        Notification notification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second channel, so
            // repeated calls with the same channelId reuse it.
            final NotificationChannel nc = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            if (nm != null)
            {
                nm.createNotificationChannel(nc);

                final Intent appIntent = new Intent();
                appIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                appIntent.setData(Uri.parse("package:" + context.getPackageName()));
                // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one pending
                // intent for this settings intent. FLAG_IMMUTABLE keeps the receiving side from
                // filling in or changing the intent.
                final PendingIntent pendingAppIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                final Notification.Builder builder = new Notification.Builder(context, channelId);
                builder.setContentTitle(title);
                builder.setSmallIcon(iconId);
                // A null or empty message leaves the content text unset, so only the title shows.
                if (message != null && !message.equals(""))
                    builder.setContentText(message);

                builder.setAutoCancel(autoCancel);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentIntent(pendingAppIntent);
                notification = builder.build();
            }
        }

        return notification;
    }
}
