/*
 * Keeps an in-memory map of cached audio downloads for one "current" cache file and hands the slow
 * work to other services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read
 * and write cache files, and AudioCacheUpdater records a download into a file other than the
 * current one. Each of those reports back through local broadcasts that the inner receivers apply
 * to currentMap and to the bookkeeping fields (current, loading, saving and pending names, pending
 * uris, foreground count, activity and save times). Maps pass to and from the loader and saver
 * through a static registry keyed by file name. onCreate must run first to register the receivers;
 * setCurrentFile picks the file; each download raises a foreground hold that its final broadcast
 * releases, and the last release saves unsaved changes.
 */
package com.mivorio.dev396765.app385832;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache mostly by forwarding to currentMap. It runs as both a started and a bound
 * service, and it owns the download foreground notification.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Registry from cache file name to map. putCacheMap creates it lazily and getCacheMap reads
     * it. Only file names travel in intents, so startSaving registers the map before starting the
     * saver, and the loader's LOADED result is picked up here with getCacheMap. ConcurrentHashMap
     * rejects null values, which is why putCacheMap removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Capacity given to every AudioCacheMap this class creates.
     */
    static final int MAX_CACHE_COUNT = 1024;

    static int defaultCacheSize() {
        return MAX_CACHE_COUNT;
    }

    private String currentFileName = "";//cache file whose map is held in memory
    private String savingFileName;//saving to disk
    private String loadingFileName;//loading from disk
    /**
     * hasUnsavedChanges compares this with lastSavedTime. Both start at 0, so a fresh service
     * reports nothing to save until a status change or a load stamps this field.
     */
    private long lastActivityTime;//milliseconds of the last change to the cache
    private long lastSavedTime;//milliseconds of the last completed save
    private String pendingFileName = "";//serialize load AND save
    /**
     * Kept null rather than empty: every removal sets it back to null once it is empty, and
     * isPending treats null as "nothing pending".
     */
    private Set<String> pendingUrls;//uris with a download in progress
    /**
     * Turns the map's deletion results into DELETED or error broadcasts. It is attached to each
     * map that becomes currentMap here.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String uri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Exists before any file name is set, so changes recorded early go into this unnamed map.
     * setCurrentFile later merges it into the first file chosen. It has no status listener until
     * onCreate attaches statusBroadcaster.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(MAX_CACHE_COUNT, mapListener);//shared cache

    /**
     * Every status change stamps lastActivityTime. That is what makes hasUnsavedChanges true, so
     * the next releaseForeground or onDestroy writes the change to disk. The change is then
     * broadcast and passed on to externalListener.
     */
    private AudioCache.StatusListener statusBroadcaster = new AudioCache.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newState) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(key, newState);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, newState);
            }
        }
    };
    /**
     * Optional second listener. When it is null, status changes are only broadcast.
     */
    private AudioCache.StatusListener externalListener;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every broadcast and receiver registration goes through it.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of outstanding foreground holds. download() adds one and releaseForeground removes
     * one.
     */
    private int foregroundCount;

    /**
     * Uses the same notification id every time, so repeated calls update one foreground
     * notification instead of adding more. The count records how many releases must happen before
     * it is removed.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only the release that brings the count to zero or below saves and removes the notification.
     * Clamping to zero keeps an extra release from going negative, so the next download starts
     * again at 1. Example: two downloads give a count of 2; the first DOWNLOADED leaves 1 and the
     * notification stays; the second leaves 0, starts a save if anything changed, and calls
     * stopForeground(true).
     */
    private void releaseForeground() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            //saves if pending changes
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Applies downloader broadcasts. A broadcast changes currentMap when its AUDIO_CACHE_FILENAME
     * equals currentFileName, or when currentMap already marks the uri as downloaded. Otherwise it
     * only updates pending bookkeeping or is forwarded to AudioCacheUpdater. Each action is tested
     * with a separate if, so at most one branch does real work per intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as "not the current file".
            boolean forCurrentFile = (fileName != null && fileName.equals(currentFileName));

            if ("com.mivorio.dev396765.app385832.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Example: a download tagged with file "a" reports in while "b" is current. It
                    // is applied here only if b's map already has that uri marked downloaded.
                    if (forCurrentFile || currentMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // addPending is a set add, so a uri that download() already added stays a
                        // single entry.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev396765.app385832.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The hold is released for downloads of the current file. The check below also
                    // releases it for a pending download of another file.
                    boolean bForegroundService = forCurrentFile;
                    if (forCurrentFile || currentMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.TO_PATH");
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay is fired from here only when this block handled the download. A
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        if (!forCurrentFile && isPending(fromUri)) {
                            // download was started by this service for another cache file
                            bForegroundService = true;
                        }

                        // Same removal pattern as everywhere else: drop the uri and set the set
                        // back to null once it is empty.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Runs after the DOWNLOADED broadcast. If this was the last hold,
                        // releaseForeground also saves currentMap now that it holds the downloaded
                        // flag.
                        if (bForegroundService) {
                            releaseForeground();
                        }
                    }
                    // For any other file, whether or not the block above also touched currentMap,
                    // the download is written into that file's own cache by AudioCacheUpdater. The
                    // file name, uri and path must all be non-empty, or nothing is recorded.
                    if (!forCurrentFile) {
                        // record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // The explicit action string is what AudioCacheUpdater dispatches on.
                            // Its results come back as AudioCacheUpdater broadcasts handled by
                            // AudioCacheUpdaterReceiver.
                            Intent updateIntent = new Intent(
                                    "com.mivorio.dev396765.app385832.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied, including AUTOPLAY_INTENT, and
                                // AUTOPLAY unless it was sent above. That lets the updater's SAVED
                                // broadcast fire autoplay for downloads the current map did not handle.
                                updateIntent.putExtras(intent.getExtras());
                                if (currentMap.isDownloaded(fromUri)) {
                                    // autoplay was already sent above for this download
                                    updateIntent.removeExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY");
                                }
                            }
                            updateIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.mivorio.dev396765.app385832.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev396765.app385832.extra.PATH", toPath);
                            // ContextCompat.startForegroundService calls startForegroundService on
                            // API 26 and above and startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress only redraws the notification; currentMap is not changed.
            if ("com.mivorio.dev396765.app385832.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || currentMap.isDownloaded(fromUri)) {
                        long currentBytes = intent.getLongExtra("com.mivorio.dev396765.app385832.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev396765.app385832.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.TO_PATH");
                        // The label is the last path segment. "/x/cache/a.mp3" gives "a.mp3".
                        // "C:\x\b.ogg", which has no '/', falls back to '\' and gives "b.ogg". A
                        // path with no separator is used whole, and a null path gives "".
                        String fileLabel = "";
                        if (toPath != null) {
                            fileLabel = toPath;
                            int i = toPath.lastIndexOf('/');
                            if (i < 0) {
                                i = toPath.lastIndexOf('\\');
                            }
                            if (i >= 0)
                                fileLabel = toPath.substring(i + 1);
                        }
                        // Reuses the shared builder, so the title and flags set once stay, and the
                        // text and progress overwrite the previous values. download() resets only
                        // the content text when it starts the next download.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileLabel)
                                .setProgress((int) totalBytes, (int) currentBytes, false)
                                .build();
                        // The id is the same one passed to startForeground, so this updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The status is set only when the broadcast applies to currentMap. The hold is
            // released for the current file even if the uri is not in pendingUrls, or for a
            // pending uri of any file.
            if ("com.mivorio.dev396765.app385832.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || currentMap.isDownloaded(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    // This check is separate from the one above. A pending download of another
                    // file that currentMap knows nothing about still gives back its hold.
                    if (forCurrentFile || isPending(fromUri)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        releaseForeground();
                    }
                }
            }
            // With no message, a generic error with an empty EXTRA_FILE is sent; otherwise the
            // message is sent tagged with the uri.
            if ("com.mivorio.dev396765.app385832.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || currentMap.isDownloaded(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            broadcastError();
                        } else {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                    }

                    // Releases the hold under the same rule as CANCELLED.
                    if (forCurrentFile || isPending(fromUri)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        releaseForeground();
                    }
                }
            }
        }
    }//end class FileDownloaderReceiver

    /**
     * Handles the results of AudioCacheUpdater runs started for downloads of other cache files.
     * The hold is released only for uris still in pendingUrls. A uri already dropped from the set,
     * for example by the downloader's DOWNLOADED for a pending uri, is not released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.PATH");
                    // AUTOPLAY arrives here only if FileDownloaderReceiver left it in the
                    // forwarded extras, which means autoplay had not already fired.
                    if (intent.getBooleanExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED. Only a pending uri also leaves the
                    // pending set and releases its hold.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        releaseForeground();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }//end if saved
            else if ("com.mivorio.dev396765.app385832.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        releaseForeground();
                    }
                }
            }//end if cancelled
            else if ("com.mivorio.dev396765.app385832.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        releaseForeground();
                    }
                }
            }//end if error
        }
    }//end class AudioCacheUpdaterReceiver

    /**
     * Registers a map under a name, or unregisters it when the map is null. A null or empty name
     * is ignored. The registry is created on the first call, even one that only removes.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0)
            return;

        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();

        if (cacheRegistry != null) {
            if (cacheMap != null) {
                cacheRegistry.put(fileName, cacheMap);
            } else {
                cacheRegistry.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, a registry not yet created, or an unknown name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(fileName);
        return null;
    }

    /**
     * Stores a flag "notfound_<name>" in this service's private preferences. requestMergeAndDelete
     * checks the flag and skips that file from then on. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean(NOTFOUND_PREFIX + String.valueOf(fileName), true);
                editor.apply();
            }
        }
    }

    /**
     * Built once and then reused. The channel id matches the channel created in onCreate on API 26
     * and above. Ongoing keeps the notification from being swiped away, and only-alert-once stops
     * each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder wrapping this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Creates the notification channel, which API 26 and above require before the notification can
     * be shown. Also makes sure currentMap is a real map with the status listener attached, and
     * registers the four local receivers. The loading and saving names are reset to "" so that no
     * stale name blocks the first loadFile or startSaving.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so later changes are
        // never written into a shared map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(MAX_CACHE_COUNT, mapListener);
        }
        currentMap.setStatusListener(statusBroadcaster);

        // The null checks register each receiver at most once per instance; onDestroy nulls them
        // again.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev396765.app385832.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev396765.app385832.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev396765.app385832.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters the receivers before the final save. As a result, the SAVED result of that save
     * is not seen by this instance, and any pending load is not started. Clearing savingFileName
     * lets saveCurrentCache start a save even if one was outstanding. Listeners are then removed
     * because the map can outlive the service in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if (currentMap != null) {
            currentMap.setStatusListener(null);
            currentMap.setChangeListener(null);
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches start intents by action. The action is compared with action.equals, so every
     * start intent must carry an action. START_NOT_STICKY means the system does not restart the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // nothing to do besides running the service
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FILENAME");
            // A missing FILENAME falls back to the current file. If both are empty, startSaving
            // returns without doing anything.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only if
            // hasUnsavedChanges is true.
            if (!intent.getBooleanExtra("com.mivorio.dev396765.app385832.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }//end if modified
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Goes straight to loadFile, without switching currentFileName. The LOADED result is
            // applied only if this name is, or becomes, the current file.
            loadFile(fileName);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FROM_URI");
            boolean bOverwrite = intent.getBooleanExtra("com.mivorio.dev396765.app385832.extra.OVERWRITE", false);
            boolean bAutoplay = intent.getBooleanExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT");
            // The boolean result of download() is dropped; callers learn the outcome from the
            // broadcasts.
            download(fromUri, bOverwrite, bAutoplay, autoplayIntent);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FROM_URI");
            deleteFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the in-memory map under whatever name is given, even if that name is not
     * currentFileName.
     */
    private void saveCache(final String fileName) {
        startSaving(fileName, currentMap);
    }

    private void setLoadingFileName(final String fileName) {
        loadingFileName = fileName;
    }

    private void setSavingFileName(final String fileName) {
        savingFileName = fileName;
    }

    /**
     * Skips a missing name or map, or a file already being saved. AudioCacheSaverReceiver clears
     * savingFileName when that save finishes. Starting a save for a different file replaces
     * savingFileName, so the result for the earlier file is then ignored. The map is registered
     * first because the saver receives only the name.
     */
    private void startSaving(final String fileName, final AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, map);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.FILENAME", fileName);
        setSavingFileName(fileName);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Example: activity at 5000 and last save at 4000 give true. When the SAVED result arrives at
     * 6000 it gives false. lastSavedTime is taken when SAVED arrives, not when the save starts, so
     * changes made while the save was running count as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastActivityTime > lastSavedTime);
    }

    private void setCurrentFileName(final String fileName) {
        currentFileName = fileName;
    }

    /**
     * With an empty currentFileName, startSaving returns and the changes stay unsaved.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, currentMap);
        }
    }

    /**
     * Suppresses a second load of the file already loading; AudioCacheLoaderReceiver clears
     * loadingFileName on every result. Uses startService, not a foreground start. If the name was
     * waiting in pendingFileName, the wait ends here.
     */
    final void loadFile(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.FILENAME", fileName);
        setLoadingFileName(fileName);
        startService(intent);
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * The four uri broadcasts (already-in-cache, downloaded, deleted, downloading) share one
     * shape: FROM_URI and TO_PATH extras, CATEGORY_DEFAULT, sent locally.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both from downloader results for the current map and from updater results for other
     * files.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the others, this broadcast puts the uri under EXTRA_FILE and the state as its enum
     * name, so a receiver can rebuild it with CacheState.valueOf.
     */
    final void broadcastStatusChange(final String fromUri, final CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty EXTRA_FILE marks an error that is not tied to a uri, such as a failed load or save.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares BROADCAST_ERROR with broadcastError; a receiver can tell the two apart by whether
     * ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(final String fromUri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load or a merge. The FILENAME extra names the file that was read, which
     * after a merge is not currentFileName.
     */
    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike; only the file name tells them apart.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Start actions handled by onStartCommand. SET_ITEM is accepted but does nothing.
     */
    public static final String ACTION_START = "com.mivorio.dev396765.app385832.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev396765.app385832.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev396765.app385832.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev396765.app385832.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev396765.app385832.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev396765.app385832.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev396765.app385832.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev396765.app385832.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev396765.app385832.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev396765.app385832.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.mivorio.dev396765.app385832.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev396765.app385832.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev396765.app385832.AudioCache.broadcast.SAVED";

    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev396765.app385832.extra.FILE";

    /**
     * Preference key prefix used by markNotFound and requestMergeAndDelete.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Despite the parameter name, callers pass uris, which is what pendingUrls holds.
     */
    final boolean isPending(final String fileName) {
        return (pendingUrls != null && fileName != null && pendingUrls.contains(fileName));
    }

    /**
     * Returns true when the uri is already pending, already cached on disk, or handed to the
     * downloader. Returns false when offline or when there is no map or uri. An already-pending
     * uri returns before the hold is raised, so a repeated request adds no second hold.
     */
    public final boolean download(final String fromUri, final boolean bOverwrite, final boolean bAutoplay, final PendingIntent autoplayIntent) {
        if (isPending(fromUri))
            return true;

        // The count is raised before the cache and network checks. Returns before the downloader
        // starts lower it again; after that only the terminal broadcasts bring it back down.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // The file must still exist on disk. If it has been removed, the code falls through to
            // a fresh download even without overwrite.
            if (!bOverwrite && currentMap.hasCachedFile(fromUri)) {
                String toPath = currentMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    releaseForeground();
                    return true;
                }
            }

            // Offline requests give back their hold at once, and no status change is made.
            if (!NetworkState.isConnected()) {
                releaseForeground();
                return false;
            }

            // QUEUED is one of the two states cancelDownload will act on.
            currentMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // The return value of mkdirs is not checked; the directory may already exist.
            new File(currentMap.getCacheDirectory()).mkdirs();

            // TO_PATH is read back through getFilePath after setPath, so the downloader gets
            // whatever the map stores.
            final String toPath = currentMap.generateFilePath(fromUri);
            currentMap.setPath(fromUri, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TO_PATH", currentMap.getFilePath(fromUri));
            intent.putExtra("com.mivorio.dev396765.app385832.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", bAutoplay);
            // Tags the download with the file current now. After a later setCurrentFile, the
            // receiver uses this tag to send the result to AudioCacheUpdater instead of the new
            // map.
            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null)
                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoplayIntent);

            // The downloader is always told not to overwrite. bOverwrite only skips the cache
            // check above.
            intent.putExtra("com.mivorio.dev396765.app385832.extra.OVERWRITE", false);

            // Tells the downloader to reject text/html responses.
            ArrayList<String> unacceptableMime = new ArrayList<String>();
            unacceptableMime.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev396765.app385832.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);

            startService(intent);
            // Safe after startService: local broadcasts are delivered later on the main thread, so
            // no downloader result can arrive before the uri is pending.
            addPending(fromUri);

            return true;
        }
        // No map, or a null or empty uri.
        releaseForeground();
        return false;
    }

    /**
     * Created on first use and set back to null whenever removals empty it.
     */
    private void addPending(final String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Asks the loader to read another cache file flagged MERGE_AND_DELETE.
     * AudioCacheLoaderReceiver then merges that file with the current map and deletes it. The name
     * must not be null. Files flagged not-found, and the current file, are skipped.
     * loadingFileName is not set, so this request never blocks or is blocked by a plain load.
     */
    public final void requestMergeAndDelete(final String fileName) {
        if (fileName.length() > 0) {
            if (fileName.length() > 0) {
                final SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    boolean notFound = preferences.getBoolean(NOTFOUND_PREFIX + String.valueOf(fileName), false);
                    if (notFound)
                        return;
                }
            }
            if (fileName.equals(currentFileName)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * With no registered map, it starts an empty map registered under the name and loads the file
     * from disk. The loader's LOADED result calls back here and finds whatever the registry then
     * holds. With a registered map, it adopts that map; when merge is set and the map differs, the
     * outgoing map is merged into it first.
     */
    private void switchToFile(final String fileName, final boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            currentMap = new AudioCacheMap(AudioCacheService.MAX_CACHE_COUNT, mapListener);
            currentMap.setStatusListener(statusBroadcaster);
            putCacheMap(fileName, currentMap);
            loadFile(fileName);
        } else {
            cacheMap.setChangeListener(mapListener);
            cacheMap.setStatusListener(statusBroadcaster);
            if (merge && currentMap != null && cacheMap != currentMap) {
                cacheMap.mergeFrom(currentMap);
            }
            currentMap = cacheMap;
        }
        setCurrentFileName(fileName);
    }

    /**
     * The first file chosen adopts, and merges in, whatever was recorded before any file was set.
     * Switching away from a file registers its map and saves it before the new file takes over,
     * unless that file is still loading.
     */
    public final void setCurrentFile(final String fileName) {
        // An empty name is ignored and a null name throws. Example: current "" → "a" merges the
        // unnamed map into "a". Current "a" → "b" registers and saves "a", then switches without
        // merging. If "a" is still loading, it is neither registered nor saved. A null currentMap
        // goes straight to a switch without merging.
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                } else if (!currentFileName.equals(loadingFileName)) {
                    putCacheMap(currentFileName, currentMap);
                    saveCache(currentFileName);
                }
            }
            switchToFile(fileName, false);
        }
    }

    @Override
    public final boolean downloadFile(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(final String fromUri) {
        // Acts only on QUEUED or DOWNLOADING items. The hold is not released here; that waits for
        // the downloader's CANCELLED broadcast. The cancel is tagged with currentFileName.
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev396765.app385832.FileDownloader.action.CANCEL", null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteFile(final String uri) {
        if (currentMap != null && uri != null && uri.length() > 0) {
            if (NetworkState.isConnected()) {
                if (currentMap.hasCachedFile(uri)) {
                    final String path = currentMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // Runs after the delete. currentMap is checked again because onDestroy
                            // nulls it. If the file was switched in the meantime, the reset lands
                            // on the new map.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        if (currentMap != null) {
                                            currentMap.setDownloaded(uri, false);
                                            currentMap.setStatus(uri, CacheItem.CacheState.READY);
                                        }
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            currentMap.setDownloaded(uri, false);
                            currentMap.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }//end if has cached file
            }//end if connected
        }//end if url specified
        return false;
    }//end deleteFile

    @Override
    public final void setProgressAndStatus(final String fileName, final int progress, final CacheItem.CacheState status) {
        // This and the other setters do nothing once onDestroy has cleared currentMap.
        if (currentMap != null) {
            currentMap.setProgressAndStatus(fileName, progress, status);
        }
    }

    @Override
    public final void setProgress(final String fileName, final int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fileName, progress);
        }
    }

    @Override
    public final void setStatus(final String fileName, final CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(fileName, status);
        }
    }

    @Override
    public final void setDownloaded(final String fileName, final boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(fileName, downloaded);
        }
    }

    @Override
    public final String getFileName(String uri) {
        // With no map, the getters return "", false or CacheItem.empty() instead of null.
        return (currentMap != null) ? currentMap.getFileName(uri) : "";
    }

    @Override
    public final String getFilePath(String uri) {
        return (currentMap != null) ? currentMap.getFilePath(uri) : "";
    }

    @Override
    public final boolean hasCachedFile(String uri) {
        return (currentMap != null) ? currentMap.hasCachedFile(uri) : false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return (currentMap != null) ? currentMap.isDownloaded(uri) : false;
    }

    @Override
    public final CacheItem getCacheItem(final String uri) {
        return (currentMap != null) ? currentMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return (currentMap != null) ? currentMap.getCacheDirectory() : "";
    }

    /**
     * Handles loader results. Merge requests are recognised by MERGE_AND_DELETE and handled first.
     * A plain load is applied only to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge example: current "a", merge "b". b's map gets a's entries merged in,
                    // becomes currentMap, and is registered as "a". The b file is deleted, flagged
                    // not-found and dropped from the registry. Nothing happens if b is current or
                    // the loader registered no map for it.
                    if (intent.getBooleanExtra("com.mivorio.dev396765.app385832.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap fileMap = getCacheMap(fileName);
                            if (fileMap != null) {
                                fileMap.setChangeListener(mapListener);
                                fileMap.setStatusListener(statusBroadcaster);
                                if (fileMap != currentMap && currentMap != null) {
                                    fileMap.mergeFrom(currentMap);
                                }
                                currentMap = fileMap;
                                putCacheMap(currentFileName, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // nothing to do once the merged file is removed
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping activity makes the merged map count as unsaved, so it is
                            // written to the current file at the next save.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // A plain load result is applied only if it is still for the current file. A
                    // load for a file switched away from is not applied here; it only clears
                    // loadingFileName.
                    if (fileName.equals(currentFileName)) {
                        // Merges the placeholder map made by switchToFile, along with anything
                        // recorded while loading, into the loaded map. If the registry still holds
                        // that same placeholder, nothing is merged.
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";//not pending anymore
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, so a new loadFile for this name is accepted again.
                        setLoadingFileName("");
                    } else if (fileName.equals(loadingFileName)) {
                        setLoadingFileName("");
                    }
                }
            }
            // Only the load being tracked counts; merge requests never set loadingFileName.
            if ("com.mivorio.dev396765.app385832.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    setLoadingFileName("");
                }
            }
            if ("com.mivorio.dev396765.app385832.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FILENAME");
                // A missing merge file is flagged so it is not requested again, and no error is
                // broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev396765.app385832.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    setLoadingFileName("");
                }
            }
            if ("com.mivorio.dev396765.app385832.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FILENAME");
                // Merge errors are dropped without a flag, so a later requestMergeAndDelete will
                // try the file again.
                if (intent.getBooleanExtra("com.mivorio.dev396765.app385832.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    setLoadingFileName("");
                }
            }
        }
    }//end class AudioCacheLoaderReceiver

    /**
     * Applies saver results only for savingFileName; results for other names are ignored. Each of
     * the three outcomes clears savingFileName and then starts any load waiting in
     * pendingFileName, so that load begins only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped when the result arrives; hasUnsavedChanges compares lastActivityTime
                    // against this.
                    lastSavedTime = System.currentTimeMillis();

                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(serviceIntent);
                    setSavingFileName("");
                    // savingFileName is cleared before the pending load starts. pendingFileName is
                    // cleared by loadFile and again here, even when loadFile skips a name already
                    // loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev396765.app385832.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save does not stamp lastSavedTime, so the changes still count as
                    // unsaved.
                    broadcastCancelled(fileName);
                    setSavingFileName("");
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev396765.app385832.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save also leaves lastSavedTime unchanged, so the next
                    // releaseForeground or onDestroy tries again.
                    broadcastError();
                    setSavingFileName("");
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
//end class AudioCacheSaverReceiver
}
