/*
 * IntentService started by the repeating alarm from ScheduleServerNotifications, whose extras it
 * reads through the key constants here. Each run may skip quiet night hours, then issues a GET to
 * the configured URL with device, user and language query parameters. It parses the body as a JSON
 * array of objects with id, title and message, and posts each as a notification through
 * NotificationHelper. onHandleIntent runs on the service's worker thread, so the blocking network
 * call does not hold up the main thread. Any failure ends the run quietly until the next alarm.
 */
package androidbridge.com.brickworksgames.unityplugin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService extends IntentService {
    public static final String TAG = "Unity";
    /**
     * These keys must match the extras written by AndroidInterface.ScheduleServerNotifications.
     */
    public static final String URL = "url";
    public static final String DEVICE_ID = "device_id";
    public static final String USER_ID = "user_id";
    public static final String LANG_CODE = "lang_code";
    public static final String CHANNEL = "channel";
    public static final String SOUND = "sound";
    public static final String ICON = "icon";
    public static final String EXCLUDE_NIGHT = "exclude_night";
    public static final String ACTIVITY = "activity";

    public PushNotificationService() {
        super("DarkPushNotificationService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            stopSelf();
            return;
        }

        boolean notSleeping = intent.getBooleanExtra(EXCLUDE_NIGHT, false);
        if (notSleeping) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Quiet hours run from 23:00 through 08:59 device time: hour 8 is skipped and hour 9
            // polls.
            if (hour == 23 || hour < 9) {
                stopSelf();
                return;
            }
        }

        String deviceID = intent.getStringExtra(DEVICE_ID);
        String userID = intent.getStringExtra(USER_ID);
        String langCode = intent.getStringExtra(LANG_CODE);
        String result = null;

        try {
            // The parameters are appended after "?", so the stored URL must not already carry a
            // query; a null user ID becomes the text "null".
            String url = intent.getStringExtra(URL) + "?device_id=" + deviceID +
                                 "&user_id=" + userID + "&lang=" + langCode;
            // Any connection or read failure ends this run with no notifications.
            result = LoadURL(url);
        } catch (Exception exc) {
            stopSelf();
            return;
        }

        JSONArray jsonArray = null;

        try {
            // The body must be a top-level JSON array; an object or empty body ends the run.
            jsonArray = new JSONArray(result);
        } catch (JSONException exc) {
            stopSelf();
            return;
        }

        for (int i = 0; i != jsonArray.length(); ++i) {
            JSONObject json = null;
            String title = null;
            String text = null;
            int id = 0;

            // An entry that is not an object or lacks id, title or message is skipped alone.
            try {
                json = jsonArray.getJSONObject(i);
                id = json.getInt("id");
                title = json.getString("title");
                text = json.getString("message");
            } catch (JSONException exc) {
                continue;
            }

            String channel = intent.getStringExtra(CHANNEL);
            String soundFile = intent.getStringExtra(SOUND);
            String iconName = intent.getStringExtra(ICON);
            String activity = intent.getStringExtra(ACTIVITY);
            // Server id 5 becomes notification 1005; a repeated server id replaces the earlier
            // notification.
            FireNotification(title, text, channel, soundFile, iconName, activity, id + 1000);
        }

        stopSelf();
    }

    /**
     * Lines are joined without separators, and an error status makes getInputStream throw. The
     * reader and connection are closed in finally blocks.
     */
    private String LoadURL(String url) throws Exception {
        URL url_obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection)url_obj.openConnection();
        try {
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

            StringBuffer response = new StringBuffer();
            String inputLine;

            try {
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            } finally {
                in.close();
            }
            return response.toString();
        } finally {
            con.disconnect();
        }
    }

    private void FireNotification(String title, String text, String channelID, String soundFile,
                                  String iconName, String targetActivityName, int notificationID) {
        Context context = getApplicationContext();
        // The timestamp is now, since server messages are shown immediately.
        long when = System.currentTimeMillis();
        Notification notification = NotificationHelper.BuildNotification(context, title, text,
                                            channelID, soundFile, iconName, targetActivityName, when, notificationID);

        NotificationManager manager = (NotificationManager) context
                                              .getSystemService(Context.NOTIFICATION_SERVICE);

        // No notification is built when the target activity cannot be loaded.
        if (manager != null && notification != null) {
            manager.notify(notificationID, notification);
        }
    }
}
