package com.mivorio.dev396765.app385832;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP downloads for FileDownloader.
 */
final class HttpHelper {
    /**
     * Told of a download's size and progress; reportProgress returns true to cancel it.
     */
    interface DownloadListener {
        int getChunkSize();

        boolean reportProgress(long doneBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpHelper() {
    }

    /**
     * Opens and connects a GET request, following redirects. An HTTP error status throws, with
     * the status in the message.
     */
    static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /**
     * True when the response's content type, parameters aside, is one of mimeTypes.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int i = contentType.indexOf(';');
        String mimeType = (i >= 0 ? contentType.substring(0, i) : contentType).trim();
        for (String unacceptable : mimeTypes) {
            if (unacceptable.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to file, reporting after each chunk. A cancel stops the copy and
     * deletes the partial file.
     */
    static void download(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        listener.setTotalBytes(connection.getContentLength());
        InputStream in = connection.getInputStream();
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            try {
                in.close();
            } finally {
                connection.disconnect();
            }
            throw e;
        }
        boolean cancelled = false;
        try {
            byte[] buffer = new byte[16 * 1024];
            long doneBytes = 0;
            long reportedBytes = 0;
            for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                doneBytes += n;
                if (doneBytes - reportedBytes >= listener.getChunkSize()) {
                    reportedBytes = doneBytes;
                    cancelled = listener.reportProgress(doneBytes);
                }
            }
        } finally {
            out.close();
            in.close();
            connection.disconnect();
            if (cancelled) {
                file.delete();
            }
        }
    }
}
