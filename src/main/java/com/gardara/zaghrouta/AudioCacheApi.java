package com.gardara.zaghrouta;

import android.app.PendingIntent;

/**
 * Access to the audio cache for bound clients; {@link AudioCacheService} implements it
 * on its active {@link AudioCacheMap}.
 */
public interface AudioCacheApi {

    /** Listener told when the status of a cache item changes. */
    interface StatusListener {
        /**
         * Called when the status of an item has changed.
         * @param uri URI of the item
         * @param status its new status
         */
        void onStatusChanged(String uri, CacheItem.ItemStatus status);
    }

    /** Returns true if the cache holds an item for {@code uri}. */
    boolean hasItem(String uri);

    /** Returns true if the file of {@code uri} is on disk in the cache. */
    boolean isItemCached(String uri);

    /** Returns the item of {@code uri}, or {@link CacheItem#empty()} when there is none. */
    CacheItem getItem(String uri);

    /**
     * Downloads {@code uri} into the cache; the result arrives as broadcasts.
     * @param uri URI of the audio file
     * @param overwrite download again even if the file is cached
     * @param autoplay send {@code autoplayIntent} once the file is downloaded
     * @param autoplayIntent intent sent for auto-play, or null
     * @return true if the download started or the file is already cached or downloading
     */
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /** Downloads {@code uri} without overwrite or auto-play, as {@link #download}. */
    boolean requestDownload(String uri);

    /** Returns the path of the cached file of {@code uri}, or "". */
    String getItemPath(String uri);

    /** Returns the file name of the cached file of {@code uri}, or "". */
    String getItemFileName(String uri);

    /**
     * Deletes the cached file of {@code uri}; the result arrives as a DELETED or ERROR broadcast.
     * @return true if the deletion started
     */
    boolean deleteItem(String uri);

    /** Sets the status of the item of {@code uri}. */
    void setItemStatus(String uri, CacheItem.ItemStatus status);

    /** Marks the file of {@code uri} as on disk ({@code true}) or not. */
    void setItemFlag(String uri, boolean value);

    /** Sets the flags and the status of the item of {@code uri}. */
    void updateItem(String uri, int flags, CacheItem.ItemStatus status);

    /** Sets the bytes downloaded so far of the item of {@code uri}. */
    void setProgress(String uri, int bytes);

    /** Returns the folder of the cached files. */
    String getCachePath();
}
