package com.renvovik.eminemnewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept in the app's private file FILENAME and broadcasts LOADED with the
 * map as AUDIO_CACHE, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public static final String INTENT_BROADCAST_LOADED = "com.renvovik.eminemnewsongs.AudioCacheLoader.broadcast.LOADED";
	public static final String INTENT_BROADCAST_ERROR = "com.renvovik.eminemnewsongs.AudioCacheLoader.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.renvovik.eminemnewsongs.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.renvovik.eminemnewsongs.extra.AUDIO_CACHE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = null;
		// A missing or empty name skips reading and leaves cache null, so ERROR is sent.
		if (filename != null && filename.length() > 0) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				try {
					cache = AudioCacheMap.read(in);
				}
				finally {
					in.close();
				}
			}
			catch (FileNotFoundException e) {
				// Nothing saved yet: the cache starts empty, and AudioCacheService saves it to
				// this file later.
				cache = new AudioCacheMap();
			}
			catch (IOException e) {
				// A corrupt or unreadable file also leaves cache null, and the broadcast reports
				// ERROR.
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent();
		if (cache == null)
			broadcast.setAction(INTENT_BROADCAST_ERROR);
		else {
			// The data file holds no folder, so it is set here for this device.
			cache.setCacheDir(this);
			broadcast.setAction(INTENT_BROADCAST_LOADED);
			broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// AudioCacheService's receivers are not exported.
		broadcast.setPackage(getPackageName());
		// The filename goes back with both outcomes, so the receiver can tell which file the reply
		// is for.
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
