/*
 * Runs one whole game session in a single test. The activity starts from the launcher intent and
 * the plug-in API is called in script order. Only then does the test act as Android: it grants the
 * permission, fires every alarm, idles the looper and runs the polling service. Output is printed
 * instead of asserted, so the run shows the final state without passing or failing on it. The push
 * server runs from its creation until the service has polled it.
 */
package androidbridge.com.brickworksgames.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import pushserver.PushServer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays Unity's part: Robolectric hosts the plug-in as Android would, and this calls it as a game's
 * C# scripts do, then prints what came back. Run with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void Run() throws Exception {
        // Android starts the launcher activity.
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launcher intent gives the activity the same start a home-screen
        // tap gives, with no notification ID in it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DarkPlayerActivity activity = Robolectric.buildActivity(DarkPlayerActivity.class, launch).setup().get();

        // The game's scripts.
        activity.LogAction("Example start");
        System.out.println("Channel created: " + AndroidInterface.CreateChannel(activity, "events", "Events",
                                                                                "Game events", "notification"));
        // Delays are 10 s and 20 s. Notification 2 is cancelled right away, so only notification 1
        // remains scheduled to fire.
        AndroidInterface.ScheduleNotification(activity, 1, "events", "Energy full", "Come back and play",
                                              "notification", null, 10);
        AndroidInterface.ScheduleNotification(activity, 2, "events", "Chest ready", "Open your chest",
                                              "notification", "darkz_icon_push", 20);
        AndroidInterface.CancelNotification(activity, 2);
        // Request code 5 is the code the answer below is dispatched with.
        activity.RequestPermision(Manifest.permission.CAMERA, 5, (code, permission, granted) ->
                System.out.println("Permission callback: " + code + " " + permission + " granted=" + granted));
        // Two messages, expected as notifications 1001 and 1002 going by the 1000-plus-id mapping
        // NotificationsTest checks, so they don't collide with local notification 1.
        PushServer server = new PushServer("[{\"id\":1,\"title\":\"Weekend event\",\"message\":\"Double loot\"},"
                                           + "{\"id\":2,\"title\":\"Gift\",\"message\":\"A gift waits for you\"}]");
        // Polls every 60 s, and false for notSleeping leaves the night allowed.
        AndroidInterface.ScheduleServerNotifications(activity, "events", server.GetURL(), "notification", "en",
                                                     null, "device-1", "user-1", 60, false);
        AndroidInterface.Vibrate(activity, 300);
        AndroidInterface.SetClipboard(activity, "Invite code 42");
        System.out.println("Version code: " + AndroidInterface.GetVersionCode(activity));
        System.out.println("Elapsed realtime: " + AndroidInterface.GetElapsedRealtime() + " s");
        System.out.println("Local / UTC Unix time: " + AndroidInterface.GetLocalUnixTimestamp() + " / "
                           + AndroidInterface.GetUTCUnixTimestamp() + ", UTC offset "
                           + AndroidInterface.GetCurrentUTCOffset() + " s");

        // The host: the user grants the permission, the alarms come due and fire, Android runs the
        // polling service that its alarm starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        // Dispatching under the request-permissions key hands the granted answer to the callback
        // registered with code 5.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 5,
                                                              Activity.RESULT_OK, answer);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Iterates over a copy, so the loop doesn't walk the shadow's own list while fireAlarm
        // runs.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
        }
        // Idling delivers the queued broadcasts, so NotificationReceiver posts notification 1, and
        // it lets the fired polling alarm record its service start.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services, so the test builds PushNotificationService
        // from that intent and runs onHandleIntent itself.
        Intent poll = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(PushNotificationService.class, poll).create().get().onHandleIntent(poll);
        // onHandleIntent has already finished its fetch, so the server can stop here.
        server.Stop();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints every active notification, expected to be local notification 1 and the two server
        // messages.
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            System.out.println("Notification " + shown.getId() + ": "
                               + notification.extras.getString(Notification.EXTRA_TITLE) + " - "
                               + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("Clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Shows the 300 ms recorded by the earlier Vibrate call.
        System.out.println("Vibrated for " + shadowOf(vibrator).getMilliseconds() + " ms");
    }
}
