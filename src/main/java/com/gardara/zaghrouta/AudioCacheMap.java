/*
 * Keeps the audio cache's items in a LinkedHashMap in access order and evicts the least recently
 * used item once the capacity is passed; an evicted item's file is deleted on a background task
 * and reported on the main thread. All reads and writes of items are synchronized on the map.
 * Setters create a missing item through item(), so any setter may also evict another item. save()
 * writes the items least recently used first and load() reads them back in that order, so recency
 * survives a save and a load.
 */
package com.gardara.zaghrouta;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory map from URI to {@link CacheItem}, holding at most {@code capacity} items;
 * the least recently used item is dropped past that, and its file deleted.
 *
 * <p>It is saved to and read from a private file with one line per item: URI, path,
 * flags, status and progress, separated by tabs.</p>
 */
public class AudioCacheMap {

    /** Told when the file of an item dropped past capacity has been deleted. */
    public interface DeleteListener {
        /**
         * Called on the main thread once the file is deleted or could not be.
         * @param uri URI of the dropped item
         * @param path path of its file
         * @param success true if the file was deleted
         */
        void onDeleted(String uri, String path, boolean success);
    }

    /** Shared map that stands for no cache. */
    public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /** Told of the deletion of a dropped item's file; may be null. */
    AudioCacheMap.DeleteListener deleteListener;

    /** Told when an item's status changes; may be null. */
    AudioCacheApi.StatusListener statusCallback;

    /** Items by URI, least recently used first. */
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * Creates an empty map.
     * @param capacity most items held
     * @param deleteListener told of the deletion of dropped items' files, or null
     */
    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order makes the eldest entry the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put. With capacity 2, a third distinct URI
                // leaves size 3, so the eldest is dropped. With capacity 0, as for emptyCache,
                // every put drops the item it has just added.
                if( size() <= capacity )
                    return false;
                drop(eldest.getValue());
                return true;
            }
        };
    }

    /** Deletes the file of a dropped item, if it is on disk, and tells {@link #deleteListener}. */
    private void drop(final CacheItem item) {
        // An item whose file is not flagged as on disk has nothing to delete, and no listener is
        // told.
        if( (item.flags & CacheItem.FLAG_CACHED) == 0 )
            return;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override public void onDeleted(boolean success) {
                // deleteListener is read when the deletion ends, not when it starts, so a listener
                // set in the meantime is the one told.
                if( deleteListener != null )
                    deleteListener.onDeleted(item.uri, item.path, success);
            }
        }).execute(item.path);
    }

    /** Returns the item of {@code uri}, adding a new one when there is none. */
    private CacheItem item(String uri) {
        // Both get and put count as accesses, so the touched item becomes the most recently used;
        // adding a new item may evict the eldest.
        CacheItem item = items.get(uri);
        if( item == null ) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    /** Returns true if the map holds an item for {@code uri}. */
    synchronized boolean hasItem(String uri) {
        // containsKey does not count as an access, so asking does not change which item is evicted
        // next.
        return items.containsKey(uri);
    }

    /** Returns true if the file of {@code uri} is on disk. */
    synchronized boolean isItemCached(String uri) {
        return (getItem(uri).flags & CacheItem.FLAG_CACHED) != 0;
    }

    /** Returns the item of {@code uri}, or {@link CacheItem#empty()} when there is none. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets the shared empty item rather than a new entry, so readers never grow
        // the map; a found item does become the most recently used.
        return item != null ? item : CacheItem.empty();
    }

    /** Returns the path of the file of {@code uri}, or "". */
    synchronized String getItemPath(String uri) {
        return getItem(uri).path;
    }

    /** Returns the file name part of the path of {@code uri}, or "". */
    synchronized String getItemFileName(String uri) {
        return new File(getItemPath(uri)).getName();
    }

    /** Returns a path in the cache folder for the file of {@code uri}: the hash and last segment of the URI. */
    String createItemPath(String uri) {
        // Gives the hex of uri.hashCode(), an underscore, then the last segment, such as b.mp3. A
        // URI with no path segment leaves only the hex and the underscore. The hash prefix keeps
        // apart URIs that share a last segment, unless their hashes collide.
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "")).getAbsolutePath();
    }

    /** Sets the path of the file of {@code uri}. */
    synchronized void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    /** Returns the cache folder, on external storage. */
    String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    /** Sets the status of {@code uri} and tells {@link #statusCallback} when it changes. */
    synchronized void setItemStatus(String uri, CacheItem.ItemStatus status) {
        CacheItem item = item(uri);
        // Returning on an unchanged status means the callback fires only on a real change; it runs
        // on the caller's thread with this map's lock held.
        if( item.status == status )
            return;
        item.status = status;
        if( statusCallback != null )
            statusCallback.onStatusChanged(uri, status);
    }

    /** Sets ({@code true}) or clears the flag that the file of {@code uri} is on disk. */
    synchronized void setItemFlag(String uri, boolean value) {
        CacheItem item = item(uri);
        // Only the FLAG_CACHED bit changes; the other flag bits are kept.
        item.flags = value ? item.flags | CacheItem.FLAG_CACHED : item.flags & ~CacheItem.FLAG_CACHED;
    }

    /** Sets the flags and the status of {@code uri}. */
    synchronized void updateItem(String uri, int flags, CacheItem.ItemStatus status) {
        // Unlike setItemFlag, this replaces all flag bits. The status goes through setItemStatus,
        // so the callback still fires on a change.
        item(uri).flags = flags;
        setItemStatus(uri, status);
    }

    /** Sets the bytes downloaded so far of {@code uri}. */
    synchronized void setProgress(String uri, int bytes) {
        item(uri).progress = bytes;
    }

    /** Adds copies of the items of {@code other} whose URIs this map lacks. */
    void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // Copied first, so the two maps are never locked together.
        synchronized( other ) {
            others = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized( this ) {
            // Only URIs missing here are added, as copies, so the two maps never share a mutable
            // item; each put may evict this map's eldest item once the capacity is passed.
            for( CacheItem item : others )
                if( ! items.containsKey(item.uri) )
                    items.put(item.uri, item.copy());
        }
    }

    /** Writes the items to the private file {@code filename}. */
    void save(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        // Only the text is built under the lock; the slower file write happens after the lock is
        // released.
        synchronized( this ) {
            for( CacheItem item : items.values() )
                text.append(item.uri).append('\t').append(item.path).append('\t').append(item.flags)
                        .append('\t').append(item.status.name()).append('\t').append(item.progress).append('\n');
        }
        try( OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE) ) {
            out.write(text.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads a map from the private file {@code filename}.
     * @throws java.io.FileNotFoundException when the file is missing
     * @throws IOException when it can't be read
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The loaded map has no delete listener and no status callback. In a file with more lines
        // than the default capacity, the earliest lines are evicted as they are read, and their
        // files are deleted when flagged as on disk.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try( BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")) ) {
            for( String line; (line = in.readLine()) != null; ) {
                // The limit -1 keeps trailing empty strings too, so the field count always follows
                // the tabs; a saved line with an empty path still gives five fields.
                String[] field = line.split("\t", -1);
                CacheItem item = new CacheItem(field[0]);
                item.path = field[1];
                item.flags = Integer.parseInt(field[2]);
                item.status = CacheItem.ItemStatus.valueOf(field[3]);
                item.progress = Integer.parseInt(field[4]);
                map.items.put(item.uri, item);
            }
        }
        catch( RuntimeException e ) {
            // A line without five fields, or with a bad number or status.
            throw new IOException(e);
        }
        return map;
    }
}
