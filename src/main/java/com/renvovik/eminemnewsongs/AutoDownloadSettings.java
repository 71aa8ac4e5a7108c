package com.renvovik.eminemnewsongs;

/**
 * Whether CacheSyncTask downloads the items left QUEUED; the app has no setting for it, so never.
 */
public class AutoDownloadSettings {

	public static boolean isEnabled() {
		// Constant false, so any branch on isEnabled() never takes the enabled path.
		return false;
	}
}
