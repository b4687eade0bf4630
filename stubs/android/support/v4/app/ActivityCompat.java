/*
 * Stand-in for the support library's ActivityCompat (revision 28 is not served; r7's holds neither
 * member, so this replaces it whole): only the members that the app calls, done on the framework.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
