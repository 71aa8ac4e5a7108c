/*
 * Drives the activity's context-menu actions that make a track the ringtone, the notification
 * sound or the alarm sound, and the action that shares a track. A test picks an entry through
 * select, answers any write-settings screen, rationale dialog or storage request that follows, and
 * then runs the started SetRingtoneService. assertSet then checks through RingtoneManager and the
 * media store that the default sound of that type points to a row in the type's folder, with the
 * track's title, the type's flag set and the track's bytes. Write-settings access is switched
 * through the app-ops shadow and storage permission through the application shadow; refusals,
 * pending requests being cleared, remote downloads and error broadcasts are covered too.
 */
package com.renvovik.eminemnewsongs;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

/** Issue 6: a track as ringtone, notification or alarm sound from its context menu; sharing it. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Storage permission that the activity asks for before it writes a sound.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Application app = RuntimeEnvironment.getApplication();
	private Audio232259 activity;

	@Before
	public void launch() {
		// External storage counts as mounted unless a test removes it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = AppHost.launch();
	}

	// group 1 ringtone, 2 notification, 3 alarm, 4 share; the item id is the list position
	private void select(int group, int position) {
		// A RoboMenuItem carries the group and item ids that onContextItemSelected reads.
		RoboMenuItem item = new RoboMenuItem();
		item.setGroupId(group);
		item.setItemId(position);
		activity.onContextItemSelected(item);
		AppHost.idle();
	}

	private void canWriteSettings(boolean allowed) {
		// MODE_ERRORED makes the write-settings check fail, and MODE_ALLOWED makes it pass.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static void click(int button) {
		// Press a button on the newest dialog, then idle so that its handlers run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppHost.idle();
	}

	/** Adds a track to the playlist the activity shows (shared with its AudioService). */
	private static void addTrack(AudioItem item) {
		// The item is appended after the two bundled tracks, so the tests address it as position
		// 2.
		AppHost.service(AudioService.class).getPlaylist().items.add(item);
	}

	private int grantRequestedStorage() {
		// Checks that only storage was requested, grants it and delivers the result; the returned
		// request code names the sound type, e.g. 2 for notification.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
		shadowOf(app).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		return request.requestCode;
	}

	private Intent lastBroadcast() {
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private byte[] asset(String name) throws Exception {
		// Bundled tracks are assets under "tracks/".
		return app.getAssets().open("tracks/" + name).readAllBytes();
	}

	/** Runs the started service: the track is then the default sound, in its type's media store folder. */
	private void assertSet(int type, String directory, String flag, String title, byte[] content) throws Exception {
		AppHost.runStartedServices();
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, lastBroadcast().getAction());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// Reads the relative path, the title and the type's flag; the flag must be 1 and the path
		// must start with the type's folder.
		try (Cursor row = app.getContentResolver().query(uri, new String[] { Media.RELATIVE_PATH, Media.TITLE, flag }, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertTrue(row.getString(0).startsWith(directory));
			assertEquals(title, row.getString(1));
			assertEquals(1, row.getInt(2));
		}
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(content, in.readAllBytes());
		}
	}

	@Test
	public void notificationSoundAsksForWriteSettingsThenStorage() throws Exception {
		// Without write-settings access, a dialog comes first, and its positive button opens the
		// settings screen for this package.
		canWriteSettings(false);
		select(2, 0);
		click(BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		canWriteSettings(true);
		// Coming back with access granted moves on to the storage request, which for a
		// notification uses code 2.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(2, grantRequestedStorage());
		assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, Media.IS_NOTIFICATION, "First Tone", asset("track1.ogg"));
	}

	@Test
	public void ringtoneAfterARefusalExplainsThenAsksForStorage() throws Exception {
		// After an earlier refusal the activity explains itself in a dialog before asking again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		select(1, 1);
		assertEquals(app.getString(R.string.file_save_permission_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(BUTTON_POSITIVE);
		assertEquals(1, grantRequestedStorage());
		assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, Media.IS_RINGTONE, "Second Tone", asset("track2.ogg"));
	}

	@Test
	public void alarmSoundWithBothPermissionsIsSetAtOnce() throws Exception {
		// With storage already granted and write settings not refused, the sound is set with no
		// dialog.
		shadowOf(app).grantPermissions(STORAGE);
		select(3, 0);
		assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, Media.IS_ALARM, "First Tone", asset("track1.ogg"));
	}

	@Test
	public void shareSendsListeningToWithTagsAndUrl() {
		AudioItem song = new AudioItem("http://127.0.0.1/s.mp3", "Song", "", AudioItem.Source.FILE);
		song.artist = "Artist";
		song.album = "Album";
		song.year = "2001";
		addTrack(song);
		select(4, 2);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app.getString(R.string.listening_to, "Song (Artist, Album, 2001) http://127.0.0.1/s.mp3"), send.getStringExtra(Intent.EXTRA_TEXT));
		// a bundled track shows no URL
		select(4, 0);
		assertEquals(app.getString(R.string.listening_to, "First Tone"), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void liveStreamNoTelephonyAndNoStorageAreRefused() {
		shadowOf(app).grantPermissions(STORAGE);
		// Clear the started services so the final check shows that no refusal started one.
		shadowOf(app).clearStartedServices();
		addTrack(new AudioItem("http://127.0.0.1/live", "Radio", "", AudioItem.Source.LIVE));
		select(3, 2);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		// A device with no phone type refuses ringtones.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// With storage removed, the notification sound is refused with a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(2, 0);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	// a late write-settings result (request code 50) then finds no request to carry on
	private void assertNothingPending() {
		canWriteSettings(true);
		activity.onActivityResult(50, Activity.RESULT_OK, null);
		// No storage request follows the late result.
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void cancelledDialogsAndRefusedSettingsClearThePendingRequest() {
		canWriteSettings(false);
		// Cancelling the write-settings dialog must drop the request.
		select(1, 0);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		AppHost.idle();
		assertNothingPending();
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		select(2, 0);
		// Declining the storage rationale must drop the request too.
		click(BUTTON_NEGATIVE);
		assertNothingPending();
		canWriteSettings(false);
		select(3, 0);
		click(BUTTON_POSITIVE);
		// Coming back from the settings screen with RESULT_CANCELED must also drop it.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNothingPending();
	}

	@Test
	public void remoteTrackIsDownloadedAndFailuresBroadcastError() throws Exception {
		byte[] body = asset("track2.ogg");
		// Serves a bundled track's bytes at "/song.ogg" only; any other path gets a 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.ogg", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			shadowOf(app).grantPermissions(STORAGE);
			addTrack(new AudioItem(base + "/song.ogg", "Song", "", AudioItem.Source.FILE));
			// The remote track is downloaded first, and the stored alarm sound must match the
			// served bytes.
			select(3, 2);
			assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, Media.IS_ALARM, "Song", body);
			// no track, an HTTP error, a missing asset
			SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
			for (AudioItem item : new AudioItem[] { null, new AudioItem(base + "/gone.ogg", "Gone", "", AudioItem.Source.FILE),
					new AudioItem("missing.ogg", "Missing", "", AudioItem.Source.ASSET) }) {
				// onHandleIntent is called directly, so each case finishes before its broadcast is
				// checked.
				service.onHandleIntent(new Intent().putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
						.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "tracks"));
				assertEquals(SetRingtoneService.BROADCAST_ERROR, lastBroadcast().getAction());
			}
		} finally {
			server.stop(0);
		}
	}
}
