package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads a file on a separate handler thread
 * and reports its state with local broadcasts.
 */
public class FileDownloader extends IntentService {
    // local broadcast action: running
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev396765.app385832.FileDownloader.broadcast.DOWNLOADING";
    // local broadcast action: the download was cancelled
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev396765.app385832.FileDownloader.broadcast.CANCELLED";
    // local broadcast action: the download completed successfully
    // extras: original request extras, EXTRA_FROM_URI, EXTRA_TO_PATH
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev396765.app385832.FileDownloader.broadcast.DOWNLOADED";
    // local broadcast action: an error occurred while trying to download
    // extras: original request extras, EXTRA_FROM_URI, EXTRA_ERROR_MESSAGE
    public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.FileDownloader.broadcast.ERROR";
    // local broadcast action: download progress
    // extras: original request extras, EXTRA_FROM_URI, EXTRA_PROGRESS_BYTES, EXTRA_TOTAL_BYTES
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev396765.app385832.FileDownloader.broadcast.PROGRESS";
    // broadcast extra key: the Web URI to download from
    private static final String EXTRA_FROM_URI = "com.mivorio.dev396765.app385832.extra.FROM_URI";
    // broadcast extra key: the local file/directory to download to
    private static final String EXTRA_TO_PATH = "com.mivorio.dev396765.app385832.extra.TO_PATH";
    // extra key: the time of the request
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev396765.app385832.extra.TIMESTAMP";
    // broadcast extra key: accept header for HTTP request
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev396765.app385832.extra.ACCEPT_HEADER";
    // broadcast extra key: MIME types that are not acceptable
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev396765.app385832.extra.UNACCEPTABLE_MIME_TYPES";
    // broadcast extra key: true to overwrite an existing file
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev396765.app385832.extra.OVERWRITE";
    // broadcast extra key: the number of bytes downloaded so far
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev396765.app385832.extra.PROGRESS_BYTES";
    // broadcast extra key: the total bytes to download
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev396765.app385832.extra.TOTAL_BYTES";
    // broadcast extra key: the error message
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE";
    // local broadcast manager
    LocalBroadcastManager broadcastManager;
    // an updater when the download is running (so it can be cancelled)
    ProgressReporter progressReporter;
    // note: only supports one task at a time, so this is okay
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread, and both read these.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite,
                          Intent requestIntent) {
        File toFile = null;
        // Returns null with no broadcast; onHandleIntent has already sent an error for missing
        // parameters.
        if(fromUri == null || toPath == null)
            return toFile;

        toFile = new File(toPath);
        if(toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // if the file exists and we're not supposed to overwrite, then return
        if(!overwrite && toFile.exists())
            return toFile;

        // lock to keep the Wifi connection from sleeping
        final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
              .createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");
        try {
            if(wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch(UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            // send a running state
            String toPathActual = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if(requestIntent != null)
                intent.putExtras(requestIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPathActual);
            broadcastManager.sendBroadcast(intent);
            // do the actual download
            progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
            ProgressReporter reporter = progressReporter;
            if(fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if(connection != null) {
                if(unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.download(connection, toFile, reporter);
            }
            return toFile;
        } catch(IOException ex) {
            ex.printStackTrace();
            // Returning null means no DOWNLOADED broadcast; if the run was also cancelled,
            // onHandleIntent still sends CANCELLED after this error.
            sendError(fromUri, ex.getMessage(), requestIntent);
        } finally {
            // Runs on every exit path, including unchecked exceptions.
            if(wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return null;
    }

    private void sendCancelled(String fromUri, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // cache the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running reporter so its next progress call reports cancellation.
        cancelled = true;
        if(progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // cancel requests are handled in onStartCommand
        if("com.mivorio.dev396765.app385832.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // get the parameters
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A timestamp of 0 means unknown and turns off the staleness check in onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // if we don't have the required parameters, then return
        if(sourceUri == null || toPath == null) {
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // download the file
        File file = download(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // if cancelled, then broadcast that
        if(cancelled) {
            sendCancelled(sourceUri, intent);
            return;
        }

        // if a file was downloaded, then broadcast that
        if(file != null) {
            String fromUri = sourceUri;
            String toPathActual = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null)
                broadcast.putExtras(intent.getExtras());
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, toPathActual);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread, so it reaches the running download
            // instead of waiting in the worker queue behind it.
            if(action != null && action.equals("com.mivorio.dev396765.app385832.FileDownloader.action.CANCEL")) {
                // if this is the same request, then cancel the download
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel only counts as stale when both times are known and it is older: ts 100
                // against timestamp 200 is ignored, and ts 0 or timestamp 0 always passes.
                boolean isValidTs = !(ts != 0 && timestamp != 0 && ts < timestamp);
                // A cancel with no URI stops whatever is running; an empty URI never matches
                // anything.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && isValidTs)) {
                    cancelled = true;
                    if(progressReporter != null)
                        progressReporter.cancelled = true;
                    sendCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a PROGRESS broadcast for each report until it is flagged as cancelled.
     */
    final class ProgressReporter implements HttpHelper.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // Reports come every 5% of the total, but at least every 2 MiB: 100,000,000 bytes
            // gives 5,000,000, while 10,000,000 gives 500,000 and so 2,097,152 is used. An unknown
            // total of 0 also gives 2 MiB.
            int chunkSize = (int) (0.05 * totalBytes);
            return Math.max(chunkSize, 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long doneBytes) {
            // True is returned only when cancelled, and no progress is broadcast then.
            if(cancelled)
                return true;
            String fromUri = this.fromUri;
            long totalBytes = this.totalBytes;
            Intent requestIntent = this.requestIntent;

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if(requestIntent != null)
                intent.putExtras(requestIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, doneBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);

            return false;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
