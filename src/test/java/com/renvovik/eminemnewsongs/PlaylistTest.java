/*
 * Covers the activity's track list, the Playlist model's navigation with its shuffle and repeat
 * modes, the playlist manager service's SAVE, LOAD, CANCEL and EXPAND actions, and expanding a
 * podcast feed into episodes. Manager requests run through Robolectric's service controller, and
 * then every looper is idled, the workers before the main one, so that the broadcasts they post
 * get delivered. run turns each new broadcast into a "name STATUS" string and adds the manager's
 * stored status at the end, so a whole outcome compares as one list. playlist builds a three-track
 * list whose source types each test chooses.
 */
package com.renvovik.eminemnewsongs;

import static com.renvovik.eminemnewsongs.Playlist.AdvanceReason.MANUAL;
import static com.renvovik.eminemnewsongs.Playlist.AdvanceReason.TRACK_ENDED;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Issue 3: the track list and its modes, the playlist manager and expanding. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * MANAGER prefixes the manager's actions and broadcasts, and EXTRA prefixes its intent extras.
	 */
	private static final String MANAGER = "com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.";
	private static final String EXTRA = "com.renvovik.eminemnewsongs.PlaylistManager.extra.";
	/**
	 * SAVE and LOAD requests both name this file.
	 */
	private static final String FILE = "Audio232259_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Track titles from resources, compared with the text of each row.
	 */
	private final String[] titles = app.getResources().getStringArray(R.array.Audio232259_track_titles);

	// workers first, then the main looper that delivers their broadcasts
	private static void idle() {
		// Worker loopers are idled first, because the broadcasts they post only arrive when the
		// main looper runs afterwards.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper != Looper.getMainLooper())
				shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Audio232259 start() {
		Audio232259 activity = AppHost.launch();
		idle();
		return activity;
	}

	private static TextView row(Audio232259 activity, int position) {
		// The first child of recyclerView is a ListView; its child at the given position is a row,
		// and the title is read from that row.
		return ((ListView) activity.recyclerView.getChildAt(0)).getChildAt(position).findViewById(R.id.title);
	}

	private static Playlist shown(Audio232259 activity) {
		return ((AudioListAdapter) activity.recyclerView.getAdapter()).playlist;
	}

	private Intent request(String action) {
		// The intent names its component explicitly, which lets buildService and
		// getNextStartedService work with it.
		return new Intent(MANAGER + "action." + action, null, app, Audio232259_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
	}

	// runs the manager: its broadcasts (action, STATUS), then its status
	private List<String> run(Intent intent) {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		// Note the log size first, so that only the broadcasts from this run are returned.
		int from = all.size();
		Robolectric.buildService(Audio232259_PlaylistManager.class, intent).create().startCommand(0, 1);
		idle();
		List<String> sent = new ArrayList<>();
		for (Intent broadcast : all.subList(from, all.size()))
			sent.add(broadcast.getAction().replace(MANAGER + "broadcast.", "") + " " + broadcast.getStringExtra(EXTRA + "STATUS"));
		sent.add(Audio232259_PlaylistManager.getStatus(app).name());
		return sent;
	}

	private static List<Object> fields(Playlist p) {
		// Compared as a list, so the restored playlist must match in every field, including the
		// current index.
		return asList(p.id, p.name, p.folder, p.items, p.shuffledItems, p.shuffleMode, p.repeatMode, p.getCurrentIndex());
	}

	private static Playlist playlist(String... types) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
		expander.setTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"},
				new String[] {"A", "B", "C"}, new String[] {"first", null, ""}, types);
		return expander.build();
	}

	@Test
	public void listShowsTitlesMarksCurrentTrackLongPressOpensMenu() {
		Audio232259 activity = start();
		// The current track is marked with a leading play triangle and a space.
		assertEquals("\u25B6 " + titles[0], row(activity, 0).getText().toString());
		assertEquals(titles[1], row(activity, 1).getText().toString());

		((View) row(activity, 1).getParent()).performLongClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(titles[1], shadowOf(menu).getTitle().toString());
		// The context menu must list exactly these five entries, in this order.
		int[] entries = {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
				R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_share};
		assertEquals(entries.length, menu.getListView().getAdapter().getCount());
		for (int i = 0; i < entries.length; i++)
			assertEquals(app.getString(entries[i]), menu.getListView().getAdapter().getItem(i).toString());
	}

	@Test
	public void shuffleAndRepeatSetModesThatOutliveARestart() {
		Audio232259 activity = start();
		ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
		int[] toasts = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off};
		// The first click turns shuffle on and the second turns it off; the mode goes to
		// values()[1] and then back to values()[0].
		for (int i = 0; i < 2; i++) {
			shuffle.performClick();
			assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(Playlist.ShuffleMode.values()[1 - i], shown(activity).shuffleMode);
		}
		ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
		toasts = new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		// Each click moves the repeat mode one step through the three values, starting at index 1
		// and wrapping to index 0; only single-track repeat shows the repeat-one icon.
		for (int i = 0; i < 3; i++) {
			repeat.performClick();
			assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], shown(activity).repeatMode);
		}

		// Set the modes through the options menu; the fresh launch below must read them back from
		// the saved state.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		Audio232259 restarted = start();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown(restarted).shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, shown(restarted).repeatMode);
		Menu menu = shadowOf(restarted).getOptionsMenu();
		// Preparing the menu checks the items that match the restored modes.
		restarted.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void nextAndPrevMoveTheListWithoutAService() {
		// the player service is bound only from onStart
		AppHost.bindServices();
		// The activity is only created, so the clicks below arrive before onStart and without a
		// bound player; the four clicks leave the second row marked as current.
		ActivityController<Audio232259> controller = Robolectric.buildActivity(Audio232259.class).create();
		for (int id : new int[] {R.id.next, R.id.next, R.id.prev, R.id.next})
			controller.get().findViewById(id).performClick();
		controller.start().resume().visible();
		idle();
		assertEquals(titles[0], row(controller.get(), 0).getText().toString());
		assertEquals("\u25B6 " + titles[1], row(controller.get(), 1).getText().toString());
	}

	@Test
	public void advanceAndPreviousFollowRepeatAndShuffle() {
		Playlist list = playlist("asset", "file", "file");
		// Trace: previous at the first track gives -1 and the index stays 0; advances give 1 and
		// then 2; at the end with repeat off, advance gives -1 and the index stays at 2.
		assertEquals(asList(-1, 0, 1, 2, -1, 2), asList(list.previous(), list.getCurrentIndex(),
				list.advance(MANUAL), list.advance(TRACK_ENDED), list.advance(TRACK_ENDED), list.getCurrentIndex()));
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With single-track repeat, the end of a track replays index 2, but previous still moves
		// back to 1.
		assertEquals(asList(2, 1), asList(list.advance(TRACK_ENDED), list.previous()));
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		// Repeat-all wraps both ways: advance from 2 gives 0, and previous from 0 gives 2.
		assertEquals(asList(0, 2), asList(list.advance(MANUAL), list.previous()));

		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.OFF;
		// Shuffling puts the current track, index 2, first, and the order holds each index exactly
		// once.
		list.shuffle();
		List<Integer> order = list.shuffledItems;
		assertEquals(2, (int) order.get(0));
		assertEquals(new HashSet<>(asList(0, 1, 2)), new HashSet<>(order));
		// Moves follow the shuffled order; past its end with repeat off, advance gives -1, and
		// previous then steps back to the second shuffled entry.
		assertEquals(asList(order.get(1), order.get(2), -1, order.get(1)),
				asList(list.advance(MANUAL), list.advance(TRACK_ENDED), list.advance(MANUAL), list.previous()));
	}

	@Test
	public void managerLoadsBackWhatItSaved() {
		Playlist saved = playlist("asset", "live", "file");
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Move the current index off its start, so the round trip also has to keep a nonzero
		// position.
		saved.advance(MANUAL);
		Audio232259_PlaylistManager.setCurrentPlaylist(saved);
		// SAVE sends a PLAYLIST_SAVED without a STATUS extra and leaves the status SAVED; LOAD
		// then reports FRESH.
		assertEquals(asList("PLAYLIST_SAVED null", "SAVED"), run(request("SAVE")));
		assertEquals(asList("PLAYLIST_LOADED null", "FRESH"), run(request("LOAD")));
		// The load builds a new object whose fields equal those of the saved one.
		assertNotSame(saved, Audio232259_PlaylistManager.getCurrentPlaylist());
		assertEquals(fields(saved), fields(Audio232259_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void managerReportsFailedLoads() throws Exception {
		// Nothing has been saved yet, so the load reports NOT_FOUND both in its broadcast and in
		// the status.
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "NOT_FOUND"), run(request("LOAD")));
		Audio232259_PlaylistManager.setCurrentPlaylist(playlist("asset", "file", "file"));
		run(request("SAVE"));
		// After 20 ms the saved file is older than the 10 ms MAX_AGE, so the load reports STALE.
		Thread.sleep(20);
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "STALE"), run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
		// Mode 0 is Context.MODE_PRIVATE, which overwrites the file; the truncated JSON makes the
		// load fail with ERROR_LOADING.
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write("{\"playlist\":".getBytes());
		}
		assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR_LOADING"), run(request("LOAD")));

		// CANCEL stops the next LOAD
		Robolectric.buildService(Audio232259_PlaylistManager.class, request("CANCEL")).create().startCommand(0, 1)
				.withIntent(request("LOAD")).startCommand(0, 2);
		// A CANCEL before a LOAD on the same instance leaves the status CANCELLED_LOADING.
		idle();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio232259_PlaylistManager.getStatus(app));
		// and the next EXPAND, reported once
		int sent = shadowOf(app).getBroadcastIntents().size();
		Robolectric.buildService(Audio232259_PlaylistManager.class, request("CANCEL")).create().startCommand(0, 1)
				.withIntent(request("EXPAND")).startCommand(0, 2);
		idle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio232259_PlaylistManager.getStatus(app));
		assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void notLoadedMakesTheActivityExpandAndSave() {
		Audio232259 activity = start();
		Playlist before = shown(activity);
		// Pretend the manager failed to load, which makes the activity request an expansion.
		app.sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED"));
		idle();
		Intent expand;
		// Skip the other services the activity started until the EXPAND request turns up.
		do {
			expand = shadowOf(app).getNextStartedService();
		} while (!(MANAGER + "action.EXPAND").equals(expand.getAction()));

		// After expanding, the manager saves on its own, so three results come back.
		assertEquals(asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "SAVED"), run(expand));
		Playlist expanded = Audio232259_PlaylistManager.getCurrentPlaylist();
		// The activity shows the manager's new playlist object, which has the same items as
		// before.
		assertSame(expanded, shown(activity));
		assertNotSame(before, expanded);
		assertEquals(before.items, expanded.items);
	}

	@Test
	public void expandingReplacesAFeedByItsEpisodes() throws Exception {
		// The feed has three items; the one without an enclosure must be dropped, and the plain
		// title wins over itunes:title.
		byte[] rss = ("<rss xmlns:itunes='x'><channel><title>Show</title>"
				+ "<item><title>Ep 1</title><itunes:title>Other</itunes:title><description>First</description>"
				+ "<enclosure url='http://127.0.0.1/1.mp3'/></item><item><title>No audio</title></item>"
				+ "<item><title>Ep 2</title><enclosure url='http://127.0.0.1/2.mp3'/></item></channel></rss>").getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/feed", exchange -> {
			exchange.sendResponseHeaders(200, rss.length);
			exchange.getResponseBody().write(rss);
			exchange.close();
		});
		server.start();
		try {
			String host = "http://127.0.0.1:" + server.getAddress().getPort();
			String[] none = {null, null};
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
			// Descriptions come in as none, and the types mark the first entry as an asset and the
			// second as a feed.
			Playlist result = expander.expand(new String[] {"a.ogg", host + "/feed"}, new String[] {"A", "Feed"}, none,
					new String[] {"asset", "podcast"}).getResult();
			// The asset entry stays, and the feed is replaced by its two episodes as FILE items;
			// only the first episode has a description.
			assertEquals(asList(new AudioItem("a.ogg", "A", null, AudioItem.Source.ASSET),
					new AudioItem("http://127.0.0.1/1.mp3", "Ep 1", "First", AudioItem.Source.FILE),
					new AudioItem("http://127.0.0.1/2.mp3", "Ep 2", null, AudioItem.Source.FILE)), result.items);
			assertEquals(Playlist.PlaylistExpander.ExpanderState.DONE, expander.state);

			Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("p", "P");
			// The server has no handler for "/gone" and answers 404, so the result is null and the
			// expander ends up FAILED.
			assertNull(failing.expand(new String[] {host + "/gone"}, none, none, new String[] {"podcast"}).getResult());
			assertEquals(Playlist.PlaylistExpander.ExpanderState.FAILED, failing.state);
		} finally {
			server.stop(0);
		}
	}
}
