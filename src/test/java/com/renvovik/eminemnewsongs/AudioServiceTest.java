/*
 * Drives the real activity under Robolectric and checks what the bound AudioService and the screen
 * show afterwards. setUp gives the shadow media player a fake duration for the two bundled tones
 * and for one radio URL, records each player that gets created, and launches the activity with its
 * services bound. Each helper that taps a row, button or menu item then passes the intents the
 * activity started to their services and drains the main looper. That order is needed because the
 * service sees a command only after runStartedServices delivers it. The elapse helper moves
 * playback time forward.
 */
package com.renvovik.eminemnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback (issue 4): the activity's controls drive the bound AudioService, whose MediaPlayer is
 * Robolectric's; the bundled tones last 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * This URL is only a key for the shadow player's media info, registered below as a 60 s
     * stream.
     */
    private static final String RADIO = "http://127.0.0.1/radio";
    private Audio232259 activity;
    private AudioService service;
    /**
     * Set by the create listener to the shadow of the most recent player, so tests can raise
     * player errors on it.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // an asset's descriptor is known by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Context app = RuntimeEnvironment.getApplication();
        for (String file : new String[] {"track1.ogg", "track2.ogg"}) {
            AssetFileDescriptor afd = app.getAssets().openFd("tracks/" + file);
            // MediaInfo(3000, 0) gives a 3000 ms duration and no preparation delay, so prepare
            // finishes at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
            afd.close();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The listener must be set before launch so that the player the service creates is
        // captured.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        activity = AppHost.launch();
        // This returns the same instance that bindServices handed to the activity.
        service = AppHost.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItThroughTheService() throws Exception {
        tapRow(1);
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertFalse(service.isStreaming());
        // 1000 ms shows "0:01", and the 3000 ms duration shows "0:03" as the total.
        elapse(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(seekBar().getProgress() >= 1000);

        tapRow(addRadio());
        assertEquals("Radio", text(R.id.track_title));
        assertTrue(service.isStreaming());

        // a screen stopped before its connections arrive releases both binds
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        // This second screen is never idled, so its connections never arrive, and stopping it must
        // leave the bound count unchanged.
        Robolectric.buildActivity(Audio232259.class).create().start().stop();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void controlBarActsOnTheServicePlaylist() throws Exception {
        // Play with no track chosen starts the first row.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("First Tone", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Second Tone", text(R.id.track_title));
        assertTrue(service.isPlaying());
        // Prev from index 1 returns to index 0.
        click(R.id.prev);
        assertEquals("First Tone", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        elapse(1000);
        // Stop clears the title and resets the bar and the time to zero.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void goToCurrentTrackScrollsTheListToIt() throws Exception {
        // Thirty extra rows make 32 in all, more than fit on screen, so scrolling is possible.
        for (int i = 0; i < 30; i++) addRadio();
        tapRow(1);
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        list.setSelection(30);
        AppHost.idle();
        assertTrue(list.getFirstVisiblePosition() > 1);
        menu(R.id.goto_current_track);
        // The playing row 1 becomes the first visible one, with no toast.
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals(0, ShadowToast.shownToastCount());

        // the service holds the activity's playlist
        service.getPlaylist().setCurrentIndex(-1);
        // An index of -1 means there is no current track, so only a toast appears.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() throws Exception {
        tapRow(0);
        SeekBar bar = seekBar();
        // fromUser set to true is what makes the listener seek: 2000 ms gives "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        AppHost.idle();
        assertEquals(2000, service.getPosition());
        // only POSITION_CHANGED moves the bar here
        assertEquals(2000, bar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void trackEndGoesOnByTheRepeatMode() throws Exception {
        menu(R.id.repeat_mode_single);
        tapRow(1);
        // Single repeat replays row 1 after its 3 s end.
        elapse(3000);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        menu(R.id.repeat_mode_all);
        // Repeat-all wraps from the last row (1) back to row 0.
        elapse(3000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("First Tone", text(R.id.track_title));

        menu(R.id.repeat_mode_off);
        elapse(3000);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // With repeat off, the end of the last row stops playback and keeps index 1.
        elapse(3000);
        assertTrue(service.isStopped());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndUrl() throws Exception {
        tapRow(addRadio());
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is "Listening to", then the title, then the URL.
        assertEquals("Listening to Radio " + RADIO, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackThatFailsToOpenShowsTheError() throws Exception {
        // setDataSource now throws for the radio URL, and the service shows "Can't get" followed
        // by the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RADIO), new IOException("refused"));
        tapRow(addRadio());
        assertEquals("Can't get Radio", text(R.id.track_title));
        assertTrue(service.isStopped());

        // an error reported by the player once it is open
        tapRow(0);
        assertTrue(service.isPlaying());
        player.invokeErrorListener(1, 0);
        AppHost.idle();
        assertEquals("Can't get First Tone", text(R.id.track_title));
        assertTrue(service.isStopped());
    }

    @Test
    public void timeFormatterEdges() {
        // 3599999 ms truncates to 3599 s, which is 59:59, and 3600000 ms reaches one hour, which
        // gives the h:mm:ss form.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
    }

    private int addRadio() {
        // The row goes straight into the service's playlist, so the adapter has to be told before
        // the list shows it.
        service.getPlaylist().items.add(new AudioItem(RADIO, "Radio", "", AudioItem.Source.LIVE));
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        AppHost.idle();
        return service.getPlaylist().size() - 1;
    }

    private void tapRow(int position) throws Exception {
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        // A ListView holds children only for visible rows, so the position is made relative to the
        // first visible one.
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        AppHost.runStartedServices();
        AppHost.idle();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        AppHost.runStartedServices();
        AppHost.idle();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        AppHost.runStartedServices();
        AppHost.idle();
    }

    private void elapse(int millis) {
        // This advances the main looper's clock and runs the tasks that fall due, which moves the
        // shadow player's position and its track ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
