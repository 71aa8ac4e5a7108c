package com.renvovik.eminemnewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound. The track is copied
 * (a bundled asset) or downloaded (a remote file) into the shared folder of that sound type, added
 * to the media store and set as the default; the outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public static final String EXTRA_AUDIO_ITEM = "com.renvovik.eminemnewsongs.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.renvovik.eminemnewsongs.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.renvovik.eminemnewsongs.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.renvovik.eminemnewsongs.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.renvovik.eminemnewsongs.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Any type other than notification or alarm uses the ringtone folder and flag.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Without a URL there is nothing to copy and nothing to name the file after.
		if (item == null || item.url == null) {
			broadcastError();
			return;
		}

		// the shared folder and the media store flag of the sound type
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.Media.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
		}

		// the file name of the track's path (of its URL when the path has none)
		String name = Uri.parse(item.url).getLastPathSegment();
		if (name == null) {
			// URLUtil.guessFileName falls back to a default name, so name is set from here on.
			name = URLUtil.guessFileName(item.url, null, null);
		}
		String title = item.title != null && item.title.length() > 0 ? item.title : name;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		// The extension is the text after the last dot, e.g. "track1.ogg" gives "ogg"; a name
		// without a dot is looked up whole.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
		values.put(flag, true);
		try {
			Uri uri;
			InputStream in = open(item, folder);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// scoped storage: the media store places the file in the shared folder and
					// hands out the stream to write it
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					// A null uri skips the copy and is reported as an error below.
					if (uri != null) {
						copy(in, getContentResolver().openOutputStream(uri));
					}
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					// Its result is ignored; a folder that can't be made fails below as an
					// IOException from FileOutputStream, and an existing file of that name is
					// overwritten.
					dir.mkdirs();
					File file = new File(dir, name);
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				}
			} finally {
				// copy closes the output; the input is closed here on every path, including a
				// failed copy.
				in.close();
			}
			if (uri == null) {
				broadcastError();
				return;
			}
			// Set only once the media store holds the file, since the default is that entry's
			// content URI.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(broadcast);
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			// the media store refuses a file that is not audio with IllegalArgumentException
			e.printStackTrace();
			broadcastError();
		}
	}

	// A bundled track is read from the playlist's asset folder, any other from its URL.
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isLocalAsset()) {
			// A non-empty folder is joined as "folder/url"; a null or empty one reads url from the
			// asset root.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
		// Any final status other than 200 fails the job, and the connection is dropped before
		// throwing.
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " for " + item.url);
		}
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// The output is closed on every path; the input stays with the caller.
			out.close();
		}
	}

	private void broadcastError() {
		Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
}
