/*
 * Downloads one URI to a local file for each start intent and reports each stage through
 * broadcasts. onHandleIntent reads the extras on the worker thread and calls downloadFile, which
 * resolves the target file, holds a Wi-Fi lock and passes a ProgressReporter to
 * DownloadHelper.download. A cancel intent reaches onStartCommand on the main thread and, like
 * onDestroy, sets the volatile cancelled flags read by the worker. The reporter's flag makes
 * onProgress return true so the download can stop. After the download returns, onHandleIntent
 * sends a cancelled or downloaded broadcast; I/O errors are broadcast from downloadFile itself.
 */
package com.renvovik.eminemnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	public static final String ACTION_CANCEL = "com.renvovik.eminemnewsongs.FileDownloader.action.CANCEL";
	public static final String INTENT_BROADCAST_DOWNLOADING = "com.renvovik.eminemnewsongs.FileDownloader.broadcast.DOWNLOADING";
	public static final String INTENT_BROADCAST_DOWNLOADED = "com.renvovik.eminemnewsongs.FileDownloader.broadcast.DOWNLOADED";
	public static final String INTENT_BROADCAST_CANCELLED = "com.renvovik.eminemnewsongs.FileDownloader.broadcast.CANCELLED";
	public static final String INTENT_BROADCAST_ERROR = "com.renvovik.eminemnewsongs.FileDownloader.broadcast.ERROR";
	public static final String INTENT_BROADCAST_PROGRESS = "com.renvovik.eminemnewsongs.FileDownloader.broadcast.PROGRESS";

	public static final String EXTRA_FROM_URI = "com.renvovik.eminemnewsongs.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.renvovik.eminemnewsongs.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.renvovik.eminemnewsongs.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renvovik.eminemnewsongs.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.renvovik.eminemnewsongs.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.renvovik.eminemnewsongs.extra.AUTOPLAY";
	public static final String EXTRA_ERROR_MESSAGE = "com.renvovik.eminemnewsongs.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.renvovik.eminemnewsongs.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.renvovik.eminemnewsongs.extra.TOTAL_BYTES";

	/**
	 * URI of the intent being handled; onStartCommand compares a cancel request's URI against it.
	 */
	private volatile String fromUri;
	/**
	 * Set by a matching cancel or by onDestroy; checked after the download returns to choose the
	 * cancelled broadcast over the downloaded one.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each download so the cancel path can flag the reporter of the transfer in
	 * progress.
	 */
	volatile ProgressReporter reporter;

	private final class ProgressReporter implements DownloadHelper.ProgressListener {
		// Written on the main thread by a cancel, read on the worker thread.
		volatile boolean cancelled;
		private String fromUri;
		/**
		 * Sum of all addTotalBytes calls, sent with every progress broadcast; calls with 1000 and
		 * 500 give 1500.
		 */
		private long totalBytes;
		ProgressReporter(String fromUri) {
			this.fromUri = fromUri;
		}
		// Returns true to abort the download.
		@Override
		public final boolean onProgress(long downloadedBytes) {
			// Once cancelled, no further progress broadcasts go out.
			if (!cancelled)
				broadcastProgress(fromUri, downloadedBytes, totalBytes);
			return cancelled;
		}

		@Override
		public final void addTotalBytes(long totalBytes) {
			this.totalBytes += totalBytes;
		}
	}

	/**
	 * Returns null for a null URI or path or after an IOException, and returns an existing file
	 * untouched when overwrite is false. A directory path gets a filename guessed from the URI, so
	 * ".../song.mp3" into dir gives dir/song.mp3. The IllegalArgumentException for an unguessable
	 * name is not caught here.
	 */
	private File downloadFile(String uri, String filepath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (uri == null || filepath == null)
			return null;
		File file = new File(filepath);
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(uri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}
		// Skipping the download still yields a non-null file, so onHandleIntent broadcasts it as
		// downloaded.
		if (!overwrite && file.exists())
			return file;
		WifiManager.WifiLock wifiLock = null;
		try {
			WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			broadcastDownloading(uri, file.getAbsolutePath());
			reporter = new ProgressReporter(uri);
			DownloadHelper.download(uri, file, acceptHeader, unacceptableMimeTypes, reporter);
		}
		catch (IOException e) {
			// A null return keeps onHandleIntent from sending a downloaded broadcast after this
			// error broadcast.
			e.printStackTrace();
			broadcastError(uri, e.getMessage());
			file = null;
		}
		finally {
			// Runs on every exit, including exceptions not caught above, so the lock is never left
			// held.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return file;
	}

	private void broadcastDownloading(String uri, String filepath) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_DOWNLOADING);
		// Receivers must list the default category in their filter to match this intent.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, filepath);
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String uri, String filepath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, filepath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	private void broadcastError(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(String uri) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastProgress(String uri, long bytes, long size) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, size);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Flags a running download so it stops at its next progress callback.
		this.cancelled = true;
		if (reporter != null)
			reporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (this.fromUri != null && toPath != null) {
			File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Cancellation is checked before the file, so it wins even when a file was returned.
			if (cancelled)
				broadcastCancelled(this.fromUri);
			else if (file != null) {
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				broadcastDownloaded(this.fromUri, file.getAbsolutePath(), autoplay);
			}
		}
		else
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				// Matches when the cancel carries no URI, or carries a non-empty URI equal to the
				// one being handled.
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
					cancelled = true;
					if (reporter != null)
						reporter.cancelled = true;
					broadcastCancelled(fromUri);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
