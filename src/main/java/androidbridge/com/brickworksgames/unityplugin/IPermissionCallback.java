package androidbridge.com.brickworksgames.unityplugin;

/**
 * Receives the result of DarkPlayerActivity.RequestPermision. Unity implements it.
 */
public interface IPermissionCallback {
    void OnResult(int requestCode, String permission, boolean granted);
}
