package com.mivorio.dev396765.app385832;

/**
 * The audio cache as AudioCacheService offers it: downloads, deletions and the state of each
 * cached uri.
 */
public interface AudioCache {
    /**
     * Told of every status a cache entry is given.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteFile(String uri);

    void setProgressAndStatus(String key, int progress, CacheItem.CacheState status);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState status);

    void setDownloaded(String key, boolean downloaded);

    String getFileName(String uri);

    String getFilePath(String uri);

    boolean hasCachedFile(String uri);

    /**
     * True when the cache has an entry for the uri, whatever its state.
     */
    boolean isDownloaded(String uri);

    CacheItem getCacheItem(String uri);

    String getCacheDirectory();
}
