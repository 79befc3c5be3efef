package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: source URI to CacheItem, at most capacity entries. When an entry beyond the
 * capacity pushes out the least recently used one, that entry's file is deleted and the delete
 * listener told. Every change of an item is reported to the status listener. Thread-safe.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloads go; AudioCacheService sets it from its Context when it is created. */
    static volatile String directory;

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;
                String path = eldest.getValue().path;
                if (path.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    String getDirectory() {
        return directory;
    }

    /** A file in getDirectory() named after the key's file name, prefixed by its hash. */
    String createPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Never null: an unknown key gives CacheItem.empty(). */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** Whether the key's file is recorded as downloaded. */
    synchronized boolean isCached(String key) {
        return getItem(key).pinned;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    synchronized String getFileName(String key) {
        return AudioCacheService.fileNameOf(getPath(key));
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).state;
    }

    synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
        changed(key);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).pinned = downloaded;
        changed(key);
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        itemFor(key).state = status;
        changed(key);
    }

    synchronized void setPosition(String key, int position) {
        itemFor(key).position = position;
        changed(key);
    }

    synchronized void setDuration(String key, int duration, CacheItem.Status status) {
        CacheItem item = itemFor(key);
        item.duration = duration;
        item.state = status;
        changed(key);
    }

    /** Copies other's entries into this map; they replace entries of the same key. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Tells the status listener about a change of the key's item. */
    private void changed(String key) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, items.get(key).state);
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.pinned);
            out.writeUTF(item.state.name());
            out.writeInt(item.position);
            out.writeInt(item.duration);
        }
        out.flush();
    }

    /** Reads what write wrote; throws IOException or IllegalArgumentException on a bad file. */
    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            map.items.put(in.readUTF(), item);
            item.path = in.readUTF();
            item.pinned = in.readBoolean();
            item.state = CacheItem.Status.valueOf(in.readUTF());
            item.position = in.readInt();
            item.duration = in.readInt();
        }
        return map;
    }
}
