package com.mivorio.dev230101.app298732;

import android.content.Context;

/**
 * The app's name as users see it.
 */
final class AppNameHelper {

    private AppNameHelper() {
    }

    /**
     * Every screen of this app shares the application's label, whatever its class index.
     */
    static String getAppName(Context context, int classIndex) {
        // The label comes from the manifest's application entry and follows the device's language.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
