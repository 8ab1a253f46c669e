/*
 * Static helpers, each taking the calling Activity or working alone, for notification channels,
 * local notifications timed by AlarmManager, periodic server polling, vibration, clock readings,
 * the clipboard and leaving the app. Local and polled notifications are both built by
 * NotificationHelper.BuildNotification, which resolves icons through getIconID here. Local alarms
 * go to NotificationReceiver and polls go to PushNotificationService, sharing the extra keys those
 * classes define. Scheduling and cancelling must build matching intents, same component and
 * request code, because PendingIntent matching ignores extras.
 */
package androidbridge.com.brickworksgames.unityplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import java.util.TimeZone;

public class AndroidInterface {
    public static boolean CreateChannel(Activity activity, String
                                         channelID, String channelName, String channelDescription, String channelSound) {
        // Channels exist only from API 26, so older devices get false and notifications there use
        // the builder's own sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelID, channelName, importance);
        channel.setDescription(channelDescription);
        if (channelSound != null) {
            Context context = activity.getApplicationContext();
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            // The sound is looked up by name among raw resources; an unknown name gives ID 0, so
            // the URI ends in "/0".
            int soundID = resources.getIdentifier("raw/" + channelSound, null, packageName);
            AudioAttributes attributes = new AudioAttributes.Builder()
                                                 .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                                 .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                 .build();
            // Once a channel ID is created, the system keeps its sound and importance, so calling
            // again with another sound changes nothing for that ID.
            channel.setSound(Uri.parse("android.resource://"
                                               + packageName + "/" + soundID), attributes);
        }
        channel.enableVibration(true);

        NotificationManager manager = (NotificationManager) activity.getApplicationContext()
                                        .getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            manager.createNotificationChannel(channel);
            return true;
        }

        return false;
    }

    /**
     * A named icon is looked up among drawables and is 0 if absent; a null name falls back to the
     * application's own icon, or 0 if that lookup fails.
     */
    public static int getIconID(Context context, String icon) {
        String packageName = context.getPackageName();
        if (icon != null) {
            return context.getResources().getIdentifier(icon, "drawable", packageName);
        } else {
            PackageManager pm = context.getPackageManager();

            try {
                ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return app.icon;
            } catch (PackageManager.NameNotFoundException exc) {
                Log.d("Unity", exc.getMessage());
                return 0;
            }
        }
    }

    public static boolean ScheduleNotification(Activity activity, int notificationID, String channel,
                                        String title, String text, String soundFile, String iconName, int delay) {
        // IDs below 1 are refused, so a valid ID always doubles as a positive request code.
        if (notificationID < 1) {
            return false;
        }

        // The delay is in seconds and 1000L forces long arithmetic; delay 3600 puts the alarm at
        // now plus 3,600,000 ms.
        long when = System.currentTimeMillis() + delay * 1000L;
        Context context = activity.getApplicationContext();
        // The notification is fully built now and carried to the receiver inside the alarm intent.
        Notification notification = NotificationHelper.BuildNotification(context, title, text, channel, soundFile,
                                            iconName, activity.getClass().getCanonicalName(), when, notificationID);
        // Nothing is scheduled when the activity class cannot be loaded.
        if (notification == null) {
            return false;
        }

        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra(NotificationReceiver.NOTIFICATION_ID, notificationID);
        intent.putExtra(NotificationReceiver.NOTIFICATION, notification);
        // The notification ID is the request code, and FLAG_CANCEL_CURRENT drops any earlier alarm
        // for the same ID, so rescheduling ID 5 replaces the old one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID,
                                              intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            manager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
            return true;
        }

        return false;
    }

    public static boolean CancelNotification(Activity activity, int notificationID) {
        if (notificationID < 1) {
            return false;
        }

        Context context = activity.getApplicationContext();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            return false;
        }

        // No extras are needed here: the same component and request code match the alarm set by
        // ScheduleNotification.
        Intent intent = new Intent(context, NotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID,
                                              intent, PendingIntent.FLAG_CANCEL_CURRENT);

        manager.cancel(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context
                                        .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // A notification already on screen with this ID is removed as well; the result is true
            // even if nothing was scheduled.
            notificationManager.cancel(notificationID);
        }

        return true;
    }

    public static void ClearAllNotifications(Activity activity) {
        NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext()
                                                          .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    public static boolean ScheduleServerNotifications(Activity activity, String channel, String url, String
            sound, String langCode, String icon, String deviceID, String userID, int interval,
                                               boolean notSleeping) {
        // A missing device ID returns before any cancel, so an existing polling schedule keeps
        // running.
        if (TextUtils.isEmpty(deviceID)) {
            return false;
        }

        Context context = activity.getApplicationContext();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            return false;
        }

        Intent intent = new Intent(context, PushNotificationService.class);
        intent.putExtra(PushNotificationService.URL, url);
        intent.putExtra(PushNotificationService.DEVICE_ID, deviceID);
        intent.putExtra(PushNotificationService.USER_ID, userID);
        intent.putExtra(PushNotificationService.LANG_CODE, langCode);
        intent.putExtra(PushNotificationService.CHANNEL, channel);
        intent.putExtra(PushNotificationService.SOUND, sound);
        intent.putExtra(PushNotificationService.ICON, icon);
        intent.putExtra(PushNotificationService.EXCLUDE_NIGHT, notSleeping);
        intent.putExtra(PushNotificationService.ACTIVITY, activity.getClass().getCanonicalName());

        // Fixed request code 42 means only one polling schedule exists; each call replaces the
        // previous one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 42, intent,
                                              PendingIntent.FLAG_CANCEL_CURRENT);

        // The old schedule is cancelled before the URL check, so calling with an empty URL stops
        // polling and returns false.
        manager.cancel(pendingIntent);

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        long now = System.currentTimeMillis();
        long interval_ms = interval * 1000L;

        // The first poll comes one interval from now; interval 1800 gives a poll every 1,800,000
        // ms.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, now + interval_ms, interval_ms, pendingIntent);

        return true;
    }

    public static int GetVersionCode(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        // -1 signals that the package lookup failed.
        return -1;
    }

    public static boolean Vibrate(Activity activity, long milliseconds) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return false;
        }

        if (!vibrator.hasVibrator()) {
            return false;
        }

        // API 26 and later need a VibrationEffect; older versions use the plain duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }

        return true;
    }

    /**
     * The pattern alternates off and on durations starting with off; repeat is the index to loop
     * from, or -1 to play once.
     */
    public static boolean Vibrate(Activity activity, long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return false;
        }

        if (!vibrator.hasVibrator()) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
        } else {
            vibrator.vibrate(pattern, repeat);
        }

        return true;
    }

    public static void StopVibration(Activity activity) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }

        if (!vibrator.hasVibrator()) {
            return;
        }

        vibrator.cancel();
    }

    public static double GetElapsedRealtime() {
        // Milliseconds since boot, counting deep sleep, as seconds: 12345 ms gives 12.345.
        return SystemClock.elapsedRealtime() / 1000.0;
    }

    public static long GetLocalUnixTimestamp() {
        long timestamp = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        // The offset is for this instant, so daylight saving is included; in UTC+2 it is 7,200,000
        // ms, adding 7200 to the result.
        int offset = tz.getOffset(timestamp);
        return (timestamp + offset) / 1000;
    }

    public static long GetUTCUnixTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static long GetCurrentUTCOffset() {
        long timestamp = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(timestamp);
        // Seconds east of UTC, e.g. -18000 for five hours west.
        return offset / 1000;
    }

    public static boolean SetClipboard(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager)
                                             activity.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard == null) {
            return false;
        }

        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);

        return true;
    }

    public static boolean MinimizeApplication(Activity activity) {
        // With false the task moves back only if this activity is the task's root; the result says
        // whether it moved.
        return activity.moveTaskToBack(false);
    }

    public static void QuitApplication(Activity activity) {
        activity.finish();
        // finish only schedules the activity's teardown; System.exit then ends the process at
        // once.
        System.exit(0);
    }

    // Busy loop that practically never ends; blocks the calling thread to provoke an ANR.
    public static int DoANR() {
        int i = 0;
        double x = 0.0;

        while (true) {
            x += Math.random();

            // The counter wraps back to 1 so it never overflows during the endless loop.
            if (i > 10000000) {
                i = 1;
            }

            x += 1.0;

            if (x == 0.03) {
                x += 1.0;
                break;
            }

            i++;
        }

        return (int)x;
    }
}
