package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME from the app's private files into a new
 * AudioCacheMap, registers it with AudioCacheService.putCacheMap and broadcasts LOADED; a missing
 * file gives FILE_NOT_FOUND and a failed read ERROR. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.FILENAME");
        String action = "com.mivorio.dev396765.app385832.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        File file = (fileName != null && fileName.length() > 0) ? getFileStreamPath(fileName) : null;
        if (file != null && file.exists()) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.MAX_CACHE_COUNT, null);
            try {
                map.loadFrom(file);
                AudioCacheService.putCacheMap(fileName, map);
                action = "com.mivorio.dev396765.app385832.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev396765.app385832.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev396765.app385832.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev396765.app385832.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev396765.app385832.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
