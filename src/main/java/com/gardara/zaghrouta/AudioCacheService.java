package com.gardara.zaghrouta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the in-memory {@link AudioCacheMap} of audio items and hands downloads,
 * cache saving, cache loading and post-download updates to {@link FileDownloader},
 * {@link AudioCacheSaver}, {@link AudioCacheLoader} and {@link AudioCacheUpdater}.
 *
 * <p>The results of those services arrive as local broadcasts, update the cache map and
 * are passed on as {@code AudioCache} broadcasts.</p>
 *
 * @see AudioCacheApi         public interface for cache access
 * @see AudioCacheMap         in-memory map of cached items
 * @see AudioCacheSaverReceiver   receives save completion broadcasts
 * @see AudioCacheLoaderReceiver  receives load completion broadcasts
 * @see FileDownloaderReceiver    receives download progress/completion
 * @see AudioCacheUpdaterReceiver receives post-download update results
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Default capacity for new {@link AudioCacheMap} instances.
     */
    static int defaultCapacity() { return 1024; }

    // =========================================================================
    //  Global Cache Maps — shared across service instances
    // =========================================================================

    /**
     * Global map of named cache instances, keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a named cache in the global map, or removes it when {@code cache} is null.
     * @param name filename identifier for the cache (ignored if empty)
     * @param cache the {@link AudioCacheMap} to register, or null to remove the entry
     */
    public static void registerCache( String name, AudioCacheMap cache ) {
        // Null or empty names are never stored, so no entry exists for them.
        if( name == null || name.length() == 0 )
            return;

        // The map is static and created on first registration, so findCache returns null before
        // any registerCache call.
        if( cacheMaps == null )
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

        if( cacheMaps == null )
            return;

        // A null cache removes the entry, so findCache then returns null for that name.
        if( cache != null )
            cacheMaps.put(name, cache);
        else
            cacheMaps.remove(name);
    }

    /**
     * Sets the not-found marker for a cache file in SharedPreferences.
     * @param c  context for accessing SharedPreferences
     * @param filename the cache filename
     */
    private static void markNotFound(Context c, String filename) {
        if(filename == null || filename.length() == 0)
            return;
        SharedPreferences preferences = c.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if(preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if(editor == null)
            return;
        // The key is the filename with a prefix, e.g. "a.cache" gives "notfound_a.cache".
        editor.putBoolean("notfound_" + filename, true);
        // apply writes in the background; the in-memory preferences see the value at once.
        editor.apply();
    }

    /**
     * Retrieves a previously registered cache from the global map.
     * Returns null if no cache with the given name has been registered yet.
     * @param name filename identifier to look up
     * @return the registered {@link AudioCacheMap}, or null
     */
    public static AudioCacheMap findCache(String name) {
        if( name == null || name.length() == 0 || cacheMaps == null )
            return null;
        return cacheMaps.get(name);
    }

    private String savingFilename;
    private int activeDownloads;
    private long lastSavedTime;

    /**
     * Triggers an async save of the active cache map.
     *
     * <p>Sends an intent to {@link AudioCacheSaver}; the result is broadcast back to
     * {@link AudioCacheSaverReceiver}. {@code savingFilename} keeps a second save of
     * the same filename from starting while one is running.</p>
     * @param filename the cache filename to save to
     */
    /* package */ void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Puts the service in the foreground with the download notification and increments
     * the active download counter. When the last download ends the foreground state is stopped.
     */
    private void showForegroundNotification(Notification notification) {
        // Each call counts one download; the receivers decrement on DOWNLOADED, CANCELLED or
        // ERROR, download()'s early returns through endDownload, and at zero the cache is saved
        // and the foreground state ends.
        activeDownloads++;
        // The same id is used by notify in the PROGRESS branch, so progress updates replace this
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /** Ends one counted download that reaches no receiver, the way the receivers end one. */
    private void endDownload() {
        activeDownloads--;
        if( activeDownloads <= 0 ) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // =========================================================================
    //  Broadcast Receivers for child-service results
    //  These are registered in onCreate and unregistered in onDestroy.
    // =========================================================================

    /**
     * Receives completion broadcasts from {@link AudioCacheSaver}.
     *
     * <p>On SAVED: updates {@code lastSavedTime} and broadcasts SAVED. On CANCELLED / ERROR:
     * broadcasts CANCELLED / ERROR. In each case a pending load ({@code pendingFilename})
     * is then started.</p>
     */
    private AudioCacheSaverReceiver saverReceiver;

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles save-completion broadcasts from {@link AudioCacheSaver}.
         * Only processes the broadcast if {@code savingFilename} matches
         * the filename in the intent (prevents handling stale broadcasts).
         * @param context the context the receiver is running in
         * @param intent the broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.gardara.zaghrouta.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only the save this service started is handled; results for other filenames, or
                // after savingFilename was cleared, are ignored.
                if( filename != null && filename.equals(savingFilename) ) {
                    // The stamp is the save's start, so activity stamped during the save still
                    // counts as dirty.
                    lastSavedTime = intent.getLongExtra("com.gardara.zaghrouta.extra.TIMESTAMP", 0);

                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_SAVED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(outIntent);

                    // Clearing savingFilename lets the next startSaver of the same filename go
                    // ahead.
                    savingFilename = "";

                    // A load waiting on this save starts only after the save has ended;
                    // pendingFilename is cleared after loadCache, which also clears it when the
                    // names match.
                    if( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if( "com.gardara.zaghrouta.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if( filename != null && filename.equals(savingFilename) ) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if( "com.gardara.zaghrouta.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if( filename != null && filename.equals(savingFilename) ) {
                    broadcastError();
                    savingFilename = "";

                    if( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    private long lastActivityTime;

    /** Returns true if there have been data changes since the last save. */
    private boolean isDirty() {
        // Strictly greater: equal stamps count as clean, e.g. activity at 1000 ms and save at 1000
        // ms means no save is needed.
        return lastActivityTime > lastSavedTime;
    }

    /** Saves the cache map to disk only if it has been modified since the last save. */
    private void saveIfChanged() {
        if(isDirty()) {
            // With an empty currentFilename startSaver returns without saving.
            saveCache(currentFilename);
        }
    }

    /** Registers {@code map} under {@code filename} and starts {@link AudioCacheSaver} for it. */
    private void startSaver(String filename, AudioCacheMap map) {
        // A save is skipped for a null or empty filename, a null map, or a filename whose save is
        // still running.
        if( filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename, so the map is made reachable by that name through
        // findCache before the saver starts.
        registerCache(filename, map);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra("com.gardara.zaghrouta.extra.TIMESTAMP", System.currentTimeMillis());
        // Set before starting, so a second call made before the result arrives is dropped.
        savingFilename = filename;
        // On API 26 and above a service started this way has to call startForeground shortly after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts an async load of a cache map.
     *
     * <p>Sends an intent to {@link AudioCacheLoader}. On completion, the
     * {@link AudioCacheLoaderReceiver} switches {@code cacheMap} to the loaded
     * cache and broadcasts LOADED.</p>
     *
     * <p>Deduplicates: only one load of a given filename runs at a time.</p>
     * @param filename cache filename to load
     */
    /* package */ void loadCache(String filename) {
        // Only one load per filename runs at a time; loadingFilename is cleared by LOADED on the
        // normal path, CANCELLED, and non-merge FILE_NOT_FOUND or ERROR.
        if( filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(intent);

        // Starting the pending load here stops the saver receiver from starting it a second time.
        if(filename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * Cache filename to load once the current save has finished.
     */
    private String pendingFilename = "";

    /** Filename currently being loaded — prevents duplicate concurrent loads. */
    private String loadingFilename;

    /**
     * Handles completion broadcasts from {@link AudioCacheLoader}.
     *
     * <p>On LOADED: switches {@code cacheMap} to the loaded cache (or merges it into the
     * active one) and broadcasts LOADED. On FILE_NOT_FOUND: marks the file as not found
     * for merge loads, otherwise broadcasts ERROR. On CANCELLED / ERROR: broadcasts
     * CANCELLED / ERROR.</p>
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles load-completion broadcasts from {@link AudioCacheLoader}.
         *
         * <p>On LOADED: calls {@link #switchCache(String, boolean)} to swap
         * {@code cacheMap} to the loaded data and broadcasts LOADED to the UI.</p>
         *
         * <p>On FILE_NOT_FOUND: broadcasts ERROR, or for merge loads only marks
         * the file as not found.</p>
         *
         * @param context the context the receiver is running in
         * @param intent the broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.gardara.zaghrouta.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if( filename == null || filename.length() == 0 )
                    return;

                // Merge load: fold the loaded cache into the active one and delete its file
                boolean mergeAndDelete = intent.getBooleanExtra("com.gardara.zaghrouta.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean handled = false;

                    // A merge of the active filename is skipped, because this branch deletes the
                    // file named by filename and removes its global entry.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        // If the loaded map is not registered under filename, nothing is merged,
                        // deleted or broadcast.
                        AudioCacheMap loadedMap = AudioCacheService.findCache(filename);
                        if(loadedMap != null) {
                            // Rewiring the listeners sends status changes and delete results
                            // of the merged map to this service.
                            loadedMap.deleteListener = deleteListener;
                            loadedMap.statusCallback = statusCallback;
                            // The active map's items are merged into the loaded map, not the
                            // other way round; the loaded map then becomes the active one.
                            if(loadedMap != cacheMap) {
                                if(cacheMap != null)
                                    loadedMap.mergeFrom(cacheMap);
                            }
                            cacheMap = loadedMap;
                            // The active filename now points at the loaded map object, while
                            // the entry under the merged filename is removed further down.
                            registerCache(currentFilename, cacheMap);
                            // Now delete the merged file from disk
                            File oldFile = getFileStreamPath(filename);
                            String filePath = oldFile.getAbsolutePath();
                            // The file is deleted in the background and the result is ignored.
                            if (oldFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override public void onDeleted(boolean success) { }
                                }).execute(filePath);
                            }
                            // The not-found marker and the removal from cacheMaps together keep
                            // the merged file from being found again by name.
                            markNotFound(AudioCacheService.this, filename);
                            if( filename != null && filename.length() > 0 && cacheMaps != null )
                                cacheMaps.remove(filename);
                            handled = true;
                        }
                    }

                    // Stamping activity makes the merged map dirty, so the next saveIfChanged
                    // writes it under currentFilename.
                    if (handled) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }

                    // Merge loads always return here and never reach the normal path below,
                    // whether or not they were handled.
                    return;
                }

                // Normal path: the currently-active cache or the load this service asked for —
                // accept and broadcast LOADED.
                if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                    // copyItems is true, so items gathered in memory while the file loaded are
                    // merged into the loaded map.
                    switchCache(filename, true);
                    if(filename.equals(pendingFilename))
                        pendingFilename = "";
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // loadingFilename is cleared only after switchCache, so a reload that
                    // switchCache requests for an unregistered name is dropped by loadCache's
                    // dedupe on the same filename.
                    loadingFilename = "";
                }
            }
            else if ("com.gardara.zaghrouta.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if( filename != null && filename.equals(loadingFilename) ) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.gardara.zaghrouta.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Merge loads of a missing file send no broadcast and leave loadingFilename
                // unchanged.
                boolean mergeAndDelete = intent.getBooleanExtra("com.gardara.zaghrouta.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // Merge load — just mark the file as not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if( filename != null
                            && filename.equals(loadingFilename) ) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if( "com.gardara.zaghrouta.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.gardara.zaghrouta.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast.
                if( mergeAndDelete )
                    return;
                if( filename != null && filename.equals(loadingFilename) ) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /** Returns true if a download of {@code uri} has been started and not yet finished. */
    boolean isPending(String uri) {
        return (pendingUris != null && uri != null && pendingUris.contains(uri));
    }

    private void addPendingUri(String uri) {
        if( pendingUris == null )
            pendingUris = new ArraySet<String>();
        pendingUris.add(uri);
    }
    /** URIs of downloads in progress; null when there are none. */
    private Set<String> pendingUris;

    /**
     * Receives {@link AudioCacheUpdater} broadcasts.
     *
     * <p>On SAVED the optional autoplay intent is sent and DOWNLOADED is broadcast;
     * on SAVED, CANCELLED and ERROR a pending download of the key is finished.</p>
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.gardara.zaghrouta.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                // The KEY extra holds the item URI.
                String uri = intent.getStringExtra("com.gardara.zaghrouta.extra.KEY");

                if( uri == null || uri.length() <= 0)
                    return;

                String filename = intent.getStringExtra("com.gardara.zaghrouta.extra.PATH");
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                if( autoplay ) {
                    PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                    if( playIntent != null ) {
                        // A CanceledException means the target of the PendingIntent is gone; the
                        // download still counts as finished.
                        try { playIntent.send(); }
                        catch(PendingIntent.CanceledException ignore) { }
                    }
                }

                // Only a pending URI decrements the counter; others are still broadcast at the
                // else branch.
                if( isPending(uri) ) {
                    if( pendingUris != null ) {
                        pendingUris.remove(uri);
                        // The set is nulled when empty, which isPending and addPendingUri rely on.
                        if( pendingUris.isEmpty() )
                            pendingUris = null;
                    }

                    broadcastDownloaded(uri, filename);

                    activeDownloads--;
                    // The counter is floored at 0, so extra results never drive it negative.
                    if( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        // Saving before stopForeground writes the downloads' status changes while
                        // the service is still in the foreground.
                        saveIfChanged();
                        // true also removes the download notification.
                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(uri, filename);
            }
            else if( "com.gardara.zaghrouta.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String uri = intent.getStringExtra("com.gardara.zaghrouta.extra.KEY");
                // A cancelled update sends no broadcast; it only finishes the pending download.
                if( uri != null && uri.length() > 0 && isPending(uri) ) {
                    if( pendingUris != null ) {
                        pendingUris.remove(uri);
                        if( pendingUris.isEmpty() )
                            pendingUris = null;
                    }
                    activeDownloads--;
                    if( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if( "com.gardara.zaghrouta.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String uri = intent.getStringExtra("com.gardara.zaghrouta.extra.KEY");
                if( uri != null && uri.length() > 0 && isPending(uri) ) {
                    if( pendingUris != null ) {
                        pendingUris.remove(uri);
                        if( pendingUris.isEmpty() )
                            pendingUris = null;
                    }
                    activeDownloads--;
                    if( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Filename of the cache that started this download.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // Downloads of the active cache are always accepted; others only if the item is in the active map.
            boolean accept = filename != null && filename.equals(currentFilename);

            if( "com.gardara.zaghrouta.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // cacheMap.hasItem lets downloads tagged with another cache update the active map
                // when it holds the same URI.
                if( uri != null && uri.length() > 0 && (accept || cacheMap.hasItem(uri)) ) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setItemStatus(uri, CacheItem.ItemStatus.DOWNLOADING);
                    // The set ignores a URI already added by download(), and the counter is not
                    // touched here.
                    addPendingUri(uri);

                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_DOWNLOADING);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_FROM_URI, uri);
                    outIntent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(outIntent);
                }
            }
            // This is a separate if, not an else; the actions differ, so only one branch runs.
            if( "com.gardara.zaghrouta.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if( uri != null && uri.length() > 0 ) {
                    if( accept || cacheMap.hasItem(uri) ) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag marks the file as on disk; deleteItem sets it back to false.
                        cacheMap.setItemFlag(uri, true);
                        cacheMap.setItemStatus(uri, CacheItem.ItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if( autoplay ) {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if( playIntent != null ) {
                                try { playIntent.send(); }
                                catch(PendingIntent.CanceledException ignore) { }
                            }
                        }

                        // wasCounted must be taken before the URI leaves pendingUris below, since
                        // isPending turns false once it is removed.
                        boolean wasCounted = (accept || isPending(uri));
                        if( pendingUris != null ) {
                            pendingUris.remove(uri);
                            if( pendingUris.isEmpty() )
                                pendingUris = null;
                        }

                        // Broadcast after the pending set is updated, so a listener calling
                        // isPending sees the download as finished.
                        broadcastDownloaded(uri, toPath);

                        if( wasCounted ) {
                            activeDownloads--;
                            if( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download of another cache: let AudioCacheUpdater record it in that cache.
                    if( !accept ) {
                        String finalPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // A download without its cache tag, URI or target path is not forwarded.
                        if( filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty()
                                && finalPath != null && !finalPath.isEmpty() ) {
                            Intent updateIntent = new Intent(
                                    "com.gardara.zaghrouta.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if( intent != null ) {
                                // All download extras, autoplay included, are copied first; the
                                // three extras below then override their keys.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updateIntent.putExtra("com.gardara.zaghrouta.extra.KEY", uri);
                            updateIntent.putExtra("com.gardara.zaghrouta.extra.PATH", finalPath);
                            // On API 26 and above AudioCacheUpdater has to call startForeground
                            // shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if( "com.gardara.zaghrouta.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if( uri != null && uri.length() > 0 && (accept || cacheMap.hasItem(uri)) ) {
                    // Missing byte counts default to 0.
                    long bytesFrom = intent.getLongExtra("com.gardara.zaghrouta.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.gardara.zaghrouta.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    String displayName = toPath != null ? toPath : "";

                    // Show only the file name part of the path
                    // Example: "/sdcard/a/song.mp3" shows as "song.mp3"; a backslash is looked
                    // for only when there is no slash.
                    int slash = displayName.lastIndexOf('/');
                    if( slash < 0 )
                        slash = displayName.lastIndexOf('\\');
                    if( slash >= 0 )
                        displayName = displayName.substring(slash + 1);

                    // The int casts truncate sizes above 2^31 - 1 bytes; the builder is shared, so
                    // this text and progress stay on later builds.
                    Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) bytesTotal, (int) bytesFrom, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if( "com.gardara.zaghrouta.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if( uri != null && uri.length() > 0 && (accept || cacheMap.hasItem(uri)) ) {
                    cacheMap.setItemStatus(uri, CacheItem.ItemStatus.CANCELLED);
                    // The counter changes only for downloads this service counted, like the
                    // DOWNLOADED branch.
                    if( accept || isPending(uri) ) {
                        if( pendingUris != null ) {
                            pendingUris.remove(uri);
                            if( pendingUris.isEmpty() )
                                pendingUris = null;
                        }
                        activeDownloads--;
                        if( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if( "com.gardara.zaghrouta.FileDownloader.broadcast.ERROR".equals(action) ) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if( uri != null && uri.length() > 0 && (accept || cacheMap.hasItem(uri)) ) {
                    cacheMap.setItemStatus(uri, CacheItem.ItemStatus.ERROR);
                    String errorText = intent.getStringExtra(EXTRA_MESSAGE);

                    // Without a message a generic error with an empty EXTRA_FILE is sent.
                    if( errorText == null || errorText.length() <= 0 )
                        broadcastError();
                    else {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_ERROR);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the text goes in EXTRA_FILE, whereas broadcastErrorMessage puts it
                        // in EXTRA_MESSAGE.
                        outIntent.putExtra(EXTRA_FILE, errorText);
                        localBroadcastManager.sendBroadcast(outIntent);
                    }
                    if( accept || isPending(uri) ) {
                        if( pendingUris != null ) {
                            pendingUris.remove(uri);
                            if( pendingUris.isEmpty() )
                                pendingUris = null;
                        }
                        activeDownloads--;
                        if( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for the foreground and progress notifications.
        if( notificationBuilder == null ) {
            // Must match the channel id created in onCreate, or on API 26 and above the
            // notification has no channel.
            final String channelDownloads = "audio_cache";

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelDownloads)
                                    .setContentTitle(getString(R.string.status_downloading))
                                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setTicker("")
                                    .setOnlyAlertOnce(true)
                                    .setOngoing(true)
                                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private AudioCacheApi.StatusListener externalListener;

    // =========================================================================
    //  Service Lifecycle
    // =========================================================================

    /**
     * Handles service start commands and dispatches based on the intent action:
     * <ul>
     *   <li>{@link #ACTION_START} — no-op</li>
     *   <li>{@link #ACTION_SAVE_CACHE} — saves the cache (only if dirty when ONLY_IF_CHANGED is set)</li>
     *   <li>{@link #ACTION_LOAD_CACHE} — loads a named cache file</li>
     *   <li>{@link #ACTION_DOWNLOAD} — starts a file download</li>
     *   <li>{@link #ACTION_DELETE} — deletes a cached file</li>
     * </ul>
     *
     * <p>Returns {@link #START_NOT_STICKY} to prevent restart on kill.</p>
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent has to carry an action; a null action throws here.
        String action = intent.getAction();

        if( action.equals(ACTION_START) ) {
            // No-op
        }
        else if( action.equals(ACTION_SAVE_CACHE) ) {
            // Save the current cache to disk, optionally only if it has changed since last save.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without braces the nested if applies only when the extra is missing; an empty
            // currentFilename leaves filename empty and the save is skipped.
            if( filename == null || filename.length() == 0 )
                if( currentFilename != null && currentFilename.length() > 0 )
                    filename = currentFilename;

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // Without ONLY_IF_CHANGED the save runs even when nothing changed.
            if( !onlyIfChanged || isDirty() )
                saveCache(filename);
        }
        else if( action.equals(ACTION_LOAD_CACHE) ) {
            // Load the named cache (or the current one).
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename falls back to the active cache; if that is empty too, loadCache
            // ignores it.
            if( filename == null || filename.length() == 0 )
                if( currentFilename != null && currentFilename.length() > 0 )
                    filename = currentFilename;

            loadCache(filename);
        }
        else if( action.equals(ACTION_SET_ITEM) ) {
        }
        else if( action.equals(ACTION_DOWNLOAD) ) {
            // Start downloading a file from a URI to local cache storage.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(fromUri, overwrite, autoplay, playIntent);

        }
        else if( action.equals(ACTION_DELETE) ) {
            // Delete a cached file from storage.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /** Returns a binder that gives bound clients access to this service. */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Called when all clients have unbound from the service.
     * Returns true so that {@link #onRebind(Intent)} is called when a client binds again.
     */
    @Override
    public boolean onUnbind (Intent intent) {
        return true;
    }

    /**
     * Called when the task of the app is removed.
     *
     * @param intent intent that started the removed task
     */
    @Override
    public void onTaskRemoved (Intent intent) {
        super.onTaskRemoved(intent);
    }

    /** Creates the notification channel and registers the receivers for the helper services' broadcasts. */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the receivers are registered below, which use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and above.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            final String channelDownloadsId = "audio_cache", channelDownloadsName = getString(R.string.audio_manager_notification_channel);

            // Low importance shows the notification without sound.
            NotificationChannel channelDownloads = new NotificationChannel(channelDownloadsId, channelDownloadsName, NotificationManager.IMPORTANCE_LOW);

            // Hidden on the lock screen.
            channelDownloads.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channelDownloads.setShowBadge(false);
            channelDownloads.enableLights(false);
            channelDownloads.enableVibration(false);
            // Creating a channel that already exists does not add a second one.
            notificationManager.createNotificationChannel(channelDownloads);
        }

        // Replace a missing cache map or the shared empty one with a new map.
        if( cacheMap == null || cacheMap == AudioCacheMap.emptyCache )
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        // Status changes of the map now stamp lastActivityTime, which drives isDirty.
        cacheMap.statusCallback = statusCallback;

        // Register receiver for file downloads
        if( downloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.gardara.zaghrouta.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gardara.zaghrouta.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gardara.zaghrouta.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gardara.zaghrouta.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gardara.zaghrouta.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver != null )
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Register receiver for saver
        if( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.gardara.zaghrouta.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gardara.zaghrouta.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gardara.zaghrouta.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if( saverReceiver != null ) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Empty means no save is running; onDestroy resets it the same way.
                savingFilename = "";
            }
        }

        // Register receiver for loader
        if( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.gardara.zaghrouta.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gardara.zaghrouta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.gardara.zaghrouta.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gardara.zaghrouta.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Empty means no load is running; onDestroy resets it the same way.
                loadingFilename = "";
            }
        }

        if( updaterReceiver == null ) {
            IntentFilter updaterFilter = new IntentFilter("com.gardara.zaghrouta.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.gardara.zaghrouta.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.gardara.zaghrouta.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if( updaterReceiver != null )
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Unregisters all broadcast receivers, saves the cache if it has changed
     * and detaches the callbacks from the cache map.
     */
    @Override
    public void onDestroy() {
        // Unregister all broadcast receivers
        if( downloaderReceiver != null ) {
            // The receivers are unregistered before the final save, so this instance never gets
            // the saver's result for that save.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here lets the final saveIfChanged below start even if a save
            // of the same filename was still running, because startSaver skips only a filename
            // equal to savingFilename.
            savingFilename = "";
        }
        if( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Registered maps live in the static cacheMaps and outlive the service, so the callbacks
        // are detached to stop them calling into this destroyed instance.
        if(cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // =========================================================================
    //  Cache Switching — swap between cache files
    // =========================================================================

    /**
     * Switches the active {@code cacheMap} to a named cache from the global map.
     *
     * <p>If the named cache is registered in the global map it is swapped in.
     * If not, a fresh empty map is created, registered, and a background load is requested.</p>
     *
     * <p>When {@code copyItems} is true, the old map is merged into the registered one.</p>
     * @param currentFilename name of the new cache to load
     * @param copyItems  if true, merge the old map into the registered one
     */
    /* package */ void switchCache(String currentFilename, boolean copyItems) {
        // The parameter hides the field of the same name until this.currentFilename is set below.
        AudioCacheMap loadedMap = findCache(currentFilename);

        // For an unregistered name copyItems has no effect: a new empty map replaces the old one
        // and a load is requested.
        if(loadedMap == null) {
            this.cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
            cacheMap.statusCallback = statusCallback;
            registerCache(currentFilename, cacheMap);
            loadCache(currentFilename);
        }
        else {
            loadedMap.deleteListener = deleteListener;
            loadedMap.statusCallback = statusCallback;
            // Items of the old map are merged into the registered one, which then becomes active.
            if(copyItems && this.cacheMap != null && loadedMap != this.cacheMap)
                loadedMap.mergeFrom(this.cacheMap);
            this.cacheMap = loadedMap;
        }

        // Set last, so findCache and the merge above used the name passed in.
        this.currentFilename = currentFilename;
    }

    /**
     * Filename of the active cache.
     */
    String currentFilename = "";

    // =========================================================================
    //  AudioCacheApi — public API for clients, working on the active cache map
    // =========================================================================

    /** {@inheritDoc} */
    @Override
    public boolean hasItem(String uri) {
        // After onDestroy cacheMap is null, and the API methods return defaults instead of using
        // it.
        return cacheMap != null ? cacheMap.hasItem(uri) : false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isItemCached(String uri) {
        return cacheMap != null ? cacheMap.isItemCached(uri) : false;
    }

    /** {@inheritDoc} */
    @Override
    public CacheItem getItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    /** {@inheritDoc} */
    @Override
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already downloading returns true with no new notification or count.
        if( isPending(uri) ) {
            // Already downloading
            return true;
        }

        // Show foreground notification (starts service as foreground)
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The service is in the foreground before the checks below run.
        showForegroundNotification(notification);

        if( cacheMap == null || uri == null || uri.length() <= 0 ) {
            endDownload();
            return false;
        }

        // Unless overwriting, an existing cached file is reported as already in cache
        if( !overwrite && cacheMap.isItemCached(uri) ) {
            String toPath = cacheMap.getItemPath(uri);
            // A cached entry whose file is gone falls through and is downloaded again.
            if( new File(toPath).exists() ) {
                cacheMap.setItemStatus(uri, CacheItem.ItemStatus.READY);
                broadcastAlreadyCached(uri, toPath);
                endDownload();
                return true;
            }
        }
        
        if( ! StorageUtil.isAvailable() ) {
            endDownload();
            return false;
        }

        // QUEUED is set before the path is made, so listeners see the item before the download
        // starts.
        cacheMap.setItemStatus(uri, CacheItem.ItemStatus.QUEUED);

        // The mkdirs result is not checked; an existing directory is fine.
        new File(cacheMap.getCachePath()).mkdirs();

        String toPath = cacheMap.createItemPath(uri);
        cacheMap.setItemPath(uri, toPath);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(uri));
        intent.putExtra("com.gardara.zaghrouta.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tag the download with the active cache's filename.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra("com.gardara.zaghrouta.extra.TIMESTAMP", System.currentTimeMillis());
        if( autoplayIntent != null )
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> list = new ArrayList<String>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.gardara.zaghrouta.extra.UNACCEPTABLE_MIME_TYPES", list);

        // The URI is added after the start; the DOWNLOADING broadcast adds it again, and the set
        // keeps only one.
        startService(intent);
        addPendingUri(uri);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean requestDownload(String uri) {
        boolean overwrite = false;
        boolean autoplay = false;
        android.app.PendingIntent autoplayIntent = null;
        return download(uri, overwrite, autoplay, autoplayIntent);
    }

    /** {@inheritDoc} */
    @Override
    public String getItemPath(String uri) {
        return cacheMap != null ? cacheMap.getItemPath(uri) : "";
    }

    /** {@inheritDoc} */
    @Override
    public String getItemFileName(String uri) {
        return cacheMap != null ? cacheMap.getItemFileName(uri) : "";
    }

    /** {@inheritDoc} */
    @Override
    public boolean deleteItem(final String uri) {
        // False is returned only when a precondition fails; items not cached are left untouched.
        if( cacheMap == null || uri == null || uri.length() <= 0 || ! StorageUtil.isAvailable() || ! cacheMap.isItemCached(uri) )
            return false;

        final String path = cacheMap.getItemPath(uri);

        if( path != null && path.length() > 0 ) {
            final File file = new File(path);
            if( file.exists() ) {
                // Perform file deletion in background to avoid blocking main thread
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override public void onDeleted(boolean success) {
                        if( success ) {
                            // After onDestroy cacheMap is null; the deletion is still reported.
                            if( cacheMap != null ) {
                                cacheMap.setItemFlag(uri, false);
                                cacheMap.setItemStatus(uri, CacheItem.ItemStatus.READY);
                            }
                            broadcastDeleted(uri, path);
                        }
                        else
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            }
            else {
                // A file that is already gone just resets the item, with no DELETED broadcast.
                cacheMap.setItemFlag(uri, false);
                cacheMap.setItemStatus(uri, CacheItem.ItemStatus.READY);
            }
        }
        // True means deletion was started; its result arrives later as a DELETED or ERROR
        // broadcast.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void setItemStatus(String uri, CacheItem.ItemStatus status) {
        if( cacheMap != null )
            cacheMap.setItemStatus(uri, status);
    }

    /** {@inheritDoc} */
    @Override
    public void setItemFlag(String uri, boolean value) {
        if( cacheMap != null )
            cacheMap.setItemFlag(uri, value);
    }

    /** {@inheritDoc} */
    @Override
    public void updateItem(String uri, int flags, CacheItem.ItemStatus status) {
        if( cacheMap != null )
            cacheMap.updateItem(uri, flags, status);
    }

    /** {@inheritDoc} */
    @Override
    public void setProgress(String uri, int bytes) {
        if( cacheMap != null )
            cacheMap.setProgress(uri, bytes);
    }

    /** {@inheritDoc} */
    @Override
    public String getCachePath() {
        return cacheMap != null ? cacheMap.getCachePath() : "";
    }

    // =========================================================================
    //  Constants — ACTION_* for service commands, BROADCAST_* for outbound notifications
    // =========================================================================

    /** Intent action to start this service. */
    public static final String ACTION_START = "com.gardara.zaghrouta.AudioCache.action.START";

    /** Intent action to save the cache map to disk. */
    private static final String ACTION_SAVE_CACHE = "com.gardara.zaghrouta.AudioCache.action.SAVE_CACHE";

    /** Intent action to load a saved cache map from disk. */
    private static final String ACTION_LOAD_CACHE = "com.gardara.zaghrouta.AudioCache.action.LOAD_CACHE";

    /** Intent action SET_ITEM; onStartCommand does nothing for it. */
    private static final String ACTION_SET_ITEM = "com.gardara.zaghrouta.AudioCache.action.SET_ITEM";

    /** Intent action to download a file to the cache. */
    public static final String ACTION_DOWNLOAD = "com.gardara.zaghrouta.AudioCache.action.DOWNLOAD";

    /** Intent action to delete a cached file. */
    private static final String ACTION_DELETE = "com.gardara.zaghrouta.AudioCache.action.DELETE";

    /** Broadcast action for errors. */
    public static final String BROADCAST_ERROR = "com.gardara.zaghrouta.AudioCache.broadcast.ERROR";

    /** Broadcast action when a file download has started. */
    public static final String BROADCAST_DOWNLOADING = "com.gardara.zaghrouta.AudioCache.broadcast.DOWNLOADING";

    /** Broadcast action when a file download completes and is cached. */
    public static final String BROADCAST_DOWNLOADED = "com.gardara.zaghrouta.AudioCache.broadcast.DOWNLOADED";

    /** Broadcast action when a file is already cached and does not need downloading. */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.gardara.zaghrouta.AudioCache.broadcast.ALREADY_IN_CACHE";

    /** Broadcast action when a cached file is successfully deleted. */
    public static final String BROADCAST_DELETED = "com.gardara.zaghrouta.AudioCache.broadcast.DELETED";

    /** Broadcast action when a save or load operation is cancelled. */
    public static final String BROADCAST_CANCELLED = "com.gardara.zaghrouta.AudioCache.broadcast.CANCELLED";

    /** Broadcast action when a cache map has been saved to disk. */
    public static final String BROADCAST_SAVED = "com.gardara.zaghrouta.AudioCache.broadcast.SAVED";

    /** Broadcast action when a cache map has been loaded from disk. */
    public static final String BROADCAST_LOADED = "com.gardara.zaghrouta.AudioCache.broadcast.LOADED";

    /** Broadcast action when a cache item's status changes. */
    public static final String BROADCAST_STATUS_CHANGE = "com.gardara.zaghrouta.AudioCache.broadcast.STATUS_CHANGE";

    /** Extra key: source URI for download operations. */
    public static final String EXTRA_FROM_URI = "com.gardara.zaghrouta.extra.FROM_URI";

    /** Extra key: destination path for download / cached file location. */
    public static final String EXTRA_TO_PATH = "com.gardara.zaghrouta.extra.TO_PATH";

    /** Extra key: cache filename for save/load operations. */
    private static final String EXTRA_FILENAME = "com.gardara.zaghrouta.extra.FILENAME";

    /** Extra key: item URI or error text in status change and error broadcasts. */
    public static final String EXTRA_FILE = "com.gardara.zaghrouta.extra.FILE";

    /** Extra key: flag to only save if the cache map has changed since last save. */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.gardara.zaghrouta.extra.ONLY_IF_CHANGED";

    /** Extra key: error message from a failed operation. */
    public static final String EXTRA_MESSAGE = "com.gardara.zaghrouta.extra.ERROR_MESSAGE";

    /** Extra key: allow overwriting an existing cached file. */
    public static final String EXTRA_OVERWRITE = "com.gardara.zaghrouta.extra.OVERWRITE";

    /** Extra key: name of the {@link CacheItem.ItemStatus} in status change broadcasts. */
    public static final String EXTRA_STATUS = "com.gardara.zaghrouta.extra.STATUS";

    /** Extra key: auto-play the downloaded file immediately. */
    public static final String EXTRA_AUTOPLAY = "com.gardara.zaghrouta.extra.AUTOPLAY";

    /** Extra key: PendingIntent to trigger auto-play after a successful download. */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.gardara.zaghrouta.extra.AUTOPLAY_INTENT";

    /** Extra key: cache filename tag for filtering download broadcasts to a matching cache. */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.gardara.zaghrouta.extra.AUDIO_CACHE_FILENAME";

    // =========================================================================
    //  Broadcast Helpers — sends LocalBroadcast after cache state changes
    // =========================================================================

    /** Sends a DOWNLOADED broadcast to notify the UI. */
    /* package */ void broadcastDownloaded(String uri, String path) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_DOWNLOADED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_FROM_URI, uri);
        outIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /* package */ void broadcastDeleted(String uri, String path) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_DELETED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_FROM_URI, uri);
        outIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    private void broadcastAlreadyCached(String uri, String path) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_FROM_URI, uri);
        outIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Sends a LOADED broadcast after a named cache has been successfully loaded.
     */
    /* package */ void broadcastLoaded(String filename) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_LOADED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Sends a CANCELLED broadcast for a cancelled save or load.
     * @param filename cache filename of the cancelled operation
     */
    /* package */ void broadcastCancelled(String filename) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_CANCELLED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /** Generic error broadcast with no file context. */
    /* package */ void broadcastError() {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /** Error broadcast with a URI context and human-readable message. */
    /* package */ void broadcastErrorMessage(String uri, String message) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_MESSAGE, message);
        outIntent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /** LocalBroadcastManager used for broadcasts within this app. */
    LocalBroadcastManager localBroadcastManager;

    // =========================================================================
    //  Status Change Listener — broadcasts status updates to UI
    // =========================================================================

    /**
     * Internal callback wired into {@link #cacheMap}'s {@code statusCallback}.
     * Marks the cache as changed, sends a STATUS_CHANGE broadcast and forwards to {@link #externalListener}.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.ItemStatus status) {
            // Every status change marks the cache dirty, so the next saveIfChanged writes it.
            lastActivityTime = System.currentTimeMillis();
            Intent outIntent = new Intent();
            outIntent.setAction(BROADCAST_STATUS_CHANGE);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum name, so receivers can turn it back with valueOf.
            outIntent.putExtra(EXTRA_STATUS, status.name());
            outIntent.putExtra(EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(outIntent);
            if (externalListener != null)
                externalListener.onStatusChanged(uri, status);
        }
    };

    // =========================================================================
    //  Delete Listener — broadcasts delete results to UI
    // =========================================================================

    /**
     * Internal callback wired into {@link #cacheMap}'s {@code deleteListener}.
     * On success: broadcasts DELETED. On failure: broadcasts ERROR with the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String path, boolean success) {
            if( success )
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /** The active cache map; declared after {@link #deleteListener}, which it is created with. */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
}
