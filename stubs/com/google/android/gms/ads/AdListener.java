/*
 * Stand-in for Google's ads SDK (an ad service, not rebuilt): the ad events that the app listens
 * to.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
