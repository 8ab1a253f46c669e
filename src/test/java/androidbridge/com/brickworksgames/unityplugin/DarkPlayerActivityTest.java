/*
 * Exercises DarkPlayerActivity and AndroidInterface under Robolectric, with a fresh activity built
 * for every test. Permission tests send the user's answers through the request-permissions result
 * path and record each IPermissionCallback call as a string, so both the count and the order of
 * callbacks can be checked. Other tests read the shadowed vibrator, clipboard and log, and block
 * the main thread to trigger the ANR report. One test intercepts the process exit. Tests that
 * change the default time zone rely on TearDown to restore it.
 */
package androidbridge.com.brickworksgames.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class DarkPlayerActivityTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Captured when the test instance is built, before a test changes the default zone, so
     * TearDown can put it back for later tests.
     */
    private final TimeZone _timeZone = TimeZone.getDefault();
    private final List<String> _results = new ArrayList<>();
    /**
     * Each callback becomes one "code permission granted" entry, e.g. "7 android.permission.CAMERA
     * true", so comparing whole lists checks both the results and how often each was reported.
     */
    private final IPermissionCallback _callback = (code, permission, granted) ->
            _results.add(code + " " + permission + " " + granted);
    private DarkPlayerActivity _activity;

    @Before
    public void SetUp() {
        // setup() drives the activity through create, start and resume, so each test begins with a
        // running activity.
        _activity = Robolectric.buildActivity(DarkPlayerActivity.class).setup().get();
    }

    @After
    public void TearDown() {
        TimeZone.setDefault(_timeZone);
    }

    // Delivers the user's answer as Android does, which also ends the request in progress.
    private void Answer(int code, int result) {
        // Uses the same action and extras the framework puts in a permission result; the names and
        // results arrays are parallel, with one CAMERA entry each.
        Intent data = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The "@android:requestPermissions:" key makes Activity route this result to its
        // permission-result handler instead of onActivityResult.
        shadowOf(_activity).internalCallDispatchActivityResult("@android:requestPermissions:", code,
                                                               Activity.RESULT_OK, data);
    }

    @Test
    public void GrantedPermissionCallsBackOnce() {
        assertFalse(_activity.HasPermission(CAMERA));
        _activity.RequestPermision(CAMERA, 7, _callback);
        assertEquals(7, shadowOf(_activity).getLastRequestedPermission().requestCode);

        // Marks CAMERA granted in the shadow application before the answer arrives, matching the
        // state a real grant leaves behind.
        shadowOf(_activity.getApplication()).grantPermissions(CAMERA);
        Answer(7, PackageManager.PERMISSION_GRANTED);
        // A second answer for code 7 arrives with no request pending and must add no callback, so
        // the list below still holds one entry.
        Answer(7, PackageManager.PERMISSION_GRANTED);

        assertEquals(List.of("7 " + CAMERA + " true"), _results);
        assertTrue(_activity.HasPermission(CAMERA));
    }

    @Test
    public void PersistentDenialOpensSettings() {
        // A denial with a rationale is not flagged.
        shadowOf(_activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // With the rationale flag set, a denial counts as an ordinary refusal, so
        // ShouldShowSettings(3) stays false.
        _activity.RequestPermision(CAMERA, 3, _callback);
        Answer(3, PackageManager.PERMISSION_DENIED);
        assertFalse(_activity.ShouldShowSettings(3));

        // Clearing the rationale flag makes the next denial look like a permanent refusal, which
        // the activity is expected to flag for code 3.
        shadowOf(_activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        _activity.RequestPermision(CAMERA, 3, _callback);
        Answer(3, PackageManager.PERMISSION_DENIED);
        assertTrue(_activity.ShouldShowSettings(3));

        // Once code 3 is flagged, the activity is expected to open the app's settings page instead
        // of reporting this denial, so only two callbacks exist at the next assertion.
        _activity.RequestPermision(CAMERA, 3, _callback);
        Answer(3, PackageManager.PERMISSION_DENIED);
        assertEquals(2, _results.size());
        ShadowActivity.IntentForResult settings = shadowOf(_activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:fantasy.survival.game.rpg.resources", settings.intent.getDataString());

        // Coming back from settings without a grant delivers the third callback, false, for the
        // third request.
        shadowOf(_activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("3 " + CAMERA + " false", "3 " + CAMERA + " false", "3 " + CAMERA + " false"),
                     _results);
    }

    @Test
    public void BlockedMainThreadIsReported() throws InterruptedException {
        // Report() searches the log for this text, because the ANR report appends it after "last
        // action: ".
        _activity.LogAction("Open shop");

        // The test thread is the main looper's thread; sleeping here blocks it.
        for (int i = 0; i < 120 && Report() == null; i++) {
            // Up to 120 naps of 100 ms, about 12 s, cover the 5 s timeout plus a check that was
            // posted just before the block began. The loop stops early once the report is logged.
            Thread.sleep(100);
        }

        String report = Report();
        assertTrue(report.contains("version code 1"));
        // The report carries the main thread's stack, and that thread is running this test method,
        // so the method's name appears in the trace.
        assertTrue(report.contains("BlockedMainThreadIsReported"));
    }

    private String Report() {
        // Scans the "Unity" log lines and returns the first report for this test's action, or null
        // while none has been logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.contains("last action: Open shop")) {
                return item.msg;
            }
        }
        return null;
    }

    @Test
    public void VibratesAndStops() {
        ShadowVibrator vibrator = shadowOf((Vibrator) _activity.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(AndroidInterface.Vibrate(_activity, 300));
        assertEquals(300, vibrator.getMilliseconds());

        long[] pattern = {0, 100, 50, 200};
        // The pattern alternates wait and vibrate times in ms, and repeat index 1 restarts at the
        // 100 ms entry. The shadow must record both unchanged.
        assertTrue(AndroidInterface.Vibrate(_activity, pattern, 1));
        assertArrayEquals(pattern, vibrator.getPattern());
        assertEquals(1, vibrator.getRepeat());

        AndroidInterface.StopVibration(_activity);
        assertFalse(vibrator.isVibrating());

        // With no vibrator present, both overloads are expected to return false, whatever the
        // repeat value.
        vibrator.setHasVibrator(false);
        assertFalse(AndroidInterface.Vibrate(_activity, 300));
        assertFalse(AndroidInterface.Vibrate(_activity, pattern, -1));
    }

    @Test
    public void ClocksReadSecondsAndOffset() {
        // GMT+02:00 is 2 h × 3600 s = 7200 s east of UTC, the offset every clock assertion below
        // uses.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        assertEquals(7200, AndroidInterface.GetCurrentUTCOffset());
        // Timestamps are whole seconds, so the comparison allows 1 s in case a second boundary
        // falls between the two reads.
        assertEquals(System.currentTimeMillis() / 1000, AndroidInterface.GetUTCUnixTimestamp(), 1);
        assertEquals(AndroidInterface.GetUTCUnixTimestamp() + 7200, AndroidInterface.GetLocalUnixTimestamp(), 1);
        // Elapsed realtime comes back as fractional seconds, i.e. ms / 1000.0.
        assertEquals(SystemClock.elapsedRealtime() / 1000.0, AndroidInterface.GetElapsedRealtime(), 0.001);
    }

    @Test
    public void AppInfoAndControl() {
        // The test build's version code is 1, the same number the ANR report test looks for.
        assertEquals(1, AndroidInterface.GetVersionCode(_activity));

        assertTrue(AndroidInterface.SetClipboard(_activity, "Invite code 42"));
        ClipboardManager clipboard = (ClipboardManager) _activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(AndroidInterface.MinimizeApplication(_activity));

        // The exit is refused so that the test JVM goes on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing turns System.exit into an exception that carries the status, which the
                // catch below expects to be 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            AndroidInterface.QuitApplication(_activity);
            fail("QuitApplication returned");
        } catch (SecurityException exc) {
            assertEquals("exit 0", exc.getMessage());
        } finally {
            // Removing the manager in finally keeps the exit interception out of later tests.
            System.setSecurityManager(null);
        }
        // The activity was already finishing when exit was attempted, since nothing after the exit
        // call ran.
        assertTrue(_activity.isFinishing());
    }
}
