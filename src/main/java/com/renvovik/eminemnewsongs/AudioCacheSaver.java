package com.renvovik.eminemnewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to the app's private file FILENAME and broadcasts SAVED,
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public static final String INTENT_BROADCAST_SAVED = "com.renvovik.eminemnewsongs.AudioCacheSaver.broadcast.SAVED";
	public static final String INTENT_BROADCAST_ERROR = "com.renvovik.eminemnewsongs.AudioCacheSaver.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.renvovik.eminemnewsongs.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.renvovik.eminemnewsongs.extra.AUDIO_CACHE";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		String action = INTENT_BROADCAST_ERROR;
		// Without a name or a map nothing is written and ERROR is sent.
		if (filename != null && filename.length() > 0 && cache != null) {
			// The map goes to a temporary file first, so a failed save keeps the old one.
			String tempName = filename + DownloadHelper.TEMP_SUFFIX;
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, MODE_PRIVATE)));
				try {
					cache.write(out);
				}
				finally {
					// Closed before the rename, so every buffered byte is in the file first.
					out.close();
				}
				File temp = getFileStreamPath(tempName);
				// A failed rename leaves action as ERROR and the old file in place.
				if (temp.renameTo(getFileStreamPath(filename)))
					action = INTENT_BROADCAST_SAVED;
			}
			catch (IOException e) {
				// An I/O failure also leaves ERROR and the old file untouched.
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// AudioCacheService's receivers are not exported.
		broadcast.setPackage(getPackageName());
		// The filename is sent back even when null, so the receiver can match the reply to its
		// request.
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
