/*
 * Holds one cache entry's mutable state; AudioCacheMap changes it only under its own lock. copy()
 * gives separate maps separate objects. empty() is one shared instance returned for unknown URIs,
 * with path "", no flags and status READY.
 */
package com.gardara.zaghrouta;

/**
 * One item of the audio cache: the URI of an audio file, the path of its cached file,
 * its flags, its status and the bytes downloaded so far.
 */
public class CacheItem {

    /** Status of a cache item. */
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** Flag bit set while the item's file is on disk. */
    public static final int FLAG_CACHED = 1;

    /** Shared item that stands for no item. */
    private static final CacheItem EMPTY = new CacheItem("");

    /** URI of the audio file. */
    final String uri;

    /** Path of the cached file, "" until one is set. */
    String path = "";

    /** Flag bits, see {@link #FLAG_CACHED}. */
    int flags;

    /** Status of the item. */
    ItemStatus status = ItemStatus.READY;

    /** Bytes downloaded so far. */
    int progress;

    /** Creates an item for {@code uri} with no path, no flags and status READY. */
    CacheItem(String uri) {
        this.uri = uri;
    }

    /** Returns a copy of this item. */
    CacheItem copy() {
        // Every field is copied, so the copy and the original can change independently.
        CacheItem item = new CacheItem(uri);
        item.path = path;
        item.flags = flags;
        item.status = status;
        item.progress = progress;
        return item;
    }

    /** Returns the shared empty item. */
    public static CacheItem empty() {
        // Callers must not change the returned item, since every lookup of an unknown URI shares
        // it.
        return EMPTY;
    }
}
