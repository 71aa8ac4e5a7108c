package com.renvovik.eminemnewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback whether every one was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Starts true, so a call with no paths reports success.
		boolean deleted = true;
		for (String path : paths) {
			// &= keeps looping after a failure, so every path is still tried; one false makes the
			// whole result false.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// AsyncTask runs this on the main thread.
		callback.onResult(deleted);
	}
}
