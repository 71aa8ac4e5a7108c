/*
 * Keeps one CacheItem record per URL key for the download cache. Setters create a record the first
 * time a key is written, through obtainItem, while getters hand back CacheItem.empty() for an
 * unknown key without adding it. setStatus notifies the listener only when the status really
 * changes. The map is stored as a stream with write and read and is sent between components as a
 * parcel. Both forms write the fields of each record in the same order they are read back, but
 * only the parcel carries the cache folder.
 */
package com.renvovik.eminemnewsongs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache as a map of URL to CacheItem. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a parcel, and is kept in a private file by them (write / read).
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    // Stands for "no cache"; AudioCacheService swaps it for a fresh map.
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are the strings callers pass in, used as given; nothing here normalizes them.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Empty until setCacheDir runs; read() leaves it empty, while a parcel carries the sender's
     * value.
     */
    private String cacheDir = "";
    /**
     * Only one listener at a time; null means status changes go unreported.
     */
    private StatusListener listener;

    /**
     * Puts the downloads in the "audio" folder of the app's external files dir, or of its
     * internal one when there is no external storage.
     */
    public void setCacheDir(Context context) {
        // getExternalFilesDir(null) returns null when shared storage is not available, hence the
        // fallback.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        // Only the path is built, for example base + "/audio"; the folder itself is not created
        // here.
        cacheDir = new File(base, "audio").getPath();
    }

    // CacheSyncTask reaches the map from its worker thread, so every use of the items is synchronized.
    private synchronized CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        // Creating an empty record on first write lets every setter assume a non-null item.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unlike obtainItem, a lookup does not add the key, so hasItem stays false after a miss.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public void setListener(StatusListener statusListener) {
        // Replaces any earlier listener.
        listener = statusListener;
    }

    @Override
    public void setProgress(String key, int progress) {
        // Creates the record if needed; progress updates never call the listener, only status
        // changes do.
        obtainItem(key).progress = progress;
    }

    @Override
    public void setItemSize(String key, int size, CacheItem.Status status) {
        // The size is stored before setStatus, so a listener that reads the item on the status
        // change already sees the new size.
        obtainItem(key).size = size;
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtainItem(key);
        // Setting the same status twice notifies only once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    @Override
    public void setFilePath(String key, String filePath) {
        obtainItem(key).filePath = filePath;
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        // This flag, not the status, is what isCached reports.
        obtainItem(key).downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A record that exists but is not marked downloaded counts as not cached.
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        // An unknown key answers with the status of CacheItem.empty().
        return getItem(key).status;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public String getTempPath(String key) {
        String filePath = getFilePath(key);
        // An empty file path gives "" rather than the bare suffix; otherwise "<dir>/name.mp3"
        // becomes "<dir>/name.mp3" + TEMP_SUFFIX.
        return filePath.length() > 0 ? filePath + DownloadHelper.TEMP_SUFFIX : "";
    }

    /** A name-based UUID of the URL (so one URL always gets one file) plus the URL's extension. */
    @Override
    public String createFilePath(String key) {
        // Returns "" when the URL has no recognizable extension, for example "…/song.mp3" gives
        // "mp3".
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // nameUUIDFromBytes builds an MD5-based UUID, so the same URL bytes always give the same
        // 36-character name.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        if (extension.length() > 0) {
            name += "." + extension;
        }
        // Only a path under cacheDir is returned; no file is created.
        return new File(cacheDir, name).getPath();
    }

    /** Writes the items (not the folder, which the reader sets for its own device). */
    synchronized void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF does not accept null and holds at most 65535 encoded bytes, so each key and
            // filePath must be non-null and within that size.
            out.writeUTF(item.filePath);
            out.writeInt(item.size);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            // The status is stored by name, so read can only restore names that still exist in
            // CacheItem.Status.
            out.writeUTF(item.status.name());
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Fields must be read in exactly the order write put them out.
        for (int count = in.readInt(); count > 0; --count) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.filePath = in.readUTF();
            item.size = in.readInt();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a name that is not a Status constant.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            // The result has no folder and no listener; AudioCacheLoader calls setCacheDir on it
            // afterwards.
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // The listener stays with the sender's map.
    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The folder travels in the parcel, unlike in write.
        dest.writeString(cacheDir);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.size);
            dest.writeInt(item.progress);
            // The boolean is sent as 1 or 0.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Same field order as writeToParcel; any mismatch would misread every following value.
            map.cacheDir = in.readString();
            for (int count = in.readInt(); count > 0; --count) {
                CacheItem item = new CacheItem();
                String key = in.readString();
                item.filePath = in.readString();
                item.size = in.readInt();
                item.progress = in.readInt();
                // Any nonzero value reads as true.
                item.downloaded = in.readInt() != 0;
                item.status = CacheItem.Status.valueOf(in.readString());
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
