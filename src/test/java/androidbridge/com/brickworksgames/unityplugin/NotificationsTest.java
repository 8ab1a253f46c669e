/*
 * Checks local and server notifications end to end under Robolectric. Local tests schedule through
 * AndroidInterface, then fire the shadowed alarm and idle the main looper so the broadcast reaches
 * NotificationReceiver, which posts to the shadow NotificationManager. Server tests start a local
 * HTTP server with fixed JSON and schedule polling. They then take the service intent out of the
 * repeating alarm and run PushNotificationService on the test thread. After each step the tests
 * read the same alarm and notification shadows, and TearDown restores the time zone that one test
 * shifts.
 */
package androidbridge.com.brickworksgames.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import fantasy.survival.game.rpg.resources.R;
import pushserver.PushServer;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Three messages, of which id 2 has no "message" field, so only ids 1 and 3 are expected to be
     * shown.
     */
    private static final String MESSAGES = "[{\"id\":1,\"title\":\"Gift\",\"message\":\"Come back\"},"
            + "{\"id\":2,\"title\":\"Broken\"},{\"id\":3,\"title\":\"Event\",\"message\":\"Starts now\"}]";

    private final TimeZone _timeZone = TimeZone.getDefault();
    private DarkPlayerActivity _activity;
    private ShadowAlarmManager _alarms;
    private NotificationManager _notificationManager;
    private ShadowNotificationManager _notifications;

    @Before
    public void SetUp() {
        _activity = Robolectric.buildActivity(DarkPlayerActivity.class).setup().get();
        // The shadow only records alarms; nothing fires until a test calls fireAlarm.
        _alarms = shadowOf((AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE));
        _notificationManager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
        _notifications = shadowOf(_notificationManager);
    }

    @After
    public void TearDown() {
        TimeZone.setDefault(_timeZone);
    }

    // Its canonical name is not the name that Class.forName loads.
    public static class NestedActivity extends DarkPlayerActivity {
    }

    /**
     * Schedules a 60 s notification, fires the earliest recorded alarm at once and idles the
     * looper so the broadcast is delivered. Returns what was posted under that ID, or null if
     * nothing was.
     */
    private Notification Show(int notificationID) {
        AndroidInterface.ScheduleNotification(_activity, notificationID, "events", "Energy full",
                                              "Come back and play", "notification", null, 60);
        _alarms.fireAlarm(_alarms.peekNextScheduledAlarm());
        // Robolectric queues the broadcast on the main looper; without idling,
        // NotificationReceiver hasn't run and getNotification returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return _notifications.getNotification(notificationID);
    }

    @Test
    public void CreateChannelSetsSoundByName() {
        // The channel's sound is passed by name, "notification", rather than by resource ID.
        assertTrue(AndroidInterface.CreateChannel(_activity, "events", "Events", "Game events", "notification"));

        NotificationChannel channel = _notificationManager.getNotificationChannel("events");
        assertEquals("Events", channel.getName());
        assertEquals("Game events", channel.getDescription());
        // The name resolves to the raw resource and becomes an android.resource URI built from the
        // package and its R.raw ID.
        assertEquals(Uri.parse("android.resource://fantasy.survival.game.rpg.resources/" + R.raw.notification),
                     channel.getSound());
        assertTrue(channel.shouldVibrate());
    }

    @Test
    public void ScheduledNotificationIsPostedWhenAlarmFires() {
        long now = System.currentTimeMillis();
        // The delay is in seconds: 30 here, 60 in the call that replaces it.
        assertTrue(AndroidInterface.ScheduleNotification(_activity, 5, "events", "Old", "Old", null, null, 30));
        assertTrue(AndroidInterface.ScheduleNotification(_activity, 5, "events", "Energy full",
                                                         "Come back and play", "notification", null, 60));
        // The same ID replaces the earlier alarm.
        assertEquals(1, _alarms.getScheduledAlarms().size());
        // 60 s ahead is 60000 ms, with 1 s of slack for the time between reading now and
        // scheduling.
        assertEquals(now + 60000, _alarms.peekNextScheduledAlarm().triggerAtTime, 1000);

        _alarms.fireAlarm(_alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = _notifications.getNotification(5);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        // No icon name was passed, so the expected small icon is darkz_icon_push.
        assertEquals(R.drawable.darkz_icon_push, notification.getSmallIcon().getResId());
    }

    @Test
    public void NotificationRulesAndIcons() {
        // ID 0 is rejected by both scheduling and cancelling.
        assertFalse(AndroidInterface.ScheduleNotification(_activity, 0, "events", "T", "T", null, null, 1));
        assertFalse(AndroidInterface.CancelNotification(_activity, 0));
        // An activity whose class name Class.forName can't load is rejected as a target, so none
        // of the three calls leaves an alarm.
        assertFalse(AndroidInterface.ScheduleNotification(Robolectric.buildActivity(NestedActivity.class).get(), 4,
                                                          "events", "T", "T", null, null, 1));
        assertTrue(_alarms.getScheduledAlarms().isEmpty());

        assertEquals(R.drawable.darkz_icon_push, AndroidInterface.getIconID(_activity, "darkz_icon_push"));
        // An unknown drawable name yields 0 rather than an error.
        assertEquals(0, AndroidInterface.getIconID(_activity, "missing_icon"));
    }

    @Test
    public void CancelRemovesAlarmAndShownNotifications() {
        // Notifications 7 and 8 end up shown, while 6 stays pending as an alarm.
        Show(7);
        Show(8);
        AndroidInterface.ScheduleNotification(_activity, 6, "events", "Later", "Later", null, null, 60);

        // Cancelling covers both states: the pending alarm for 6 goes, and so does the shown
        // notification 7, which leaves only 8.
        assertTrue(AndroidInterface.CancelNotification(_activity, 6));
        assertTrue(_alarms.getScheduledAlarms().isEmpty());
        assertTrue(AndroidInterface.CancelNotification(_activity, 7));
        assertNull(_notifications.getNotification(7));
        assertEquals(1, _notifications.size());

        // Removes the remaining shown notification, 8.
        AndroidInterface.ClearAllNotifications(_activity);
        assertEquals(0, _notifications.size());
    }

    @Test
    public void TappedNotificationGivesLaunchID() {
        // The intent saved in the tap's PendingIntent launches a new activity, the way Android
        // does when the user taps the notification.
        Intent tap = shadowOf(Show(9).contentIntent).getSavedIntent();

        DarkPlayerActivity launched = Robolectric.buildActivity(DarkPlayerActivity.class, tap).setup().get();
        assertEquals(9, launched.GetLaunchNotificationID());
        // An activity that was not launched from a notification reports -1.
        assertEquals(-1, _activity.GetLaunchNotificationID());
    }

    /**
     * Schedules a repeating poll every 600 s and checks the interval in ms. It then runs the
     * alarm's service intent synchronously on the test thread, so the HTTP fetch and any
     * notifications are finished when Poll returns.
     */
    private void Poll(Activity activity, boolean notSleeping, String url) {
        assertTrue(AndroidInterface.ScheduleServerNotifications(activity, "events", url, "notification",
                                                                "en", null, "device-1", "user-1", 600, notSleeping));
        ShadowAlarmManager.ScheduledAlarm alarm = _alarms.peekNextScheduledAlarm();
        assertEquals(600000, alarm.interval);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildIntentService(PushNotificationService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void ServerMessagesAreShown() throws Exception {
        PushServer server = new PushServer(MESSAGES);
        try {
            Poll(_activity, false, server.GetURL());
        } finally {
            server.Stop();
        }

        // Server message id 1 is posted as notification 1001, and id 3 as 1003.
        assertEquals("Gift", _notifications.getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts now", _notifications.getNotification(1003).extras.getString(Notification.EXTRA_TEXT));
        // The item without a message is skipped.
        assertEquals(2, _notifications.size());
    }

    @Test
    public void ServerPollingRules() throws Exception {
        PushServer server = new PushServer(MESSAGES);
        try {
            // A target activity that can't be loaded shows nothing, and the poll doesn't crash.
            Poll(Robolectric.buildActivity(NestedActivity.class).get(), false, server.GetURL());
            assertEquals(0, _notifications.size());

            // Local 03:00: a poll that excludes the night is dropped.
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            // Offset that puts local time at 03:00: for UTC 10:00 it is (27 − 10) % 24 = 17, and
            // for UTC 01:00 it is 2.
            int offset = (27 - utcHour) % 24;
            // Offsets above 11 become negative so the zone stays between GMT-12 and GMT+11. For
            // example, 17 turns into GMT-7, which makes 10:00 UTC 03:00 local.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 11 ? offset - 24 : offset)));
            // Passing true for notSleeping excludes the night, so the poll at local 03:00 must
            // show nothing.
            Poll(_activity, true, server.GetURL());
            assertEquals(0, _notifications.size());
        } finally {
            server.Stop();
        }

        // Without a device ID the schedule stays; an empty URL stops it.
        assertFalse(AndroidInterface.ScheduleServerNotifications(_activity, "events", "", null, "en", null,
                                                                 "", "user-1", 600, false));
        // Both Poll calls left a single alarm because each schedule replaced the previous one, and
        // the call without a device ID didn't touch it.
        assertEquals(1, _alarms.getScheduledAlarms().size());
        assertFalse(AndroidInterface.ScheduleServerNotifications(_activity, "events", "", null, "en", null,
                                                                 "device-1", "user-1", 600, false));
        // An empty URL together with a device ID returns false and also removes the polling alarm.
        assertTrue(_alarms.getScheduledAlarms().isEmpty());
    }
}
