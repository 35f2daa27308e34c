/*
 * Robolectric tests that drive AudioCacheService through start commands and through the API a
 * bound client gets, with every response served by a loopback HttpServer and every local broadcast
 * recorded in order. Robolectric does not run the worker services the cache service starts, such
 * as downloads, AudioCacheSaver and AudioCacheLoader. runStartedServices therefore takes them off
 * the application's started-service queue and runs each one, idling the main looper after each so
 * that their results and broadcasts arrive. Each test gets a fresh server, receiver and service
 * from setUp, and tearDown undoes all three. Tests usually check only the latest broadcast of an
 * action through last().
 */
package com.gardara.zaghrouta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Runs the jobs of the audio cache from {@link AudioCacheService}, with the audio on a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The save-cache action and the filename extra key, written as literal strings for commands
     * the tests build by hand.
     */
    private static final String SAVE_CACHE = "com.gardara.zaghrouta.AudioCache.action.SAVE_CACHE";
    private static final String FILENAME = "com.gardara.zaghrouta.extra.FILENAME";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in arrival order; tests clear it when only later
     * broadcasts should count.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
    };
    /** Audio body, larger than one PROGRESS step. */
    private final byte[] audio = new byte[100000];
    /**
     * The server binds port 0 so the system picks a free port, and url() reads that port back.
     */
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    /**
     * The live service instance, whose onStartCommand and switchCache the tests call directly.
     */
    private AudioCacheService service;
    /** The service's API as a bound client gets it. */
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Storage must read as mounted before the service is created in the same method.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // File deletions run at once; their callbacks still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // One non-zero byte lets assertArrayEquals tell the downloaded file apart from an all-zero
        // file of the same length.
        audio[5] = 42;
        // Paths ending in .html answer text/html, others audio/mpeg.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A fixed length of body.length is announced, so the client reads exactly the 100000
            // audio bytes or the short HTML body.
            exchange.sendResponseHeaders(200, body.length);
            try( OutputStream out = exchange.getResponseBody() ) { out.write(body); }
        });
        server.start();

        // The filter lists every broadcast the tests inspect.
        IntentFilter filter = new IntentFilter();
        for( String action : new String[] { AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED } )
            filter.addAction(action);
        // A filter rejects an intent carrying a category it lacks, so DEFAULT is added in case the
        // broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // The service is created and given its start command with start id 1; later commands from
        // start() use id 2.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
        service = controller.get();
        // The binder is cast to LocalBinder<AudioCacheApi>, which is why the unchecked warning is
        // suppressed.
        api = ((LocalBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test, so its receivers are removed.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Returns the URL of {@code path} on the test server. */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Hands {@code intent} to the service as a start command. */
    private void start(Intent intent) {
        // The command runs on the test thread, and the idle then delivers any broadcast or
        // callback it posted to the main looper.
        service.onStartCommand(intent, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does Android's part: runs each service started so far, and those they start, delivering broadcasts. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // getNextStartedService removes each intent it returns, so services started by a worker
        // join the queue and run on a later turn; the loop ends when the queue is empty.
        for( Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Each queued component is taken to be an IntentService; the class is found by its
            // name.
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // handleIntent runs onHandleIntent synchronously on the test thread, then the worker
            // is destroyed.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            // Idling after each worker lets its posted result reach the cache service before the
            // next worker runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Returns the last broadcast received with {@code action}, or null. */
    private Intent last(String action) {
        // Later matches overwrite earlier ones, so the newest broadcast with the action wins; with
        // no match the result is null.
        Intent found = null;
        for( Intent intent : received )
            if( action.equals(intent.getAction()) )
                found = intent;
        return found;
    }

    @Test
    public void downloadIsCachedAndSavedThenAlreadyInCacheThenDeleted() throws Exception {
        // d.cache becomes the active cache, so the save that follows the download is expected
        // under that name.
        service.switchCache("d.cache", false);
        String uri = url("/song.mp3");
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // This runs the download worker and then the saver it starts.
        runStartedServices();

        // The item's local path must hold exactly the served bytes.
        String path = api.getItemPath(uri);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertNotNull(last(AudioCacheService.BROADCAST_DOWNLOADING));
        assertEquals(path, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(api.isItemCached(uri));
        // The end of the last download saved the cache.
        assertEquals("d.cache", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(FILENAME));
        assertTrue(app.getFileStreamPath("d.cache").exists());

        // The same URI is already cached, so the ALREADY_IN_CACHE broadcast arrives within
        // start(), without running any worker.
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        assertEquals(uri, last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // No download starts; the request's end saves the item's READY status.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runStartedServices();
        // That request gave back its count: the next download's end saves the cache again.
        received.clear();
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url("/next.mp3")));
        runStartedServices();
        assertEquals("d.cache", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(FILENAME));

        // The deletion itself runs inline through the overridden executor, but its completion
        // callback still waits on the main looper.
        assertTrue(api.deleteItem(uri));
        // Until this idle, neither the DELETED broadcast nor the removal from the cache has been
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(path, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(api.isItemCached(uri));

        // Destroyed while a deletion runs, the service still reports it.
        String nextPath = api.getItemPath(url("/next.mp3"));
        assertTrue(api.deleteItem(url("/next.mp3")));
        // The service is destroyed before the deletion's callback is delivered, and the following
        // idle delivers it anyway.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(nextPath, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void htmlAnswerGivesErrorWithItsMessage() throws Exception {
        String uri = url("/page.html");
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        runStartedServices();

        // The error text travels in the EXTRA_FILE extra, and the item is left in ERROR status and
        // not cached.
        assertEquals("Unacceptable content type text/html", last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(CacheItem.ItemStatus.ERROR, api.getItem(uri).status);
        assertFalse(api.isItemCached(uri));
    }

    @Test
    public void cacheIsSavedOnlyIfChangedAndLoadedBack() throws Exception {
        // No file yet: the load that switchCache asks for gives ERROR.
        service.switchCache("s.cache", false);
        // The loader runs here and finds no s.cache file.
        runStartedServices();
        assertNotNull(last(AudioCacheService.BROADCAST_ERROR));

        String uri = url("/saved.mp3");
        // Setting a status is a change that the next save writes out.
        api.setItemStatus(uri, CacheItem.ItemStatus.CANCELLED);
        // The save command only queues an AudioCacheSaver; the test runs it by hand so that it can
        // change the cache between the write and the result.
        start(new Intent(SAVE_CACHE).putExtra(FILENAME, "s.cache"));
        // A change after the saver wrote the file, before its result arrives, is still to save.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        // The short pause keeps the next change later in time than the write.
        Thread.sleep(2);
        api.setItemStatus(url("/late.mp3"), CacheItem.ItemStatus.QUEUED);
        // Idling now delivers the saver's result and the SAVED broadcast, after the late change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("s.cache", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(FILENAME));
        assertTrue(app.getFileStreamPath("s.cache").exists());
        // The late change is still unsaved, so ONLY_IF_CHANGED starts another saver.
        start(new Intent(SAVE_CACHE).putExtra("com.gardara.zaghrouta.extra.ONLY_IF_CHANGED", true));
        runStartedServices();
        // AudioCacheMap.load reads the file directly, bypassing the service.
        assertTrue(AudioCacheMap.load(app, "s.cache").hasItem(url("/late.mp3")));

        // Nothing changed since the save: no saver is started.
        start(new Intent(SAVE_CACHE).putExtra("com.gardara.zaghrouta.extra.ONLY_IF_CHANGED", true));
        // Nothing was queued, so nothing changed since the last save.
        assertNull(shadowOf(app).getNextStartedService());

        // Unregistered, the cache is read back from its file.
        AudioCacheService.registerCache("s.cache", null);
        service.switchCache("s.cache", false);
        assertFalse(api.hasItem(uri));
        runStartedServices();
        assertEquals("s.cache", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(FILENAME));
        assertEquals(CacheItem.ItemStatus.CANCELLED, api.getItem(uri).status);

        // A load asked for by name, from another cache, switches to it.
        service.switchCache("t.cache", false);
        // The load is asked for while t.cache is active; clearing after the command keeps only the
        // loader's broadcasts.
        start(new Intent("com.gardara.zaghrouta.AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "s.cache"));
        received.clear();
        runStartedServices();
        assertEquals("s.cache", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(FILENAME));
        // The item is visible through the API, which shows that the active cache became s.cache.
        assertEquals(CacheItem.ItemStatus.CANCELLED, api.getItem(uri).status);
    }

    @Test
    public void mergeLoadFoldsTheFileIntoTheActiveCacheAndDeletesIt() throws Exception {
        // A cache holding item "m" is written to m.cache without going through the service.
        AudioCacheMap onFile = new AudioCacheMap(8, null);
        onFile.setItemStatus("m", CacheItem.ItemStatus.DOWNLOADED);
        onFile.save(app, "m.cache");
        // Item "a" lives only in the active cache, so after the merge both must be present.
        api.setItemStatus("a", CacheItem.ItemStatus.QUEUED);

        // The loader runs directly with MERGE_AND_DELETE set.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent().putExtra(FILENAME, "m.cache")
                .putExtra("com.gardara.zaghrouta.extra.MERGE_AND_DELETE", true)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("m.cache", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(FILENAME));
        assertTrue(api.hasItem("m") && api.hasItem("a"));
        assertFalse(app.getFileStreamPath("m.cache").exists());
        // After the merge, m.cache is gone both from disk and from the registered caches.
        assertNull(AudioCacheService.findCache("m.cache"));
    }

    @Test
    public void downloadOfAnotherCacheIsRecordedThereByTheUpdater() throws Exception {
        service.switchCache("a.cache", false);
        String uri = url("/other.mp3");
        // The download is queued while a.cache is active.
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // The download, tagged with a.cache, ends after the switch to b.cache.
        service.switchCache("b.cache", false);
        // The worker runs only after the switch to b.cache.
        runStartedServices();

        assertTrue(AudioCacheService.findCache("a.cache").isItemCached(uri));
        assertTrue(AudioCacheMap.load(app, "a.cache").isItemCached(uri));
        // The result lands in a.cache, in memory and on file, while the active b.cache never sees
        // the item; the DOWNLOADED broadcast is still sent.
        assertFalse(api.hasItem(uri));
        assertEquals(uri, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }
}
