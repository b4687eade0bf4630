/*
 * Wraps one AdMob interstitial so the shared interstitial base class can load, show and drop it.
 * loadAd builds a request with test devices and, if the application disallows personalised ads, a
 * non-personalised flag, then starts loading. The listener clears the ad on failure or close and
 * hands control back through onAdLoadFailed or onAdDismissed. show asks the audio service to pause
 * and listens for its paused broadcast while the ad is up. onAdClosed undoes this, restarting any
 * queued audio item.
 */
package com.mivorio.dev230101.app298732;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Interstitial management for AdMob interstitials
 */
public final class AdMobInterstitial extends InterstitialHelperBase {
    String adUnitId;

    /**
     * The current ad, or null when none is loading or loaded. It is set in loadAd and cleared on
     * load failure, on close and in release.
     */
    InterstitialAd interstitial;

    public AdMobInterstitial(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Returns true on every path, including the early skips. A load already in progress is kept,
     * so repeated calls do not stack requests. A loaded but unshown ad is replaced, because
     * isLoading is false once loading has finished.
     */
    @Override
    protected boolean loadAd(final Activity activity) {

        if (activity == null) {
            return true;
        }

        if (!isEnabled()) {
            return true;
        }

        if (interstitial != null && interstitial.isLoading()) {
            return true;
        }

        // Check any settings for allowing personalised/non-personalised ads
        boolean personalized = ((MivorioApplication) activity.getApplicationContext()).personalizedAds;

        AdRequest.Builder builder = new AdRequest.Builder();
        String deviceId = "B3EEABB8EE11C2BE770B684D95219ECB";
        builder.addTestDevice(deviceId);

        String[] deviceIds = {"C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446", "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92", "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28"};
        builder = addTestDevices(builder, Arrays.asList(deviceIds));

        String moreDeviceIds = "";
        if (!moreDeviceIds.isEmpty()) {
            List<String> moreDeviceIdList = new ArrayList<>();
            if (!moreDeviceIds.isEmpty())
                moreDeviceIdList = Arrays.asList(moreDeviceIds.split("\\s*,\\s*"));

            builder = addTestDevices(builder, moreDeviceIdList);
        }

        // The "npa" extra set to "1" asks the AdMob adapter to serve non-personalised ads.
        if (!personalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        AdRequest adRequest = builder.build();

        // Built on the application context rather than the activity, so the ad does not keep the
        // activity alive.
        interstitial = new InterstitialAd(activity.getApplicationContext());
        interstitial.setAdUnitId(adUnitId);

        // Interstitial ad events
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                String logUnitId = "${mivorio.ads.interstitial.mivorio.admob.pool.id}";
                if (logUnitId.equals(adUnitId)) {

                }
            }

            // The ad is dropped before onAdLoadFailed runs. Otherwise isLoaded would still see the
            // failed object when the base class retries.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                String logUnitId = "${mivorio.ads.interstitial.mivorio.admob.pool.id}";
                if (logUnitId.equals(adUnitId)) {

                }
                // Clean up
                interstitial = null;

                // Try to load another
                onAdLoadFailed();
            }

            @Override
            public void onAdOpened()
            {
                String logUnitId = "${mivorio.ads.interstitial.mivorio.admob.pool.id}";
                if (logUnitId.equals(adUnitId)) {

                }
            }

            // context and audioServiceRunning are fields set by show, not declared in this class.
            // The audio branch runs only when show found the service running.
            @Override
            public void onAdClosed() {
                // Clean up
                interstitial = null;

                // Restart audio service, as a priority...
                if (context != null && audioServiceRunning) {
                    unregisterAudioPausedReceiver();

                    // Restart pending audio item, if one is queued
                    if (pendingAudioItem != null) {
                        Intent intent = new Intent("com.mivorio.dev230101.app298732.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                        intent.putExtra("com.mivorio.dev230101.app298732.extra.AUDIO_ITEM", pendingAudioItem);
                        context.startService(intent);
                        pendingAudioItem = null;
                    } else {
                        audioPausedByAd = false;
                    }
                }

                // Prevent memory leaks
                context = null;

                // Load another ad for the next time
                onAdDismissed();
            }
        });

        interstitial.loadAd(adRequest);

        return true;
    }

    @Override
    protected boolean isEnabled() {
        // Looks up the "admob" key in the network map. A missing key yields null, which counts as
        // enabled, so only an explicit false turns this network off.
        Boolean isEnabled = AdConfig.getInstance().networkEnabled.get("admob");

        if (isEnabled == null) {
            return true;
        }
        else {
            return isEnabled.booleanValue();
        }
    }

    @Override
    protected boolean show(final Activity activity) {
        if (!isEnabled()) {
            return false;
        }
        // Without a loaded ad this returns false and leaves audio untouched, so the caller can try
        // another network.
        if (interstitial != null && interstitial.isLoaded()) {
            // Prevent audio leakage while ad active
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            context = activity;
            registerAudioPausedReceiver();

            audioPausedByAd = true;
            Intent intent = new Intent("com.mivorio.dev230101.app298732.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
            // startService returns null when no matching service exists. That case is treated as
            // no audio running, so the receiver and flags are undone but the ad is still shown.
            audioServiceRunning = (activity.startService(intent) != null);

            if (!audioServiceRunning) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                context = null;
                audioPausedByAd = false;

                unregisterAudioPausedReceiver();
            }

            interstitial.show();

            return true;
        }

        return false;
    }

    @Override
    protected int getAdType() {
        return AdType.ADMOB;
    }

    @Override
    protected boolean isLoaded() {
        return interstitial != null && interstitial.isLoaded();
    }

    /**
     * Only drops the reference. A later isLoaded call returns false and the next loadAd starts
     * fresh.
     */
    @Override
    protected void release() {
        if (interstitial != null) {
            interstitial = null;
        }
    }

    @Override
    public String getNetworkName() {
        return "admob";
    }

    /**
     * Adds each id in list order and returns the same builder. A null builder or an empty list is
     * returned unchanged.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices) {
        if (builder != null && !testDevices.isEmpty())
            for (int deviceIndex = 0; deviceIndex < testDevices.size(); deviceIndex++)
                builder.addTestDevice(testDevices.get(deviceIndex));

        return builder;
    }
}
