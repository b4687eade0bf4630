package com.mivorio.dev230101.app298732;

import android.app.Application;

import java.io.File;

/**
 * The application class named in the manifest.
 */
public class MivorioApplication extends Application {
    /**
     * Whether ads may be personalised; without that choice, ad requests ask for non-personalised
     * ads.
     */
    boolean personalizedAds;

    /**
     * Hands the network checker its context and puts the audio cache's downloads in the app's
     * cache directory.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that no NetworkChecker call finds its context null.
        NetworkChecker.setContext(this);
        // Only the path is set here; this line creates no directory.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
    }
}
