/*
 * Checks the camera permission for an Activity and, when it is missing, starts the system
 * permission request.
 */
package ui.payment;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class CameraPermissionHelper {
    /**
     * カメラの権限があるかチェックする。ない場合はリクエストを行う。
     */
    public static boolean checkCameraPermission(Activity activity, int requestCode) {
        String[] deniedPermissions = filterDeniedPermissions(activity, new String[]{"android.permission.CAMERA"});
        // True means the permission was already granted. False means a request has just started,
        // and the answer arrives later in the activity's onRequestPermissionsResult with the same
        // requestCode.
        if (deniedPermissions.length <= 0) {
            return true;
        }
        androidx.core.app.ActivityCompat.requestPermissions(activity, deniedPermissions, requestCode);
        return false;
    }

    /**
     * すでに許可を得ているパーミッションは除外する。
     */
    private static String[] filterDeniedPermissions(Activity activity, String[] permissions) {
        // 許可を得ていないパーミッションを調べる
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // 0 is PackageManager.PERMISSION_GRANTED, so any other result counts as not granted.
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != 0) {
                deniedPermissions.add(permission);
            }
        }

        return deniedPermissions.toArray(new String[0]);
    }
}
