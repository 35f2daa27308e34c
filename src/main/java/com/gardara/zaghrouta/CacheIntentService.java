/*
 * Gives the cache's IntentServices, which handle one request at a time on a worker thread, three
 * shared pieces. They are results sent as in-process local broadcasts, a stopped flag the worker
 * polls to end a job as cancelled, and a notification for services started with
 * startForegroundService. Subclasses choose foreground mode in the constructor and call
 * broadcast() from onHandleIntent.
 */
package com.gardara.zaghrouta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that work for {@link AudioCacheService}: sends their results as local
 * broadcasts, notes when the service is stopped, and puts a foreground service in the foreground.
 */
abstract class CacheIntentService extends IntentService {

    /** Id of the foreground notification; apart from the service's download notification. */
    private static final int NOTIFICATION_ID = 1;

    /** True for a service started with startForegroundService. */
    private final boolean foreground;

    /** Set once the service is stopped; a job still running then ends as cancelled. */
    volatile boolean stopped;

    /**
     * @param name name of the worker thread
     * @param foreground true if the service is started with startForegroundService
     */
    CacheIntentService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    /**
     * Puts a foreground service in the foreground at each start, as a service started with
     * startForegroundService must, with a notification on the "audio_cache" channel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called on every start, not just the first, because every
        // startForegroundService call must be answered by it; reusing the same id updates a single
        // notification.
        if( foreground ) {
            // AudioCacheService, which starts this service, has created the channel.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** Marks the service stopped. */
    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that a worker still in onHandleIntent sees it at its next
        // check; the worker reads it from another thread, hence volatile.
        stopped = true;
        super.onDestroy();
    }

    /** Sends {@code out} as a local broadcast in the default category. */
    void broadcast(Intent out) {
        out.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
