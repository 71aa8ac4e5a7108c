/*
 * Robolectric tests of the Track info dialog opened from the activity's context menu. Each test
 * adds or picks a playlist row and selects it through a built menu item. It then runs the queued
 * background tasks and idles the main looper with finish before reading the latest dialog's rows.
 * AsyncTask work is held in a list rather than run at once, so a test can act mid-load (cancel,
 * rotate) before finish. A local HTTP server on a free port serves a live stream's status page,
 * and tag values go to Robolectric's MediaMetadataRetriever shadow, keyed by asset or URL.
 */
package com.renvovik.eminemnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The context menu's Track info: bundled, remote and live tracks, cancelling and rotation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Line separator used to build the expected live-stream title and status texts, whose rows the
     * dialog joins with it.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Runnables handed to AsyncTask's executor. They stay here until finish runs them, first in
     * first out.
     */
    private final List<Runnable> background = new ArrayList<>();
    private HttpServer server;
    /**
     * Body served at /7.html; null makes every request a 404.
     */
    private String page;
    private ActivityController<Audio232259> controller;
    private Audio232259 activity;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // background work runs when the test says so
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Port 0 lets the system pick a free port, which url reads back. The handler answers
        // /7.html with the page as UTF-8 only when page is set; any other path, or a null page,
        // gets 404 with no body (length -1).
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = page != null && exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = found ? page.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AppHost.bindServices();
        controller = Robolectric.buildActivity(Audio232259.class).setup();
        AppHost.idle();
        activity = controller.get();
        // This is the adapter's own playlist, so rows appended by add are the ones select reaches
        // by position.
        playlist = ((AudioListAdapter) activity.recyclerView.getAdapter()).playlist;
        // the bundled file's descriptor is the key the stand-in decoder reads tags by
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private int add(String url, AudioItem.Source source) {
        playlist.items.add(new AudioItem(url, "Added", "Added track", source));
        // Index of the row just appended: a playlist of n rows gives n, which is passed straight
        // to select.
        return playlist.size() - 1;
    }

    private void select(int position) {
        // The item id carries the playlist position, and group 6 sends it to the Track info entry
        // as a context-menu pick would.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private void finish() {
        // Emptiness is checked on each pass, so tasks queued while others run are run too. The
        // looper is idled afterwards so results posted back to the main thread arrive.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        AppHost.idle();
    }

    private View view(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** A row's text, or null when the row is hidden. */
    private String text(int id) {
        View view = view(id);
        // A visible view that is not a TextView throws ClassCastException.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsItsTags() {
        // The date tag 20080115T000000.000Z is expected back as year 2008. No album tag is set, so
        // the album row is hidden.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_DATE, "20080115T000000.000Z");
        select(0);
        // Before finish only the progress dialog shows, since the tag read is still queued.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        finish();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(playlist.getItem(0).title, text(R.id.title_text));
        assertEquals("Tone Maker", text(R.id.artist_text));
        assertNull(text(R.id.album_text));
        assertEquals("2008", text(R.id.year_text));
        assertEquals(playlist.getItem(0).description, text(R.id.description_text));
    }

    @Test
    public void remoteFileShowsTagsReadFromItsUrl() {
        String url = url("/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loopback Album");
        // Tags here are keyed by the full URL rather than the asset key. No artist tag is set, so
        // that row is hidden.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        select(add(url, AudioItem.Source.FILE));
        finish();
        assertEquals("Added", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertEquals("Loopback Album", text(R.id.album_text));
        assertEquals("1999", text(R.id.year_text));
        assertEquals("Added track", text(R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsServerStatus() {
        // Fields in order: current listeners 5, status 1 (online), peak 9, max 100, unique 4,
        // bitrate 128, then the title, which keeps its own comma. The current-listeners line takes
        // 5 and 4.
        page = "<html><body>5,1,9,100,4,128,Artist - Song, Part 2</body></html>";
        // The stream path /;stream.mp3 is not /7.html, so the status text can only come from a
        // request to /7.html on the same server.
        select(add(url("/;stream.mp3"), AudioItem.Source.LIVE));
        finish();
        assertEquals("Added" + NL + NL + "Artist - Song, Part 2", text(R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + NL
                + activity.getString(R.string.metadata_current_listeners, 5, 4) + NL
                + activity.getString(R.string.metadata_peak_listeners, 9) + NL
                + activity.getString(R.string.metadata_max_listeners, 100) + NL
                + activity.getString(R.string.metadata_bitrate, 128), text(R.id.shoutcast_text));
        assertEquals("Added track", text(R.id.description_text));
    }

    @Test
    public void liveStreamWithoutStatusPageShowsTitleAndDescription() {
        // No page is set, so the status request gets a 404 and the shoutcast row stays hidden.
        select(add(url("/"), AudioItem.Source.LIVE));
        finish();
        assertEquals("Added", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("Added track", text(R.id.description_text));
    }

    @Test
    public void statusPageParsing() {
        TrackInfo[] result = new TrackInfo[1];
        // Only the body text is parsed; the head's meta tag is ignored. Spaces around the numbers
        // and the name are trimmed, so the name comes out as A, B, C.
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body> 7,0,8,50,6,64, A, B, C </body></html>";
        new FetchTrackInfoTask(info -> result[0] = info).execute(url("/"));
        finish();
        TrackInfo info = result[0];
        assertEquals("7 0 8 50 6 64 A, B, C", info.currentListeners + " " + info.status + " " + info.peakListeners + " "
                + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getName());

        // A body with no comma-separated fields, or a non-numeric peak (x), must yield the shared
        // TrackInfo.empty() instance, checked by identity.
        for (String bad : new String[] {"<html><body>offline</body></html>", "<html><body>1,1,x,1,1,128,Song</body></html>"}) {
            page = bad;
            new FetchTrackInfoTask(i -> result[0] = i).execute(url("/"));
            finish();
            assertSame(bad, TrackInfo.empty(), result[0]);
        }
    }

    @Test
    public void cancellingStopsTheTaskAndUnopenableAssetToasts() {
        select(0);
        // Taken before cancelling so that very task can be checked afterwards.
        TrackInfoLoader<?> task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        AppHost.idle();
        assertTrue(task.isCancelled());
        assertNull(shadowOf(activity).getDialogById(3));
        // The cancelled task's queued work still runs here, and must leave showingTrackInfo false.
        finish();
        assertFalse(activity.showingTrackInfo);

        // A name with no bundled asset behind it: opening fails, so no dialog 3 appears and a
        // toast names the row's title instead.
        playlist.getItem(1).url = "missing.ogg";
        select(1);
        AppHost.idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.cant_get_item, playlist.getItem(1).title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheDialogTextsAndScroll() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // One hundred lines give the scroll view room to reach a scroll of 120.
        playlist.getItem(0).description = String.join("\n", Collections.nCopies(100, "A long description"));
        select(0);
        finish();
        view(R.id.scrollview).scrollTo(0, 120);

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        activity = controller.get();
        // Robolectric's activity keeps no managed dialogs across a restart: show it again, which
        // creates and prepares it as the platform's restore does
        activity.showDialog(2);
        AppHost.idle();
        assertEquals("First Tone", text(R.id.title_text));
        assertEquals("Tones", text(R.id.album_text));
        assertEquals(String.join("\n", Collections.nCopies(100, "A long description")), text(R.id.description_text));
        assertEquals(120, view(R.id.scrollview).getScrollY());

        // rotated while a bundled track's tags are read and the playlist is still reloading
        select(0);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        activity = controller.get();
        // Clears the recreated activity's private playlist field, so the queued tag read delivers
        // while it is null. The dialog must still show the tags.
        Field shown = Audio232259.class.getDeclaredField("playlist");
        shown.setAccessible(true);
        shown.set(activity, null);
        // Dialog 3 is shown again by hand for the same reason as dialog 2 above.
        activity.showDialog(3);
        finish();
        assertEquals("First Tone", text(R.id.title_text));
        assertEquals("Tones", text(R.id.album_text));
    }
}
