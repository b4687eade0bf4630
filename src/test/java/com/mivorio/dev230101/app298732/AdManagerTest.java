/*
 * Robolectric tests of AdManager and its AdMobInterstitial wrapper, covering loading, pausing and
 * resuming the screen's audio around a shown ad, a disabled network, and a reload after a failed
 * load. AdManager keeps the interstitial in a static field and AdConfig keeps the network switches
 * in a shared instance, so tearDown resets both and destroys every service a test created. load
 * imitates the screen's onCreate, and runStartedService runs the next command the app started,
 * because Robolectric only records it. Ad events and service work run only when a test idles the
 * paused main looper.
 */
package com.mivorio.dev230101.app298732;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Every service a test builds is added here so that tearDown can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Without this reset, the next test's load would return the previous test's wrapper, since
        // a second load keeps the same wrapper.
        AdManager.interstitial = null;
        AdConfig.getInstance().networkEnabled.clear();
    }

    /** Loads as the screen does in onCreate and lets the main looper run the ad's events. */
    private AdMobInterstitial load() {
        AdManager.loadAd(activity, new LinearLayout(activity));
        idle(0);
        // The static field holds the wrapper that loadAd made or kept.
        return (AdMobInterstitial) AdManager.interstitial;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then; 0
        // runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the next command that the app started, as Android runs it. */
    private Intent runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            // Created and given its one start command with flags 0 and startId 1.
            services.add(Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1));
            idle(0);
        }
        // Null when the app started nothing, which the no-playback test checks.
        return intent;
    }

    /** The ad is made once, with the app's unit, and asks for non-personalised ads. */
    @Test
    public void loadsTheAppsInterstitialOnce() {
        AdMobInterstitial ad = load();
        assertEquals(AdManager.INTERSTITIAL_AD_UNIT_ID, ad.interstitial.getAdUnitId());
        // The "npa" extra of "1" asks AdMob for non-personalised ads while app.personalizedAds is
        // false.
        assertEquals("1", ad.interstitial.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertTrue(ad.isLoaded());

        app.personalizedAds = true;
        assertSame(ad, load());
        // The request is rebuilt on every load: once personalised ads are allowed, the AdMob
        // extras bundle is gone.
        assertNull(ad.interstitial.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }

    /** The ad pauses the screen's playback and resumes the same item when it closes. */
    @Test
    public void pausesPlaybackWhileTheAdShows() {
        // Each source lasts 60 seconds, so the track cannot end during the one second idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The action uses SoundboardService's prefix, and index 1 selects the second file,
        // tone_high.wav, which is checked after the resume.
        Intent start = new Intent("com.mivorio.dev230101.app298732.soundboard.action.PLAY", null, app,
                SoundboardService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        ServiceController<SoundboardService> board = Robolectric.buildService(SoundboardService.class, start).create();
        services.add(board);
        ServiceBinder<?> binder = (ServiceBinder<?>) board.get().onBind(start);
        // The binder holds the service only weakly, but board keeps the service alive for the
        // whole test.
        AudioService player = (AudioService) binder.serviceReference.get();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio33106/playlist_0";
        String[] files = {"tone_low.wav", "tone_high.wav"};
        player.setPlaylist(builder.setTracks(files, files, files, new String[] {"AUDIO_FILE", "AUDIO_FILE"}).build());
        // The PLAY command runs only after the playlist is set, so it has a track to start.
        board.startCommand(0, 1);
        idle(0);
        AdMobInterstitial ad = load();

        AdManager.onActivityRestart();
        // Showing the ad on restart first asks the audio service to pause.
        assertTrue(runStartedService().getAction().endsWith("PAUSE_IF_PLAYING"));
        assertTrue(player.isPaused() && ad.audioServiceRunning);
        // The wrapper remembers the paused item so it can resume that same track.
        assertEquals(player.getCurrentItem(), ad.pendingAudioItem);

        idle(1000);
        // After a second of looper time the ad has asked for the paused track to play again.
        assertTrue(runStartedService().getAction().endsWith("PLAY_IF_PAUSED"));
        assertTrue(player.isPlaying());
        assertEquals("tone_high.wav", player.getCurrentItem().uri);
        assertTrue(ad.isLoaded());
        // The receiver went with the ad
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AudioService.BROADCAST_PAUSED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioService.EXTRA_AUDIO_ITEM, player.getCurrentItem()));
        idle(0);
        // The cleared item stays null even though the broadcast carries the current track.
        assertNull(ad.pendingAudioItem);
    }

    /** With nothing playing, the ad pauses nothing and resumes nothing. */
    @Test
    public void withNothingPlayingNothingIsPausedOrResumed() {
        AdMobInterstitial ad = load();
        AdManager.onActivityRestart();
        assertTrue(runStartedService().getAction().endsWith("PAUSE_IF_PLAYING"));
        // With nothing playing, no item is recorded, even though the pause command is still sent.
        assertNull(ad.pendingAudioItem);

        idle(1000);
        // No resume command is started.
        assertNull(runStartedService());
        assertFalse(ad.audioPausedByAd);
        assertTrue(ad.isLoaded());
    }

    /** A disabled network loads and shows nothing; a failed load loads again. */
    @Test
    public void disabledLoadsNothingAndFailedLoadsAgain() throws Exception {
        AdConfig.getInstance().networkEnabled.put("admob", false);
        AdMobInterstitial ad = load();
        AdManager.onActivityRestart();
        // A disabled network builds no InterstitialAd, and showing starts no service.
        assertNull(ad.interstitial);
        assertNull(shadowOf(app).getNextStartedService());

        AdConfig.getInstance().networkEnabled.put("admob", true);
        // After re-enabling the network, the same wrapper builds its InterstitialAd.
        AdManager.loadAd(activity, new LinearLayout(activity));
        InterstitialAd failed = ad.interstitial;
        // The SDK keeps the wrapper's listener in a private field, so reflection is the way to
        // fire its failure callback.
        Field listener = InterstitialAd.class.getDeclaredField("adListener");
        listener.setAccessible(true);
        ((AdListener) listener.get(failed)).onAdFailedToLoad(3);
        assertNotSame(failed, ad.interstitial);
        // A failed load replaces the InterstitialAd with a new one that is already loading.
        assertTrue(ad.interstitial.isLoading());
    }
}
