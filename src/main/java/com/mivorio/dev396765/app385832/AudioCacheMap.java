package com.mivorio.dev396765.app385832;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by uri: state, progress, downloaded flag and the
 * path of the cached file. Holds at most maxCount entries; adding one more evicts the oldest and
 * deletes its file. Used from the main thread and from the saver, loader and updater threads,
 * so every access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Told of the files the map deletes itself.
     */
    public interface MapListener {
        void onFileDeleted(String uri, String filePath, boolean success);
    }

    /**
     * Stands for "no map"; it holds nothing and is never changed.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxCount;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private MapListener changeListener;
    private AudioCache.StatusListener statusListener;

    public AudioCacheMap(int maxCount, MapListener listener) {
        this.maxCount = maxCount;
        this.changeListener = listener;
    }

    public synchronized void setChangeListener(MapListener listener) {
        changeListener = listener;
    }

    public synchronized void setStatusListener(AudioCache.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Takes in every entry of other; an entry of other replaces this map's entry for the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = entryFor(entry.getKey());
                item.state = from.state;
                item.fileName = from.fileName;
                item.downloaded = from.downloaded;
                item.progress = from.progress;
            }
        }
    }

    /**
     * The app's folder on external storage, found without a Context.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev396765.app385832/cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory that no file and no entry uses yet, named after the uri.
     */
    public synchronized String generateFilePath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists() || isPathInUse(file.getAbsolutePath()); i++) {
            file = new File(getCacheDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathInUse(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return (item != null && item.fileName != null) ? new File(item.fileName).getName() : "";
    }

    /**
     * The path stored for a known uri; else key itself if it is absolute, else key taken as a
     * file name in the cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return (item.fileName != null) ? item.fileName : "";
        }
        if (key == null || key.length() == 0) {
            return "";
        }
        if (new File(key).isAbsolute()) {
            return key;
        }
        return new File(getCacheDirectory(), key).getAbsolutePath();
    }

    public synchronized void setPath(String uri, String path) {
        entryFor(uri).fileName = path;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public synchronized boolean hasCachedFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * True when the map has an entry for the uri, whatever its state.
     */
    public synchronized boolean isDownloaded(String uri) {
        return items.containsKey(uri);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entryFor(uri).downloaded = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        entryFor(uri).progress = progress;
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        entryFor(uri).progress = progress;
        setStatus(uri, status);
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        entryFor(uri).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    /**
     * The entry for uri, created if missing. A new entry beyond maxCount evicts the oldest one
     * and deletes its file.
     */
    private CacheItem entryFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() >= maxCount && iterator.hasNext()) {
                Map.Entry<String, CacheItem> eldest = iterator.next();
                iterator.remove();
                String path = eldest.getValue().fileName;
                if (path != null && path.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    if (changeListener != null) {
                        changeListener.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
            }
            item = new CacheItem();
            item.state = CacheItem.CacheState.NONE;
            item.fileName = "";
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Writes every entry to file, replacing what it held.
     */
    public synchronized void saveTo(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeUTF(item.state != null ? item.state.name() : CacheItem.CacheState.NONE.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries that saveTo wrote to file.
     */
    public synchronized void loadFrom(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = entryFor(in.readUTF());
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + file, e);
        } finally {
            in.close();
        }
    }
}
