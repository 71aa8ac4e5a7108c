package com.renvovik.eminemnewsongs;

/**
 * One entry of the download cache: the file an audio URL is saved to and its state.
 */
public class CacheItem {

    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED}

    public boolean downloaded;
    public Status status = Status.NONE;
    /**
     * Starts as an empty string, not null.
     */
    public String filePath = "";
    public int size;
    // playback progress
    public int progress;

    /** An item that is not in any cache. */
    public static CacheItem empty() {
        // A new instance on every call, so changing it affects no other item.
        return new CacheItem();
    }
}
