/*
 * Builds the notification shown for both locally scheduled alarms and server-polled messages.
 * Sound, icon and tap action are resolved from resource names and an activity class name passed as
 * strings, so they can travel inside intents. Tapping opens that activity with the notification ID
 * attached, which DarkPlayerActivity.GetLaunchNotificationID reads back. Null is returned when the
 * activity class cannot be loaded.
 */
package androidbridge.com.brickworksgames.unityplugin;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

final class NotificationHelper {
    static Notification BuildNotification(Context context, String title, String text, String channelID,
                                          String soundFile, String iconName, String targetActivityName,
                                          long when, int notificationID) {
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                                                     .setContentTitle(title)
                                                     .setContentText(text)
                                                     .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                                                     .setAutoCancel(true)
                                                     .setWhen(when);

        // A null sound uses the system default; from API 26 the channel's sound is used instead of
        // this one.
        if (soundFile == null) {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        } else {
            int soundID = resources.getIdentifier("raw/" + soundFile, null, packageName);
            builder.setSound(Uri.parse("android.resource://" + packageName + "/" + soundID));
        }

        // A null icon name means the application's own icon.
        builder.setSmallIcon(AndroidInterface.getIconID(context, iconName));

        Class targetActivity = null;

        try {
            targetActivity = Class.forName(targetActivityName);
        } catch (ClassNotFoundException exc) {
            Log.d("Unity", "Failed to retrieve activity class");
            // Callers treat null as "show nothing".
            return null;
        }

        Intent intent = new Intent(context, targetActivity);
        intent.putExtra(NotificationReceiver.NOTIFICATION_ID, notificationID);
        // Using the notification ID as request code gives each ID its own tap intent;
        // FLAG_UPDATE_CURRENT refreshes the extra when an ID is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID,
                                              intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        return builder.build();
    }
}
