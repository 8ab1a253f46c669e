package androidbridge.com.brickworksgames.unityplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts a notification scheduled by AndroidInterface.ScheduleNotification when its alarm fires.
 */
public class NotificationReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context
                                              .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification was built when it was scheduled and travels inside the intent.
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        int notificationID = intent.getIntExtra(NOTIFICATION_ID, 0);

        if (manager != null) {
            manager.notify(notificationID, notification);
        }
    }
}
