/*
 * Checks the file downloader and the audio cache service against a local HTTP server on loopback,
 * asserting on the files they write and the broadcasts Robolectric records for the application.
 * The server picks its reply from the path prefix: "/missing" returns 404 with no body, "/page" is
 * labelled HTML, "/slow" writes 1000 bytes and then blocks on a latch until the test releases it,
 * and any other path returns the whole 40000-byte payload as audio. Helpers build downloader and
 * cache action intents and read back the recorded broadcasts. AsyncTask work runs inline, so
 * anything a service starts has finished once AppHost's run or idle call returns.
 */
package com.renvovik.eminemnewsongs;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Issue 7: the download cache, served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Key prefix for intent extras; FD and AC are the prefixes of the downloader's broadcasts and
     * of the cache's actions and broadcasts.
     */
    private static final String X = "com.renvovik.eminemnewsongs.extra.";
    private static final String FD = "com.renvovik.eminemnewsongs.FileDownloader.broadcast.";
    private static final String AC = "com.renvovik.eminemnewsongs.AudioCache.";
    /**
     * Every 200 reply serves these 40000 zero bytes, so the progress totals and the written file
     * are compared against this array and its length.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * sent opens once the slow handler has flushed its first 1000 bytes, and resume lets that
     * handler write the rest; each starts at one, so each opens only once per test.
     */
    private final CountDownLatch sent = new CountDownLatch(1), resume = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Empty AppHost's service registry so that a test does not reuse service instances left by
        // an earlier one.
        AppHost.services.clear();
        // AsyncTasks run on the calling thread, so their results are in place before the
        // assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 makes the system choose a free port, and a backlog of 0 takes the default queue
        // length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends the 404 with no body, while 200 declares the exact payload size
            // that the downloader reports as TOTAL_BYTES.
            exchange.sendResponseHeaders(code, code == 200 ? AUDIO.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    sent.countDown();
                    // The wait is capped at 10 seconds, so a test that never releases the latch
                    // cannot keep the handler thread blocked forever.
                    resume.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } else if (code == 200) {
                    out.write(AUDIO);
                }
            } catch (Exception ignored) {
                // the client may hang up on a cancelled download
            }
        });
        server.start();
        // Built from the port actually bound; the trailing slash lets tests append a bare path
        // such as "song.mp3".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Release a slow handler that may still be waiting before the server stops.
        resume.countDown();
        server.stop(0);
    }

    /**
     * Accepts audio, turns autoplay off and lists text/html as unacceptable, which is why the
     * "/page" path ends in an error broadcast rather than a file.
     */
    private Intent download(String url, String toPath, boolean overwrite) {
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", toPath)
                .putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "OVERWRITE", overwrite).putExtra(X + "AUTOPLAY", false)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html")));
    }

    /**
     * Returns the action names of all recorded broadcasts in the order they were sent.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Scans from the end so that the newest matching broadcast is returned; it returns null when
     * none matches, and the callers then fail with a NullPointerException.
     */
    private Intent last(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (intents.get(i).getAction().equals(action)) return intents.get(i);
        }
        return null;
    }

    /**
     * The intent names no component, because the tests hand it straight to onStartCommand.
     */
    private static Intent cacheAction(String action, String extra, String value) {
        return new Intent(AC + "action." + action).putExtra(X + extra, value);
    }

    @Test
    public void fileDownloaderFetchesUrlIntoFolder() throws Exception {
        // TO_PATH is a folder here, and the file is named after the URL's last segment, as the
        // "song.mp3" check below expects.
        app.startService(download(base + "song.mp3", app.getFilesDir().getPath(), true));
        AppHost.runStartedServices();

        File file = new File(app.getFilesDir(), "song.mp3");
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        List<String> actions = actions();
        assertEquals(FD + "DOWNLOADING", actions.get(0));
        // On the last progress broadcast, the total and the progress both equal 40000, which means
        // the whole body was counted.
        assertEquals(AUDIO.length, last(FD + "PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(AUDIO.length, last(FD + "PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(FD + "DOWNLOADED", actions.get(actions.size() - 1));
        assertEquals(file.getPath(), last(FD + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void cacheServiceDownloadsAndDeletes() throws Exception {
        AudioCacheService service = AppHost.service(AudioCacheService.class);
        String url = base + "song.mp3";
        // Start ids 1, 2 and 3 mark the successive commands sent to the same instance.
        service.onStartCommand(cacheAction("DOWNLOAD", "FROM_URI", url), 0, 1);
        AppHost.runStartedServices();

        File file = new File(service.getFilePath(url));
        assertTrue(file.exists() && service.isCached(url));
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((AC + "broadcast.STATUS_CHANGE").equals(intent.getAction())) statuses.add(intent.getStringExtra(X + "STATUS"));
        }
        // A cached download passes through exactly these three statuses, in this order.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(actions().containsAll(asList(AC + "broadcast.DOWNLOADING", AC + "broadcast.DOWNLOADED")));

        // A repeat download of a cached URL is answered with a broadcast alone, and no downloader
        // is started.
        service.onStartCommand(cacheAction("DOWNLOAD", "FROM_URI", url), 0, 2);
        assertNotNull(last(AC + "broadcast.ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());

        service.onStartCommand(cacheAction("DELETE", "FROM_URI", url), 0, 3);
        // Deleting starts no service, so idling the loopers is enough.
        AppHost.idle();
        assertFalse(file.exists() || service.isCached(url));
        assertEquals(url, last(AC + "broadcast.DELETED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void cacheMapSavedAndLoadedBack() throws Exception {
        AudioCacheService service = AppHost.service(AudioCacheService.class);
        String url = base + "song.mp3";
        // Give one entry a value in each field, so the round trip below can check all of them.
        service.setFilePath(url, "/music/a.mp3");
        service.setDownloaded(url, true);
        service.setItemSize(url, 1234, CacheItem.Status.PAUSED);
        service.setProgress(url, 42);
        // on a device the map reaches the saver as a parcel
        Parcel parcel = Parcel.obtain();
        ((AudioCacheMap) service.cache).writeToParcel(parcel, 0);
        // Rewind before reading; without it the creator would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        service.cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
        // Keep the instance that was saved, so the test can show that loading replaces it.
        CacheStore written = service.cache;

        service.onStartCommand(cacheAction("SAVE_CACHE", "FILENAME", "c.dat"), 0, 1);
        AppHost.runStartedServices();
        service.onStartCommand(cacheAction("LOAD_CACHE", "FILENAME", "c.dat"), 0, 2);
        AppHost.runStartedServices();

        assertTrue(actions().containsAll(asList(AC + "broadcast.SAVED", AC + "broadcast.LOADED")));
        assertNotSame(written, service.cache);
        CacheItem item = service.getItem(url);
        // Compares all five fields in one string, e.g. "/music/a.mp3 true 1234 42 PAUSED".
        assertEquals("/music/a.mp3 true 1234 42 PAUSED", item.filePath + " " + item.downloaded + " " + item.size + " " + item.progress + " " + item.status);
    }

    @Test
    public void activityLoadsItsCacheAndSyncsIt() throws Exception {
        // Every media source reports a duration of 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Binding makes the activity use the same AudioCacheService instance that the test holds.
        AppHost.bindServices();
        AudioCacheService service = AppHost.service(AudioCacheService.class);
        // the activity's file holds an entry, playing when saved, whose download is gone
        service.setFilePath("track1.ogg", new File(app.getFilesDir(), "gone.ogg").getPath());
        service.setDownloaded("track1.ogg", true);
        service.setStatus("track1.ogg", CacheItem.Status.PLAYING);
        // Saves the entry under the file name the activity loads from.
        service.onStartCommand(cacheAction("SAVE_CACHE", "FILENAME", "Audio232259_cache.dat"), 0, 1);
        AppHost.runStartedServices();
        // the service holds another cache file: the activity's load waits until that is saved
        service.onStartCommand(cacheAction("LOAD_CACHE", "FILENAME", "other.dat"), 0, 2);
        AppHost.runStartedServices();
        ActivityController<Audio232259> controller = Robolectric.buildActivity(Audio232259.class).setup();
        AppHost.idle();
        AppHost.runStartedServices();
        // The activity's load first saves the file the service already holds, then loads its own.
        assertEquals("other.dat", last(AC + "broadcast.SAVED").getStringExtra(X + "FILENAME"));
        assertEquals("Audio232259_cache.dat", last(AC + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        // synced once the activity's file has loaded
        assertFalse(service.getItem("track1.ogg").downloaded);
        assertEquals(CacheItem.Status.STOPPED, service.getStatus("track1.ogg"));

        // Play, then stop and start the activity; the PLAYING status must survive the save and
        // reload in between.
        controller.get().findViewById(R.id.play).performClick();
        AppHost.runStartedServices();
        controller.stop().start();
        AppHost.idle();
        assertEquals(CacheItem.Status.PLAYING, service.getStatus("track1.ogg"));
    }

    @Test
    public void downloaderReportsRefusedTypeAndHttpError() throws Exception {
        AudioCacheService service = AppHost.service(AudioCacheService.class);
        // Each case pairs a path with the text the error message must contain: the refused content
        // type or the HTTP code.
        String[][] cases = {{"page.mp3", "text/html"}, {"missing.mp3", "404"}};
        for (String[] c : cases) {
            service.onStartCommand(cacheAction("DOWNLOAD", "FROM_URI", base + c[0]), 0, 1);
            AppHost.runStartedServices();
            Intent error = last(FD + "ERROR");
            assertEquals(base + c[0], error.getStringExtra(X + "FROM_URI"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(c[1]));
            // A failed download leaves no file at the path the cache assigned.
            assertFalse(new File(service.getFilePath(base + c[0])).exists());
            // the service reports the URL as the file and hands the message on
            Intent cacheError = last(AC + "broadcast.ERROR");
            assertEquals(base + c[0], cacheError.getStringExtra(X + "FILE"));
            assertEquals(error.getStringExtra(X + "ERROR_MESSAGE"), cacheError.getStringExtra(X + "ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, service.getStatus(base + c[0]));
        }
        assertFalse(actions().contains(FD + "DOWNLOADED"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String url = base + "slow.mp3";
        File file = new File(app.getFilesDir(), "slow.mp3");
        FileDownloader downloader = AppHost.service(FileDownloader.class);
        downloader.onStartCommand(download(url, file.getPath(), true), 0, 1);
        // Wait until part of the body has arrived, so the cancel reaches a download that is still
        // running.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        // Cancels by URL, and its start id is 2 because the running download used 1.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", url), 0, 2);
        // Release the server so that the blocked read returns and the downloader sees the cancel.
        resume.countDown();
        // The downloader's worker looper is read by its field name and then idled, so the
        // cancelled job runs to its end.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();

        assertEquals(url, last(FD + "CANCELLED").getStringExtra(X + "FROM_URI"));
        assertFalse(actions().contains(FD + "DOWNLOADED"));
        // Neither the target nor its temporary file with DownloadHelper's suffix is left behind.
        assertFalse(file.exists() || new File(file.getPath() + DownloadHelper.TEMP_SUFFIX).exists());
    }

    @Test
    public void existingFileIsReportedAtOnceWithoutOverwrite() throws Exception {
        File file = new File(app.getFilesDir(), "kept.mp3");
        // Three bytes already sit at the target, and overwrite is off.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        app.startService(download(base + "song.mp3", file.getPath(), false));
        AppHost.runStartedServices();

        // DOWNLOADED is the only broadcast, and the file keeps its 3 bytes, so nothing was
        // fetched.
        assertEquals(asList(FD + "DOWNLOADED"), actions());
        assertEquals(3, file.length());
    }

    @Test
    public void cacheServiceRefusesDownloadWithoutNetwork() {
        // A null active network means the device is offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheService service = AppHost.service(AudioCacheService.class);
        String url = base + "song.mp3";

        // The download is refused at once: it returns false, adds no cache item and starts no
        // service.
        assertFalse(service.downloadFile(url, false, false));
        assertFalse(service.hasItem(url));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
