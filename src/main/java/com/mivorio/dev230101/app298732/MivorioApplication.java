package com.mivorio.dev230101.app298732;

import android.app.Application;

/**
 * The application class named in the manifest.
 */
public class MivorioApplication extends Application {
    /**
     * Whether ads may be personalised; without that choice, ad requests ask for non-personalised
     * ads.
     */
    boolean personalizedAds;
}
