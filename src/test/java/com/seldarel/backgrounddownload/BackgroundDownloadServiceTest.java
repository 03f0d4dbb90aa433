/*
 * Runs the background download service under Robolectric against a local HTTP server. /patch
 * answers 100000 bytes, or 3000 bytes after a 3 second pause when the path ends in "slow"; /whole
 * breaks off on its first answer and sends 2000 bytes on the next; /missing answers 404. The
 * request's native finish call is replaced so that each finished URL lands in the shared map,
 * which the tests poll before checking a request's status, sizes, error and the progress
 * notification. Each test asks beginTask for the service, starts the service Robolectric recorded,
 * then creates requests.
 */
package com.seldarel.backgrounddownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The shadow swaps the request's native finish method for the recorder below, so no engine library
 * is loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundDownloadServiceTest.ShadowRequestNative.class)
public class BackgroundDownloadServiceTest {

    /** What reached the engine's native method: url -> "errorCode httpCode length". */
    static final Map<String, String> finished = new ConcurrentHashMap<>();

    @Implements(BackgroundDownloadRequest.class)
    public static class ShadowRequestNative {
        @Implementation
        public int nativeDownloadFinishedWithBuffer(byte[] inDataBuffer, String inURL, int errorCode, int httpResponseCode) {
            // For example a full fast patch records "0 200 100000"; a null buffer records -1 as
            // its length.
            finished.put(inURL, errorCode + " " + httpResponseCode + " " + (inDataBuffer == null ? -1 : inDataBuffer.length));
            return 0;
        }
    }

    private HttpServer server;
    private GameActivity activity;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/patch", exchange -> {
            // Only paths ending in "slow" wait, so "/patch/fast" and "/patch/late" both get the
            // fast answer.
            boolean slow = exchange.getRequestURI().getPath().endsWith("slow");
            if (slow) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
            }
            // 100000 + 3000 = 103000, the total the first test passes to setDownloadInfo.
            byte[] body = new byte[slow ? 3000 : 100000];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        AtomicInteger wholeCalls = new AtomicInteger();
        server.createContext("/whole", exchange -> {
            // The first answer breaks off after 1000 bytes; the next ignores the range and sends all.
            boolean first = wholeCalls.getAndIncrement() == 0;
            // With length 0 the body is sent chunked, so throwing after 1000 bytes leaves the
            // client holding a stream that ends before it should.
            exchange.sendResponseHeaders(200, first ? 0 : 2000);
            exchange.getResponseBody().write(new byte[first ? 1000 : 2000]);
            exchange.getResponseBody().flush();
            if (first) {
                throw new IllegalStateException("connection lost");
            }
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Each exchange on its own thread, so the slow answer never holds the fast one back.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The map is static and outlives a test, so it is emptied before each one.
        finished.clear();
        // The notification helper keeps its manager and builder for the process: start as a new one.
        for (String name : new String[]{"mNotificationManager", "mBuilder"}) {
            Field field = BackgroundDownloadNotification.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are static; setting them to null makes the helper build a new manager and
            // builder for this test's activity.
            field.set(null, null);
        }
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        notificationManager = activity.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        // Ends the task after every test, even a failed one, so no download work carries over into
        // the next test.
        BackgroundDownloadService.endTask();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Android starts the service that beginTask asked for. */
    private void startRequestedService() {
        // The intent that beginTask asked Android to start; create and startCommand with flags 0
        // and start id 1 then run the service as the system would.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(BackgroundDownloadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BackgroundDownloadService.class, started).create().startCommand(0, 1);
    }

    /** Waits until the request has reported to the engine, which it does after setting its status. */
    private static void awaitStatus(BackgroundDownloadRequest request, String url, int status, long millis) throws Exception {
        // Polls every 20 ms and idles the main looper so posted work runs; at timeout it stops
        // waiting and lets the status assertion fail.
        for (long waited = 0; waited < millis && !finished.containsKey(url); waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(status, request.checkFinished());
    }

    @Test
    public void requestsDownloadWithProgressNotificationUntilEndTask() throws Exception {
        // Two files totalling 103000 bytes, matching the fast and slow answers.
        BackgroundDownloadService.setDownloadInfo(2, 103000);
        BackgroundDownloadService.setNotificationtext("Downloading patch", "Patch done");
        BackgroundDownloadService.beginTask(2);
        startRequestedService();

        BackgroundDownloadRequest fast = BackgroundDownloadService.create(url("/patch/fast"), "/tmp/fast");
        BackgroundDownloadRequest slow = BackgroundDownloadService.create(url("/patch/slow"), "/tmp/slow");
        // The fast file finishes first, since the slow one waits 3 seconds on the server.
        awaitStatus(fast, url("/patch/fast"), 1, 5000);
        // Waits, then runs the main-thread work still queued so the notification shows the
        // progress after the fast file.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        Notification progress = shadowOf(notificationManager).getNotification(BackgroundDownloadNotification.getId());
        assertEquals("Downloading patch", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sizes are shown in whole KB: 100000 / 1024 gives 97 and 103000 / 1024 gives 100.
        assertTrue(progress.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("(1/2) (97KB/100KB)"));
        assertEquals(1, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // The progress bar counts finished files, 1 of 2, not bytes.
        assertEquals(2, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        awaitStatus(slow, url("/patch/slow"), 1, 8000);
        assertEquals(100000, fast.getDownloaded());
        assertEquals(3000, slow.getDownloaded());
        // An empty error becomes null, so a failure prints the error text instead of a bare
        // mismatch.
        assertNull(fast.getError().isEmpty() ? null : fast.getError());
        assertEquals("0 200 100000", finished.get(url("/patch/fast")));

        // Queued after the other two have finished and just before endTask, so it should never
        // run.
        BackgroundDownloadRequest dropped = BackgroundDownloadService.create(url("/patch/late"), "/tmp/late");
        Field pool = BackgroundDownloadService.class.getDeclaredField("executor");
        pool.setAccessible(true);
        // Read before endTask so the test can check that this very pool shuts down.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(null);
        BackgroundDownloadService.endTask();
        assertTrue(executor.awaitTermination(1, TimeUnit.SECONDS));
        assertEquals(BackgroundDownloadService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        Thread.sleep(600);
        // Still 0 after the wait: the dropped request never finished, neither well nor badly.
        assertEquals(0, dropped.checkFinished());

        // The notification can still be shown and cancelled after the service has stopped.
        BackgroundDownloadService.showNotification("Patch paused");
        assertEquals("Patch paused", shadowOf(notificationManager).getNotification(BackgroundDownloadNotification.getId())
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        BackgroundDownloadService.cancelNotification();
        assertNull(shadowOf(notificationManager).getNotification(BackgroundDownloadNotification.getId()));
    }

    @Test
    public void retriesEndWithTheErrorOrStartOverWhenTheServerIgnoresTheRange() throws Exception {
        // Two files of 3000 bytes in all.
        BackgroundDownloadService.setDownloadInfo(2, 3000);
        BackgroundDownloadService.beginTask(2);
        startRequestedService();

        BackgroundDownloadRequest missing = BackgroundDownloadService.create(url("/missing"), "/tmp/missing");
        BackgroundDownloadRequest whole = BackgroundDownloadService.create(url("/whole"), "/tmp/whole");
        // The first /whole answer breaks after 1000 bytes and the retry gets all 2000 bytes.
        awaitStatus(whole, url("/whole"), 1, 10000);
        // 2000, not 1000 + 2000: because the server ignored the range, the download started over
        // instead of appending.
        assertEquals(2000, whole.getDownloaded());
        assertEquals("0 200 2000", finished.get(url("/whole")));

        // Given 20 seconds because the 404 is retried before the request gives up with status -1.
        awaitStatus(missing, url("/missing"), -1, 20000);
        assertTrue(missing.getError(), missing.getError().contains("FileNotFoundException"));
        assertEquals(0, missing.getDownloaded());
        // Error code -1, HTTP 404 and a null buffer reach the engine.
        assertEquals("-1 404 -1", finished.get(url("/missing")));
    }
}
