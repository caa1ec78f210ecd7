/*
 * Downloads one HTTP GET to disk, checking the status and content type before any byte is written.
 * The steps are: open the connection, set the timeouts and Accept header, and check the response
 * code. Then reject unwanted MIME types and pass Content-Length to the listener. The body is
 * copied in 8 KB reads into a temp file, with progress reported each chunk. The temp file is
 * renamed onto the target on success and deleted on every other exit, and the connection is always
 * disconnected.
 */
package com.ixlerel.dev6716.app753457;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file. The body is written to a ".tmp" file beside the target and
 * moved onto it only when complete, so a failed or stopped download leaves nothing at the target.
 */
public class Downloader {

	/**
	 * Told the size of the download, then its progress every getChunkSize() bytes and at the end.
	 */
	public interface ProgressListener {
		/**
		 * The body's length, or 0 when the server does not say.
		 */
		void setTotalBytes(long bytes);

		int getChunkSize();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);
	}

	/**
	 * Timeouts are in milliseconds: 15 s to connect and 30 s per read. A stalled server ends in a
	 * SocketTimeoutException, which is an IOException.
	 */
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private Downloader() {
	}

	/**
	 * GETs fromUri into toFile, following redirects and sending acceptHeader as Accept when given.
	 * Throws IOException for a non-2xx response, for a Content-Type whose base type is in
	 * unacceptableMimeTypes, and when reading or writing fails. Returns without writing toFile
	 * when the listener stops the download.
	 */
	static void download(String fromUri, File toFile, String acceptHeader,
						 Collection<String> unacceptableMimeTypes,
						 ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			if (acceptHeader != null && acceptHeader.length() > 0) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getResponseCode sends the request. If it fails, the exception is thrown before any
			// temp file exists.
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() +
					" for " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Only the base type is compared. "Audio/MPEG; charset=x" becomes "audio/mpeg",
				// and both sides are trimmed and lowercased in Locale.US, so case and spacing do
				// not matter.
				String mimeType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US))) {
						throw new IOException("Unacceptable content type " + mimeType + " for " +
							fromUri);
					}
				}
			}
			long totalBytes = 0;
			String contentLength = connection.getHeaderField("Content-Length");
			if (contentLength != null) {
				try {
					// A negative length is clamped to 0 and an unparsable one leaves 0; both reach
					// the listener as unknown.
					totalBytes = Math.max(0, Long.parseLong(contentLength.trim()));
				} catch (NumberFormatException e) {
					// Unknown length.
				}
			}
			if (listener != null) {
				listener.setTotalBytes(totalBytes);
			}
			// Without a listener the threshold is Long.MAX_VALUE. With a listener, a chunk size of
			// 0 or less triggers a report after every read.
			long chunkSize = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;

			// The temp path is the target plus ".tmp", so an existing file at the target stays
			// untouched until the rename.
			File tempFile = new File(toFile.getPath() + ".tmp");
			boolean complete = false;
			try {
				// If getInputStream or the FileOutputStream throws, complete is still false and
				// the finally block deletes the temp file. If that file does not exist, delete
				// just returns false.
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(tempFile);
				try {
					byte[] buffer = new byte[8192];
					long progressBytes = 0;
					long reportedBytes = 0;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						progressBytes += count;
						// Example: with a 65536-byte chunk and full 8192-byte reads, a report goes
						// out every eighth read, at 65536, 131072 and so on. Short reads move
						// these points, but each report comes at least one chunk after the last.
						if (listener != null && progressBytes - reportedBytes >= chunkSize) {
							reportedBytes = progressBytes;
							if (listener.onProgress(progressBytes)) {
								// Returning skips the rename, so complete stays false and the
								// outer finally deletes the partial file.
								return;
							}
						}
					}
					// A final report always goes out with the full count, even if it repeats the
					// last chunk report. Answering true here still discards the finished file.
					if (listener != null && listener.onProgress(progressBytes)) {
						return;
					}
				} finally {
					out.close();
					in.close();
				}
				// renameTo signals failure only by returning false, which becomes an IOException
				// here. The finally block then removes the temp file.
				if (!tempFile.renameTo(toFile)) {
					throw new IOException("Unable to move " + tempFile + " to " + toFile);
				}
				complete = true;
			} finally {
				if (!complete) {
					tempFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
