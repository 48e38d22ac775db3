package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: action SET_DOWNLOADED
 * marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * file read from disk), saves that file and broadcasts SAVED, or ERROR, with the request's
 * extras echoed (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). Started as a foreground
 * service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.PATH");
        String action = "com.mivorio.dev396765.app385832.AudioCacheUpdater.broadcast.ERROR";
        if ("com.mivorio.dev396765.app385832.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && fileName != null && fileName.length() > 0 && key != null && path != null) {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            try {
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.MAX_CACHE_COUNT, null);
                    if (file.exists()) {
                        map.loadFrom(file);
                    }
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.saveTo(file);
                action = "com.mivorio.dev396765.app385832.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
