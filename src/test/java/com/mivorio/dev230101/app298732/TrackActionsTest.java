/*
 * Robolectric tests for the ringtone service, the metadata task and the asset and stream info
 * tasks. The test class is itself the listener of both task kinds and turns each final callback
 * into one string in calls, so each test ends by comparing that list. serve starts a local HTTP
 * server whose status page comes from page and which can hold /slow.mp3 open through the two
 * latches. await polls and idles the main looper until the expected number of callbacks is
 * recorded.
 */
package com.mivorio.dev230101.app298732;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest implements TrackLoadTask.Listener, MetadataTask.Listener {
    /**
     * Actions and extra keys are this prefix plus a suffix, e.g. SERVICE + "ERROR" for the failure
     * broadcast.
     */
    private static final String SERVICE = "com.mivorio.dev230101.app298732.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    /**
     * Counted down on the server thread once a /slow.mp3 request reaches the handler, telling the
     * test the request is in flight.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile; null
     * makes every response a 500.
     */
    private volatile String page = "";
    private HttpServer server;

    /** Serves /7.html as {@code page} (500 if null), others as a 10-byte mp3. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which the returned base URL reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /7.html returns page; every other path gets the 10 bytes "0123456789". A null
            // page becomes the text "null" through String.valueOf and is sent with status 500.
            byte[] body = (path.equals("/7.html") ? String.valueOf(page) : "0123456789").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().add("icy-name", "FM");
            exchange.getResponseHeaders().add("icy-br", "128");
            try (OutputStream out = exchange.getResponseBody()) {
                // The wait comes before sendResponseHeaders, so the client still has no status
                // while the test cancels it.
                if (path.equals("/slow.mp3")) {
                    arrived.countDown();
                    release.await();
                }
                exchange.sendResponseHeaders(page == null ? 500 : 200, body.length);
                out.write(body);
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Frees a handler still blocked on /slow.mp3 before the server stops with no delay.
        release.countDown();
        if (server != null) server.stop(0);
    }

    /** Idles the main looper until {@code list} holds {@code count} entries. */
    private static void await(List<String> list, int count) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; then the exact count is asserted, so a
        // missing or extra callback fails.
        for (int i = 0; i < 500 && list.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.size());
    }

    @Override public void started(String uri, boolean audioOnly, long bytes) { }
    @Override public void progress(String uri, long bytes, long size, long speed) { }
    @Override public void error(String uri, String message) { calls.add("error " + uri); }
    @Override public void cancelled(String uri) { calls.add("cancelled " + uri); }
    /**
     * A descriptor-based load reports null uri and file, as in "null null Mivorio audio/x-wav 705
     * ...".
     */
    @Override public void completed(String uri, String file, String name, String type, int kbps, long size, long ms) {
        calls.add(uri + " " + file + " " + name + " " + type + " " + kbps + " " + size + " " + ms);
    }
    @Override public void onMetadataFailed(String uri) { calls.add("failed " + uri); }
    @Override public void onMetadataLoaded(TrackMetadata m) {
        // Field order follows the status page, so "12,1,40,100,9,128,Band - Song, Live" is
        // recorded as "12 1 40 100 9 128 Band - Song, Live", the title keeping its inner comma.
        calls.add(m.currentListeners + " " + m.status + " " + m.peakListeners + " " + m.maxListeners + " "
                + m.uniqueListeners + " " + m.bitrate + " " + m.getStreamTitle());
    }

    @Test
    public void setsBundledTracksAsSoundsAndReportsUnreadableTrackOrUnknownType() throws Exception {
        AppHost host = new AppHost();
        // Each broadcast with either action appends that action, giving one entry per started
        // request.
        AppHost.receive(intent -> calls.add(intent.getAction()), SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
        // Four cases: alarm from tone_low, ringtone from tone_high, an asset that does not exist,
        // and type -1; the last two must broadcast ERROR.
        String[] tracks = {"tone_low.wav", "tone_high.wav", "missing.wav", "tone_low.wav"};
        int[] types = {RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, -1};
        for (int i = 0; i < tracks.length; i++) {
            // As Audio33106.setAsSound builds it.
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(tracks[i], "Low", null, null, null, null, AudioItem.Type.AUDIO_FILE));
            intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio33106");
            intent.putExtra(SERVICE + "RINGTONE_TYPE", types[i]);
            app.startService(intent);
            host.settle();
        }
        host.close();

        assertEquals(List.of(SERVICE + "RINGTONE_SET", SERVICE + "RINGTONE_SET", SERVICE + "ERROR", SERVICE + "ERROR"), calls);
        // The alarm is expected as a byte-for-byte copy of the asset in the public Alarms folder,
        // under the asset's own name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_low.wav");
        byte[] asset = app.getAssets().open("Audio33106/tone_low.wav").readAllBytes();
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("true false", values.get(MediaStore.Audio.AudioColumns.IS_ALARM) + " "
                + values.get(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Row ids 1 and 2 show the alarm row was inserted first and the ringtone row second, each
        // becoming that type's default.
        assertEquals("content://media/external/audio/media/1 content://media/external/audio/media/2",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) + " "
                + RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void metadataTaskReadsStatusPageAndFailsOnGarbageOrError() throws Exception {
        // The trailing semicolon is part of the stream URI that each failure must report
        // unchanged.
        String stream = serve() + "/live;";
        for (String body : new String[] {"<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>",
                "<html><body>no stream here</body></html>", null}) {
            page = body;
            new MetadataTask(this).execute(stream);
            // The target is computed before waiting, so each round waits for exactly one new
            // callback.
            await(calls, calls.size() + 1);
        }

        assertEquals(List.of("12 1 40 100 9 128 Band - Song, Live", "failed " + stream, "failed " + stream), calls);
    }

    @Test
    public void infoTasksReportTagsHeadersUnreachableAndCancelled() throws Exception {
        AssetFileDescriptor opened = app.getAssets().openFd("Audio33106/tone_low.wav");
        long size = opened.getLength();
        // The descriptor handed to the task below is built on the same file descriptor, offset and
        // length, so its retriever finds these tags.
        DataSource source = DataSource.toDataSource(opened.getFileDescriptor(), opened.getStartOffset(), size);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
        // 705600 bits per second is expected back as 705 kbps, the fraction dropped.
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "250");
        // Robolectric needs --add-opens to close descriptors on JDK 17: record the close.
        new TrackInfoTask(this).execute(new AssetFileDescriptor(opened.getParcelFileDescriptor(),
                opened.getStartOffset(), size) {
            // Recorded so the test sees the close happen before the completed callback.
            @Override public void close() { calls.add("closed"); }
        });
        await(calls, 2);
        assertEquals(List.of("closed", "null null Mivorio audio/x-wav 705 " + size + " 250"), calls);

        String base = serve();
        // The 10-byte response is expected as name FM, type audio/mpeg and 128 kbps from the
        // headers, size 10, 0 ms and no file.
        new StreamInfoTask(this).execute(base + "/track.mp3");
        await(calls, 3);
        assertEquals(base + "/track.mp3 null FM audio/mpeg 128 10 0", calls.get(2));

        StreamInfoTask slow = new StreamInfoTask(this);
        slow.execute(base + "/slow.mp3");
        // Cancels only once the request is held in the handler, then releases it; the task must
        // report cancelled, not completed.
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        slow.cancel(true);
        release.countDown();
        await(calls, 4);
        assertEquals("cancelled " + base + "/slow.mp3", calls.get(3));

        // With the server stopped the connection fails, which must give an error callback.
        server.stop(0);
        new StreamInfoTask(this).execute(base + "/track.mp3");
        await(calls, 5);
        assertEquals("error " + base + "/track.mp3", calls.get(4));
    }
}
