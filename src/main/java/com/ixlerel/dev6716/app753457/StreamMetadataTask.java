/*
 * Builds the status page address from the stream URL and fetches it with a browser user agent and
 * 15-second connect and read timeouts. The body is read as UTF-8 and handed to parse. Every
 * failure, from a malformed URL or a non-HTTP scheme to a network error, ends in
 * FetchResult.empty(), and an opened connection is always disconnected.
 */
package com.ixlerel.dev6716.app753457;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream's SHOUTcast status page, "7.html" beside the stream, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
 * wrapped in HTML.
 */
class StreamMetadataTask extends TrackInfoTask<String> {

	/**
	 * Told of one stream fetch: its result, or the page and the kind of error.
	 */
	interface FetchListener {
		void onAudioLoaded(FetchResult result);

		void onAudioError(String html, int errorType);
	}

	/** SHOUTcast servers answer a browser, and serve the stream itself to other clients. */
	private static final String USER_AGENT =
			"Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
	/**
	 * Applied separately to connecting and to reading, so a stalled server is given up after 15 s.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	StreamMetadataTask(TrackInfoCompletionListener listener) {
		super(listener);
	}

	@Override
	protected FetchResult doInBackground(String... params) {
		if (params == null || params.length == 0 || params[0] == null)
			return FetchResult.empty();
		HttpURLConnection connection = null;
		try {
			// "http://host:8000/stream" gives "http://host:8000/7.html".
			URL statusUrl = new URL(new URL(params[0]), "7.html");
			URLConnection urlConnection = statusUrl.openConnection();
			if (!(urlConnection instanceof HttpURLConnection))
				return FetchResult.empty();
			connection = (HttpURLConnection) urlConnection;
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			String body = read(connection.getInputStream());
			return parse(body);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return FetchResult.empty();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * The page's text with its tags stripped, split into at most seven fields, since the song
	 * title may itself hold commas. Anything malformed gives FetchResult.empty().
	 */
	static FetchResult parse(String body) {
		if (body == null)
			return FetchResult.empty();
		// For example, "<html><body>5,1,20,100,8,128,Band - Song, Live</body></html>" leaves
		// "5,1,20,100,8,128,Band - Song, Live".
		String text = body.replaceAll("<[^>]*>", "").trim();
		// With a limit of 7 the last field keeps any further commas, so the example's title is
		// "Band - Song, Live".
		String[] fields = text.split(",", 7);
		if (fields.length < 7)
			return FetchResult.empty();
		try {
			int currentListeners = Integer.parseInt(fields[0].trim());
			int status = Integer.parseInt(fields[1].trim());
			int peakListeners = Integer.parseInt(fields[2].trim());
			int maxListeners = Integer.parseInt(fields[3].trim());
			int uniqueListeners = Integer.parseInt(fields[4].trim());
			int bitrate = Integer.parseInt(fields[5].trim());
			// The page's order differs from the constructor's: status, the page's second field,
			// goes first, then current, unique, peak and max listeners, so the example gives
			// status 1, listeners 5, 8, 20 and 100, and bitrate 128.
			return new FetchResult(status, currentListeners, uniqueListeners, peakListeners,
					maxListeners, bitrate, fields[6].trim());
		} catch (NumberFormatException e) {
			return FetchResult.empty();
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			// Decodes the whole body as UTF-8; in is closed even when a read fails.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
