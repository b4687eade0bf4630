/*
 * Tests FileDownloader against a local HttpServer on a free port, started in setUp and stopped in
 * tearDown. The handler counts requests and answers 404 for paths containing "missing", text/html
 * for ".html" paths and audio/wav otherwise. It sends a 100000-byte body in two writes and holds
 * paths containing "slow" after the first 1000 bytes until the release latch opens. Each test
 * calls onStartCommand directly and polls the collected broadcasts until one arrives that ends the
 * request.
 */
package com.mivorio.dev230101.app298732;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.mivorio.dev230101.app298732.extra.";
    private static final byte[] BODY = new byte[100000];

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Lets a test prove that no request reached the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the slow response mid-body. tearDown opens it so the handler thread is never left
     * waiting after the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private File folder;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/wav");
            // The full body length is declared even for a 404, so an error response also carries a
            // body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 1000);
                out.flush();
                // The first 1000 bytes are flushed before the wait, so the client has started
                // receiving when the cancel arrives.
                if (path.contains("slow")) release.await();
                out.write(BODY, 1000, BODY.length - 1000);
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        folder = Files.createTempDirectory("downloads").toFile();
        AppHost.receive(broadcasts::add, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private Intent request(String path, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        if (path != null) intent.putExtra(EXTRA + "FROM_URI", base + path);
        if (toPath != null) intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA + "TIMESTAMP", 42L);
        ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused);
        return intent;
    }

    /** Runs the service as Android would and waits for a broadcast that ends the request. */
    private Intent run(FileDownloader service, Intent intent) throws InterruptedException {
        service.onStartCommand(intent, 0, 1);
        return awaitEnd();
    }

    /**
     * Polls up to 500 rounds of 10 ms and returns the first collected broadcast that is neither
     * DOWNLOADING nor PROGRESS. It fails after about five seconds without one.
     */
    private Intent awaitEnd() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent broadcast : broadcasts) {
                String action = broadcast.getAction();
                if (!action.equals(FileDownloader.BROADCAST_DOWNLOADING) && !action.equals(FileDownloader.BROADCAST_PROGRESS)) {
                    return broadcast;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no end broadcast");
    }

    private FileDownloader service() {
        // create() runs onCreate only, so each test delivers its intents itself through
        // onStartCommand.
        return Robolectric.buildService(FileDownloader.class).create().get();
    }

    @Test
    public void downloadsIntoFolderUnderGuessedNameAndBroadcastsWithRequestExtras() throws Exception {
        // TO_PATH names a folder, so the file is saved under the last path segment, beep.wav.
        Intent end = run(service(), request("/tones/beep.wav", folder.getPath()));

        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, end.getAction());
        File file = new File(folder, "beep.wav");
        assertEquals(file.getAbsolutePath(), end.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, broadcasts.get(0).getAction());
        // The broadcast before DOWNLOADED is the last progress report, with 100000 of 100000
        // bytes.
        Intent progress = broadcasts.get(broadcasts.size() - 2);
        assertEquals(FileDownloader.BROADCAST_PROGRESS, progress.getAction());
        assertEquals(BODY.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(BODY.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        for (Intent broadcast : broadcasts) {
            assertEquals(42L, broadcast.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
    }

    @Test
    public void missingParametersHttpErrorsAndRefusedTypesBroadcastError() throws Exception {
        // Without TO_PATH the request ends in ERROR with "Invalid parameters".
        Intent end = run(service(), request("/a.wav", null));
        assertEquals(FileDownloader.BROADCAST_ERROR, end.getAction());
        assertEquals("Invalid parameters", end.getStringExtra(EXTRA + "ERROR_MESSAGE"));

        broadcasts.clear();
        // A 404 answer ends in ERROR.
        assertEquals(FileDownloader.BROADCAST_ERROR, run(service(), request("/missing.wav", folder.getPath())).getAction());

        broadcasts.clear();
        // An answer of a refused type ends in ERROR and leaves no file behind.
        assertEquals(FileDownloader.BROADCAST_ERROR, run(service(), request("/page.html", folder.getPath())).getAction());
        assertFalse(new File(folder, "page.html").exists());
    }

    @Test
    public void existingFileWithoutOverwriteIsReportedDownloadedWithNoRequest() throws Exception {
        File file = new File(folder, "kept.wav");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        Intent intent = request("/kept.wav", file.getPath());
        // With OVERWRITE false and the target already present, the request is expected to report
        // DOWNLOADED without contacting the server, leaving the 3-byte file as it was.
        intent.putExtra(EXTRA + "OVERWRITE", false);

        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, run(service(), intent).getAction());
        assertEquals(0, requests.get());
        assertEquals(3, file.length());
    }

    @Test
    public void cancelStopsTheRunningTransferAndEndsCancelledWithoutError() throws Exception {
        FileDownloader service = service();
        service.onStartCommand(request("/slow.wav", folder.getPath()), 0, 1);
        // Waits for the first broadcast so the transfer has begun and the handler is blocked on
        // the latch.
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class);
        // The cancel names the transfer by the same FROM_URI it was started with.
        cancel.putExtra(EXTRA + "FROM_URI", base + "/slow.wav");

        assertEquals(FileDownloader.BROADCAST_CANCELLED, run(service, cancel).getAction());
        // Releasing the handler and waiting 200 ms gives any late broadcast a chance to arrive.
        // None of them may be ERROR or DOWNLOADED.
        release.countDown();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent broadcast : broadcasts) {
            assertFalse(broadcast.getAction().equals(FileDownloader.BROADCAST_ERROR)
                    || broadcast.getAction().equals(FileDownloader.BROADCAST_DOWNLOADED));
        }
    }
}
