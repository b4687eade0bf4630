package com.mivorio.dev230101.app298732;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Loads the app's interstitial ad when a screen is created and shows it when the screen is
 * started again.
 */
final class AdManager {
    /**
     * The app's AdMob interstitial ad unit (Google's sample interstitial unit, which serves test
     * ads).
     */
    static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    /**
     * Made on the first load and kept for the life of the app.
     */
    static InterstitialHelperBase interstitial;

    private AdManager() {
    }

    /**
     * Loads the interstitial for the activity. The layout is the screen's ad space, which an
     * interstitial does not use.
     */
    static void loadAd(Activity activity, LinearLayout adLayout) {
        // The helper is made once and reused; each later call loads again into the same helper for
        // the new activity.
        if (interstitial == null) {
            interstitial = new AdMobInterstitial(INTERSTITIAL_AD_UNIT_ID);
        }
        interstitial.load(activity);
    }

    /**
     * Shows the interstitial if one has loaded.
     */
    static void onActivityRestart() {
        // Before any screen has loaded an ad there is no helper, and nothing is shown.
        if (interstitial != null) {
            interstitial.show();
        }
    }
}
