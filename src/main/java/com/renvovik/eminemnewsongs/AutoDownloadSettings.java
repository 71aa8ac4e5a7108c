package com.renvovik.eminemnewsongs;

/**
 * Whether CacheSyncTask downloads the items left QUEUED. Off unless turned on.
 */
public class AutoDownloadSettings {

	static boolean enabled = false;

	public static boolean isEnabled() {
		return enabled;
	}
}
