package com.renvovik.eminemnewsongs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file, reporting its progress to a listener that may abort it.
 */
public class DownloadHelper {

	// Suffix of the file a download is written to before it is renamed into place.
	static final String TEMP_SUFFIX = ".part";

	public interface ProgressListener {
		// Returns true to abort the download.
		boolean onProgress(long downloadedBytes);

		void addTotalBytes(long totalBytes);
	}

	/**
	 * Throws an IOException, with a message, for an HTTP error status or a Content-Type listed in
	 * unacceptableMimeTypes. An aborted download returns with no file written.
	 */
	public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		URLConnection connection = new URL(uri).openConnection();
		if (!(connection instanceof HttpURLConnection))
			throw new IOException("Not an HTTP URL: " + uri);
		HttpURLConnection http = (HttpURLConnection) connection;
		try {
			if (acceptHeader != null && acceptHeader.length() > 0)
				http.setRequestProperty("Accept", acceptHeader);
			int code = http.getResponseCode();
			// Only 2xx passes: 404 / 100 = 4 throws, and 204 or 206 go on to the copy.
			if (code / 100 != 2)
				throw new IOException("HTTP error " + code + " " + http.getResponseMessage() + ": " + uri);
			String contentType = http.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters and case are dropped: "Audio/MPEG; charset=x" is checked as
				// "audio/mpeg", so unacceptableMimeTypes must hold lower-case types.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType))
					throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
			}
			int length = http.getContentLength();
			// getContentLength is -1 when the length is unknown, and then no total is reported.
			if (listener != null && length >= 0)
				listener.addTotalBytes(length);

			// The body goes to file + ".part" first, so file only appears once it is complete.
			File temp = new File(file.getPath() + TEMP_SUFFIX);
			InputStream in = new BufferedInputStream(http.getInputStream());
			OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
			boolean aborted = false;
			try {
				byte[] buffer = new byte[8192];
				long downloaded = 0;
				int count;
				// The abort check comes after each chunk is written, so up to 8192 more bytes
				// reach temp before stopping.
				while (!aborted && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					downloaded += count;
					aborted = listener != null && listener.onProgress(downloaded);
				}
			}
			catch (IOException e) {
				// The partial file is removed before the error propagates; the finally below still
				// closes both streams.
				temp.delete();
				throw e;
			}
			finally {
				in.close();
				out.close();
			}
			// An abort deletes temp, leaves file untouched and returns without an exception.
			if (aborted)
				temp.delete();
			else if (!temp.renameTo(file)) {
				// A failed rename throws, leaving neither temp nor a new file behind.
				temp.delete();
				throw new IOException("Unable to write " + file.getPath());
			}
		}
		finally {
			// Runs on every path, including the status and content-type throws above.
			http.disconnect();
		}
	}
}
