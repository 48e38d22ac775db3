package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under extra FILENAME (AudioCacheService.getCacheMap) to
 * that file in the app's private files, then broadcasts SAVED, or ERROR when there is no such map
 * or the write fails. Started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = "com.mivorio.dev396765.app385832.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.saveTo(getFileStreamPath(fileName));
                action = "com.mivorio.dev396765.app385832.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev396765.app385832.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
