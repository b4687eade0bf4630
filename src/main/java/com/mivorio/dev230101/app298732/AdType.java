package com.mivorio.dev230101.app298732;

/**
 * The ad networks that an interstitial helper names with getAdType().
 */
final class AdType {
    /**
     * The only network type defined here, for AdMob.
     */
    static final int ADMOB = 1;

    private AdType() {
    }
}
