/*
 * Runs on the worker thread: finds the map registered under the request's file name and writes it
 * to that file. The result goes out as SAVED, ERROR or CANCELLED in a local broadcast carrying the
 * request's extras. It never loads a map, so a file name with no registered map ends as ERROR.
 */
package com.gardara.zaghrouta;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME extra ({@link AudioCacheService#findCache})
 * to that private file, and broadcasts SAVED, ERROR or CANCELLED with the extras of the request.
 */
public class AudioCacheSaver extends CacheIntentService {

    /** Creates the service; it is started in the foreground. */
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    /** Saves the map named by {@code intent}. */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.gardara.zaghrouta.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String action = "com.gardara.zaghrouta.AudioCacheSaver.broadcast.SAVED";
        // A service that is already stopped cancels before writing anything.
        if( stopped )
            action = "com.gardara.zaghrouta.AudioCacheSaver.broadcast.CANCELLED";
        else if( map == null )
            action = "com.gardara.zaghrouta.AudioCacheSaver.broadcast.ERROR";
        else {
            try {
                map.save(this, filename);
            }
            catch( IOException e ) {
                action = "com.gardara.zaghrouta.AudioCacheSaver.broadcast.ERROR";
            }
        }
        broadcast(new Intent(action).putExtras(intent));
    }
}
