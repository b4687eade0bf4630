package com.mivorio.dev230101.app298732;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Plays Android's part for the app's services under Robolectric, which only records them: each
 * started service is created once and handed its start commands, the two services that the screen
 * binds hand over the binder that their onBind returns, and a started service that stopped itself
 * is destroyed once the app is quiet. Every track plays for a second, and the media store takes a
 * file path, as it does for this legacy-storage app (targetSdk 28).
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service is created once and reused for all its commands.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * FilterComparison matches on action, data, type, component and categories, and ignores
     * extras.
     */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Grows with each command, as Android's start ids do.
     */
    private int startId;

    AppHost() {
        // Every track lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AsyncTasks run at once, their results still on the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Without a provider, insert returns null and SetRingtoneService sends ERROR.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaProvider());
        // Bound here so the screen's bindService receives a binder whenever it binds.
        bind(new Intent("com.mivorio.dev230101.app298732.soundboard.action.START", null, app, SoundboardService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    /** Media provider as a legacy-storage app sees it: each insert, file path and all, is the next row. */
    static class LegacyMediaProvider extends ContentProvider {
        private long rows;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Row ids start at 1, so the first insert returns the table uri with "/1" appended.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void bind(Intent intent) {
        ComponentName name = intent.getComponent();
        bindIntents.add(new Intent.FilterComparison(intent));
        // onBind runs once; every later bind with this intent gets the same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(name.getClassName()).onBind(intent));
    }

    Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // Only created here. Start commands are given in settle.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /**
     * Runs the started services and the main thread's work until nothing new happens; each
     * IntentService is given up to five seconds to handle a command on its own thread.
     */
    void settle() {
        // Stops after ten rounds in a row in which no intent is taken; each round sleeps 10 ms.
        for (int quiet = 0; quiet < 10; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Taking any intent, a bind included, resets the count of quiet rounds.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; quiet = 0) {
                // Robolectric lists a bind among the started services too.
                if (bindIntents.contains(new Intent.FilterComparison(intent))) continue;
                Service service = service(intent.getComponent().getClassName());
                service.onStartCommand(intent, 0, ++startId);
                // Wait for the worker, so the command's broadcast exists before the main looper
                // idles.
                if (service instanceof IntentService) awaitWorker((IntentService) service);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Gives other threads time to post work to the main looper.
            sleep(10);
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            Service service = controller.get();
            // The two bound services stay alive after stopSelf, as Android keeps a service that is
            // still bound.
            if (shadowOf(service).isStoppedBySelf() && !(service instanceof SoundboardService)
                    && !(service instanceof AudioCacheService)) {
                controller.destroy();
                // Removed, so a later command creates a fresh instance.
                it.remove();
            }
        }
    }

    private static void awaitWorker(IntentService service) {
        try {
            // The looper is private to IntentService and set in onCreate, which create() has
            // already run.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            CountDownLatch done = new CountDownLatch(1);
            // The looper handles one message at a time, so this runs only once onHandleIntent
            // returns.
            new Handler((Looper) looper.get(service)).post(done::countDown);
            // After five seconds settle continues without the worker.
            done.await(5, TimeUnit.SECONDS);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a receiver that hands the app's local broadcasts of these actions to the consumer. */
    static BroadcastReceiver receive(Consumer<Intent> consumer, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The app's broadcasts carry CATEGORY_DEFAULT, so the filter must list it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // Returned so the caller can unregister it.
        return receiver;
    }

    /** Destroys every service and forgets what the app keeps in static fields. */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // The current playlist and the cache map are static and would carry into the next test.
        Audio33106_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }
}
