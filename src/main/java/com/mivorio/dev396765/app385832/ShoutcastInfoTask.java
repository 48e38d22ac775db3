package com.mivorio.dev396765.app385832;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast (v1) status page, 7.html at the stream's host and port, whose
 * body is CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * An absent or malformed page gives StreamInfo.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

	public ShoutcastInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo lookUp(String uri) {
		try {
			URI stream = new URI(uri);
			URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// A Shoutcast v1 server sends its stream instead of 7.html to a client that is not a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) > 0)
					body.write(buffer, 0, n);
				return parse(body.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the status in a 7.html page, null if it holds none
	 */
	static StreamInfo parse(String html) {
		int start = html.indexOf("<body>");
		int end = html.indexOf("</body>");
		if (start < 0 || end < start)
			return null;
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
			return null;
		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6];
		return info;
	}
}
