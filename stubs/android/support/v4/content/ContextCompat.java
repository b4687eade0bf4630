/*
 * Stand-in for the support library's ContextCompat (revision 28 is not served): only the members
 * that the app calls, each done on the framework beneath it.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * No fallback to startService below API 26, unlike the library.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
