/*
 * Robolectric tests of Audioplayer_1588896510_42a1b2f225_PlaylistManager that save, load, expand
 * and cancel playlists through its intents. Each test builds the intent service with manager(),
 * then check() handles the intent, idles the main looper and compares the status stored by
 * readStatus and the exact, ordered list of broadcasts against expectations. Any broadcast
 * carrying EXTRA_STATUS must carry the same status name. tearDown clears the current playlist and
 * AudioService.playlist, both static, so that no test sees another test's playlist.
 */
package com.gardara.zaghrouta;

import static com.gardara.zaghrouta.Audioplayer_1588896510_42a1b2f225_PlaylistManager.*;
import static com.gardara.zaghrouta.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	// The prefix of the extras, the private ones included.
	private static final String EXTRA = "com.example.zaghrouta.PlaylistManager.extra.";

	private Application app;

	/**
	 * Broadcasts in arrival order; check() clears the list before each run.
	 */
	private final List<Intent> received = new ArrayList<>();

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// These are the five broadcasts the manager is expected to send.
		for (String action : new String[] {BROADCAST_ERROR, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED})
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		setCurrentPlaylist(null);
		// AudioService.playlist is static, so it is reset by hand.
		AudioService.playlist = null;
	}

	@Test
	public void savedPlaylistLoadsFreshWithTheSameTracks()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Wedding songs");
		expander.artist = "Gardara";
		expander.genre = "Folk";
		// The playlist gets two files, two titles, one description and two track types.
		Playlist saved = expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"first"}, new String[] {"audio", "audio"}).build();
		setCurrentPlaylist(saved);
		// Saving the current playlist under "songs" must end in SAVED with only the SAVED
		// broadcast.
		check(manager(new Intent(ACTION_SAVE, null, app, Audioplayer_1588896510_42a1b2f225_PlaylistManager.class).putExtra(EXTRA_FILENAME, "songs")), SAVED, BROADCAST_PLAYLIST_SAVED);

		// The current playlist is cleared so that the load has to set it.
		setCurrentPlaylist(null);
		check(manager(createLoadIntent(app, "songs")), FRESH, BROADCAST_PLAYLIST_LOADED);
		// The first broadcast is the LOADED one, and it carries the playlist id under a private
		// extra.
		assertEquals("p1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = getCurrentPlaylist();
		assertEquals(contents(saved), contents(loaded));
		// The loaded playlist is the very object handed to AudioService.
		assertSame(loaded, AudioService.playlist);
	}

	@Test
	public void loadReportsStaleBrokenMissingAndUnnamedFiles() throws IOException
	{
		// A playlist file saved at time 0, in 1970.
		write("old", "format=zaghrouta playlist 1\ntimestamp=0\ntracks=0\n");
		// A timestamp of 0 against a maximum age of 60000 ms makes the file far too old, so the
		// result is STALE and the playlist is not loaded.
		check(manager(createLoadIntent(app, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)), STALE, BROADCAST_PLAYLIST_NOT_LOADED);
		// The file claims one track but lists none, which gives ERROR_LOADING.
		write("broken", "format=zaghrouta playlist 1\ntimestamp=0\ntracks=1\n");
		check(manager(createLoadIntent(app, "broken")), ERROR_LOADING, BROADCAST_PLAYLIST_NOT_LOADED);
		check(manager(createLoadIntent(app, "missing")), NOT_FOUND, BROADCAST_PLAYLIST_NOT_LOADED);
		// An empty name gives BROADCAST_ERROR rather than NOT_LOADED.
		check(manager(createLoadIntent(app, "")), ERROR_LOADING, BROADCAST_ERROR);
	}

	@Test
	public void expandAddsResourceTracksAndSaves()
	{
		// Expanding with no current playlist fails.
		check(manager(expandIntent()), ERROR_EXPANDING, BROADCAST_ERROR);

		setCurrentPlaylist(new Playlist.PlaylistExpander("p2", "Henna night").build());
		check(manager(expandIntent()), EXPANDED, BROADCAST_PLAYLIST_EXPANDED);
		Playlist expanded = getCurrentPlaylist();
		assertEquals("p2", expanded.id);
		// The files come from the array passed as FILES_RES_ID, and the id of the playlist is
		// kept.
		assertEquals(Arrays.asList(app.getResources().getStringArray(android.R.array.phoneTypes)), expanded.files);
		assertSame(expanded, AudioService.playlist);

		// With SAVE_AFTER_EXPANDING, EXPANDED and then SAVED are broadcast in that order, and the
		// status that remains is SAVED.
		check(manager(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA_FILENAME, "henna")), SAVED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);
		assertTrue(new File(app.getFilesDir(), "henna").isFile());
	}

	@Test
	public void cancelBeforeLoadOrExpandGivesCancelled() throws IOException
	{
		write("songs", "format=zaghrouta playlist 1\ntimestamp=0\ntracks=0\n");
		IntentServiceController<Audioplayer_1588896510_42a1b2f225_PlaylistManager> manager = manager(createLoadIntent(app, "songs"));
		// The cancel is given to the service after creation but before the load is handled, so the
		// load ends as CANCELLED_LOADING.
		manager.get().onStartCommand(new Intent(ACTION_CANCEL, null, app, Audioplayer_1588896510_42a1b2f225_PlaylistManager.class), 0, 1);
		check(manager, CANCELLED_LOADING, BROADCAST_ERROR);
		// A cancelled load leaves AudioService without a playlist.
		assertNull(AudioService.playlist);

		setCurrentPlaylist(new Playlist.PlaylistExpander("p3", "Procession").build());
		manager = manager(expandIntent());
		manager.get().onStartCommand(new Intent(ACTION_CANCEL, null, app, Audioplayer_1588896510_42a1b2f225_PlaylistManager.class), 0, 1);
		check(manager, CANCELLED_EXPANDING, BROADCAST_ERROR);
	}

	private void write(String fileName, String text) throws IOException
	{
		// Private app files are used, the same files the manager loads by name.
		try (OutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private IntentServiceController<Audioplayer_1588896510_42a1b2f225_PlaylistManager> manager(Intent intent)
	{
		// The service is only created here; check() handles its intent.
		return Robolectric.buildIntentService(Audioplayer_1588896510_42a1b2f225_PlaylistManager.class, intent).create();
	}

	// Handles the manager's intent, then checks the stored status and the broadcasts, with their status.
	private void check(IntentServiceController<Audioplayer_1588896510_42a1b2f225_PlaylistManager> manager, PlaylistStatus status, String... actions)
	{
		received.clear();
		// The intent is handled synchronously, and the idle then delivers the broadcasts the
		// manager posted.
		manager.handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(status, readStatus(app));
		List<String> receivedActions = new ArrayList<>();
		for (Intent intent : received)
		{
			receivedActions.add(intent.getAction());
			// Broadcasts without a status extra are compared by action only.
			if (intent.hasExtra(EXTRA_STATUS))
			{
				assertEquals(status.name(), intent.getStringExtra(EXTRA_STATUS));
			}
		}
		// The actions must match exactly, in order, with none extra and none missing.
		assertEquals(Arrays.asList(actions), receivedActions);
	}

	private Intent expandIntent()
	{
		// Framework string arrays serve as ready-made files, titles, descriptions and track types.
		return new Intent(ACTION_EXPAND, null, app, Audioplayer_1588896510_42a1b2f225_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
				.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
	}

	private static List<Object> contents(Playlist playlist)
	{
		// The fields in a fixed order, so that two playlists compare equal field by field.
		return Arrays.asList(playlist.id, playlist.title, playlist.artist, playlist.album, playlist.artwork, playlist.genre, playlist.files, playlist.titles, playlist.descriptions, playlist.trackTypes);
	}
}
