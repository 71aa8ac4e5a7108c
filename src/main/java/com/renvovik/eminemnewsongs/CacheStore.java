package com.renvovik.eminemnewsongs;

/**
 * A store of downloaded audio files keyed by their URL: where each file lives, how far it got
 * and what state it is in.
 */
public interface CacheStore {

    /** Told of every status change of an item. */
    interface StatusListener {
        /**
         * key is the item's audio URL, as in every method of the store.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String key);

    /**
     * The folder of the downloaded files. Not named getCacheDir: AudioCacheService is a Context
     * too, whose getCacheDir() returns a File.
     */
    String getCacheDirPath();

    void setListener(StatusListener statusListener);

    void setProgress(String key, int progress);

    void setItemSize(String key, int size, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setFilePath(String key, String filePath);

    void setDownloaded(String key, boolean downloaded);

    /**
     * True for any item the store knows, whether or not its file is downloaded; isCached also
     * needs the file.
     */
    boolean hasItem(String key);

    /** True when the item's file has been downloaded. */
    boolean isCached(String key);

    CacheItem.Status getStatus(String key);

    String getFilePath(String key);

    /**
     * The temporary path is separate from getFilePath, which holds the finished file.
     */
    String getTempPath(String key);

    /** Makes the path in the cache folder that the item's file is downloaded to. */
    String createFilePath(String key);
}
