/*
 * Runs on the worker thread when a download finishes: it sets the item's path, flags the file as
 * on disk, marks the item DOWNLOADED, then writes the map to its file. It works on the registered
 * map when there is one, so bound clients see the change. Otherwise it works on a map read from
 * the file, which is never registered. Either way, the result is a local broadcast with the
 * request's extras.
 */
package com.gardara.zaghrouta;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in the cache it was tagged with: action SET_DOWNLOADED marks
 * the item KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME, saves that cache and
 * broadcasts SAVED, ERROR or CANCELLED with the extras of the request.
 */
public class AudioCacheUpdater extends CacheIntentService {

    /** Creates the service; it is started in the foreground. */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    /** Marks the item of {@code intent} downloaded and saves its cache. */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here without a broadcast.
        if( ! "com.gardara.zaghrouta.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) )
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String uri = intent.getStringExtra("com.gardara.zaghrouta.extra.KEY");
        String action = "com.gardara.zaghrouta.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The registered cache, or else the one in its file.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if( map == null )
                map = AudioCacheMap.load(this, filename);
            map.setItemPath(uri, intent.getStringExtra("com.gardara.zaghrouta.extra.PATH"));
            map.setItemFlag(uri, true);
            map.setItemStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
            // When the service is stopped, the in-memory changes stay but the file is not written.
            if( stopped )
                action = "com.gardara.zaghrouta.AudioCacheUpdater.broadcast.CANCELLED";
            else
                map.save(this, filename);
        }
        catch( IOException e ) {
            action = "com.gardara.zaghrouta.AudioCacheUpdater.broadcast.ERROR";
        }
        broadcast(new Intent(action).putExtras(intent));
    }
}
