/*
 * Runs on the IntentService worker thread and loads the map file named in the request. The loaded
 * map becomes the registered cache under that name, and the outcome goes out as a local broadcast
 * carrying all of the request's extras, so a receiver can match it to its request.
 */
package com.gardara.zaghrouta;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file named by the FILENAME extra into a new {@link AudioCacheMap},
 * registers it under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR, with the
 * extras of the request (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends CacheIntentService {

    /** Creates the service. */
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    /** Loads the map named by {@code intent}. */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.gardara.zaghrouta.extra.FILENAME");
        String action = "com.gardara.zaghrouta.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        }
        catch( FileNotFoundException e ) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file gets its own action; on either failure nothing is registered.
            action = "com.gardara.zaghrouta.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch( IOException e ) {
            action = "com.gardara.zaghrouta.AudioCacheLoader.broadcast.ERROR";
        }
        broadcast(new Intent(action).putExtras(intent));
    }
}
