package com.mivorio.dev230101.app298732;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * The common part of an interstitial helper for one ad network. While an ad shows, the audio
 * service is asked to pause (PAUSE_IF_PLAYING); it answers with a PAUSED broadcast whose item is
 * kept here and played again when the ad closes. A failed load loads again, and a closed ad is
 * followed by the next load.
 */
public abstract class InterstitialHelperBase {
    /**
     * The activity that shows the ad, set only while an ad shows over a running audio service.
     */
    Context context;
    /**
     * Whether the pause request reached an audio service when the ad was shown.
     */
    boolean audioServiceRunning;
    /**
     * The item that the audio service paused for the ad, to be played again when it closes.
     */
    AudioItem pendingAudioItem;
    boolean audioPausedByAd;
    /**
     * Must be set before the receiver is registered or unregistered.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The activity of the last load, held weakly so that the helper does not keep it alive; the
     * ad is shown over it and the next ad is loaded for it.
     */
    private WeakReference<Activity> activityReference = new WeakReference<>(null);

    private final BroadcastReceiver audioPausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Each PAUSED broadcast replaces the kept item. It is null when the broadcast carries
            // no item.
            pendingAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
        }
    };

    /**
     * Starts loading an ad for the activity; a null activity loads nothing.
     */
    protected abstract boolean loadAd(Activity activity);

    /**
     * Whether this network may load and show ads.
     */
    protected abstract boolean isEnabled();

    /**
     * Shows the loaded ad over the activity; false when there is none to show.
     */
    protected abstract boolean show(Activity activity);

    /**
     * One of the AdType values.
     */
    protected abstract int getAdType();

    protected abstract boolean isLoaded();

    /**
     * Lets go of the network's ad object.
     */
    protected abstract void release();

    public abstract String getNetworkName();

    /**
     * Loads an ad for the activity and keeps the activity for showing it and loading the next.
     */
    void load(Activity activity) {
        // Held weakly; once the activity is collected, the reference gives null.
        activityReference = new WeakReference<>(activity);
        loadAd(activity);
    }

    /**
     * Shows the loaded ad over the activity of the last load, while that activity exists.
     */
    void show() {
        Activity activity = activityReference.get();
        // Nothing is shown if the activity of the last load is gone.
        if (activity != null) {
            show(activity);
        }
    }

    void registerAudioPausedReceiver() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_PAUSED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With this category on the filter, PAUSED broadcasts that carry the default category
        // still match.
        broadcastManager.registerReceiver(audioPausedReceiver, filter);
    }

    void unregisterAudioPausedReceiver() {
        // Pairs with registerAudioPausedReceiver, on the same broadcastManager.
        broadcastManager.unregisterReceiver(audioPausedReceiver);
    }

    void onAdLoadFailed() {
        // The activity may be gone by now; loadAd then gets null and loads nothing.
        loadAd(activityReference.get());
    }

    void onAdDismissed() {
        // Every closed ad starts the next load for the same activity.
        loadAd(activityReference.get());
    }
}
