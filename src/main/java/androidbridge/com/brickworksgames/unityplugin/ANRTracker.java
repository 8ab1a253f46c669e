package androidbridge.com.brickworksgames.unityplugin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Watches the main thread from a background daemon thread. When a check posted to the main looper
 * has not run within 5 seconds, one report is logged with the version code, the last logged action
 * and the main thread's stack trace.
 */
public class ANRTracker {
    private static final long TIMEOUT_MS = 5000;

    private final int _versionCode;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private volatile String _lastAction;
    private volatile boolean _responded;

    public ANRTracker(int versionCode) {
        _versionCode = versionCode;
        Thread watcher = new Thread(this::Watch, "ANRTracker");
        watcher.setDaemon(true);
        watcher.start();
    }

    public void LogAction(String message) {
        _lastAction = message;
    }

    private void Watch() {
        try {
            while (true) {
                _responded = false;
                _mainHandler.post(() -> _responded = true);
                Thread.sleep(TIMEOUT_MS);

                if (!_responded) {
                    Report();
                    // One report per hang: wait until the main thread runs the check again.
                    while (!_responded) {
                        Thread.sleep(100);
                    }
                }
            }
        } catch (InterruptedException exc) {
            Log.d("Unity", "ANR tracking stopped");
        }
    }

    private void Report() {
        StringBuilder report = new StringBuilder("ANR: main thread blocked for over ")
                                       .append(TIMEOUT_MS / 1000).append(" s, version code ")
                                       .append(_versionCode).append(", last action: ").append(_lastAction);

        for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
            report.append("\n\tat ").append(element);
        }

        Log.e("Unity", report.toString());
    }
}
