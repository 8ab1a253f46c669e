/*
 * Unity player activity that adds runtime permission requests with per-request callbacks and an
 * ANR tracker. RequestPermision stores the callback under its request code, and the system answer
 * reaches onRequestPermissionsResult. That method either reports through InvokeCallback or, after
 * an earlier permanent denial of the same code, opens the app's settings page with that code so
 * onActivityResult reports instead. Denials are remembered per request code in private shared
 * preferences. onCreate must run before the preference, tracker and LogAction members are used,
 * and it publishes the instance in currentActivity.
 */
package androidbridge.com.brickworksgames.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;

import com.unity3d.player.UnityPlayerActivity;

public class DarkPlayerActivity extends UnityPlayerActivity {
    /**
     * A second request with the same code before its result replaces the first, whose callback is
     * then never called.
     */
    private SparseArrayCompat<RequestInfo> _requests = new SparseArrayCompat<>();
    /**
     * Keys are request codes as decimal strings; true marks a permanent denial.
     */
    private SharedPreferences _preferences;
    private ANRTracker _anrTracker;
    /**
     * Set to the newest created instance and never cleared.
     */
    public static DarkPlayerActivity currentActivity;

    public void RequestPermision(String permission, int code, IPermissionCallback callback) {
        _requests.put(code, new RequestInfo(permission, callback));
        ActivityCompat.requestPermissions(this, new String[]{permission}, code);
    }

    /**
     * Code 7 reads key "7"; unknown codes give false.
     */
    public boolean ShouldShowSettings(int code) {
        return _preferences.getBoolean(code + "", false);
    }

    public boolean HasPermission(String permission) {
        return ContextCompat.checkSelfPermission(getApplicationContext(), permission)
               == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The extra is set on the tap intent by NotificationHelper; -1 when the activity was started
     * some other way.
     */
    public int GetLaunchNotificationID() {
        Intent intent;
        try {
            intent = getIntent();
        } catch (Exception ex) {
            return -1;
        }

        if (intent == null) {
            return -1;
        }

        return intent.getIntExtra(NotificationReceiver.NOTIFICATION_ID, -1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The arrays are empty when the request was interrupted, so the callback just reports the
        // current permission state.
        if (permissions.length == 0 || grantResults.length == 0) {
            InvokeCallback(requestCode);
            return;
        }

        String permission = permissions[0];
        boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // The callback is deferred until the user returns from settings, when onActivityResult
        // runs with the same code.
        if (!granted && ShouldShowSettings(requestCode)) {
            ShowSettingsDialog(requestCode);
            return;
        }

        // Denied without a rationale means the system will not prompt again, so the next denial
        // for this code goes to the settings page.
        if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            SharedPreferences.Editor editor = _preferences.edit();
            editor.putBoolean(requestCode + "", true);
            editor.apply();
        }

        InvokeCallback(requestCode);
    }

    private void ShowSettingsDialog(int code) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, code);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result reaches InvokeCallback; codes with no pending request find nothing
        // and are ignored.
        InvokeCallback(requestCode);
    }

    private void InvokeCallback(int requestCode) {
        RequestInfo info = _requests.get(requestCode);
        // Removing before calling makes each request report at most once, and the live permission
        // state is reported rather than the grant array.
        _requests.remove(requestCode);
        if (info != null) {
            boolean hasPermission = HasPermission(info.permission);
            info.callback.OnResult(requestCode, info.permission, hasPermission);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With false no StrictMode policy is installed.
        EnableStrictMode(false);

        _preferences = getSharedPreferences("dark_permissions", Context.MODE_PRIVATE);
        // The tracker receives the app's version code, or -1 if the lookup failed.
        _anrTracker = new ANRTracker(AndroidInterface.GetVersionCode(this));
        currentActivity = this;
    }

    public void LogAction(String message) {
        _anrTracker.LogAction(message);
    }

    private void EnableStrictMode(boolean enabled) {
        if(enabled) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .penaltyFlashScreen()
                    .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        }
    }

    private class RequestInfo {
        String permission;
        IPermissionCallback callback;

        RequestInfo(String per, IPermissionCallback cal) {
            permission = per;
            callback = cal;
        }
    }
}
