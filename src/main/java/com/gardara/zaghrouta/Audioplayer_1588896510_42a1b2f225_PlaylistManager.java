/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: it loads a
 * playlist from a file, expands the current playlist with tracks read from resource arrays, or
 * saves it. Each outcome is reported as a local broadcast. Every status change goes through
 * setStatus, which keeps the status in a field and also writes it to shared preferences, so static
 * helpers such as isLoading can check it from other components. Load and expand put their result
 * in the static currentPlaylist, and expand and save read it from there, so they need an earlier
 * load or a setCurrentPlaylist call. Cancel is handled in onStartCommand on the main thread, which
 * sets flags that the worker checks between steps.
 */
package com.gardara.zaghrouta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audioplayer_1588896510_42a1b2f225_PlaylistManager extends IntentService
{
	public Audioplayer_1588896510_42a1b2f225_PlaylistManager()
	{
		super("Audioplayer_1588896510_42a1b2f225_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which loadPlaylist treats as accepting any age, so the one-day
	 * default in onHandleIntent never applies to intents built here.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588896510_42a1b2f225_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hit an IO error.
	 * Cancelled loads leave the status as the caller set it; FAILED loads set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Kept in the volatile field rather than a local so that onStartCommand and onDestroy, on
		// the main thread, can mark this load cancelled while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the file is read, so time spent loading does not add to
				// the age.
				long dateTimeNowMillis = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!cancelled && !playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED)
				{
					// Example: a timestamp 2 hours old gives 7,200,000 ms, which is within a
					// one-day limit of 86,400,000 ms, so the playlist is FRESH. A timestamp in the
					// future gives a negative age, which counts as STALE unless the limit is 0 or
					// less.
					long ageMillis = dateTimeNowMillis - playlistLoader.timestamp;
					if (maxAgeMillis <= 0  || (ageMillis >= 0  &&  ageMillis <= maxAgeMillis))
					{
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sets currentPlaylist
						// and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the value that saveStatus writes, using the same preferences name and key. Returns
	 * UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if the stored
	 * text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.zaghrouta.Audioplayer_1588896510_42a1b2f225.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Static field initializers below call this while the class loads, so it must return a
	 * constant.
	 */
	public static String getActionPrefix()
	{
		return "com.example.zaghrouta.Audioplayer_1588896510_42a1b2f225.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist  = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// Nothing is written when the playlist is null or the file name is null or empty. The
		// status is ERROR_SAVING and an error broadcast goes out.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// ACTION_SAVE has already set SAVING, but the expand-then-save path reaches here from
		// EXPANDED. onDestroy depends on SAVING to leave this loader alone.
		setStatus(PlaylistStatus.SAVING);
		// The same field that a load uses now holds the saver, so a later cancel or destroy sees
		// this object.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * The field feeds broadcastError and onDestroy in this instance, and the saved copy feeds
	 * readStatus everywhere else.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.example.zaghrouta.Audioplayer_1588896510_42a1b2f225.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit rather than apply, so the write has finished before the worker goes on to
				// its next step or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers must call setStatus first. Null file
	 * names and ids are left out of the intent rather than sent as null extras.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}


	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String STATUS = "STATUS";

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Static, so it outlives any single service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this manager, so no intent can be handled before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save reuses the playlistLoader field, so this check keeps a save in progress from
		// being marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.QUEUED || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.QUEUED || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is saved before the file name is checked, so readers see it briefly even
				// for a request that is rejected.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// One day is 86,400,000 ms. This is used only when the extra is absent.
				long defaultAgeMillis = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultAgeMillis);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation wins over a result: even a loaded playlist ends as
					// CANCELLED_LOADING with an error broadcast.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else
					{
						// This covers stale, not found, IO error and FAILED loads. Receivers tell
						// them apart by the status extra, which is ERROR_LOADING for the last two.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
	    		{
				setStatus(PlaylistStatus.EXPANDING);
    			// Expands whatever playlist is current. With none, the expand ends as
    			// ERROR_EXPANDING and the broadcast has no ids.
    			Playlist playlist = currentPlaylist;
    			String playlistId;
    			Playlist expandedPlaylist = null;
    			if (playlist != null)
    			{
    				playlistId = playlist.id;
	    			// Each id defaults to 0 when the extra is missing. getStringArray needs valid
	    			// array ids, so callers must supply all four.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    			// A missing extra or an empty name turns off saving. A null name passes this
	    			// test, and savePlaylist then rejects it with ERROR_SAVING.
	    			boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		if (cancelled)
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			return;
		    		}
		    		else
		    		{
		    			Resources resources = getResources();
		    			if (resources != null)
		    			{
		    				// The expanded playlist keeps the current playlist's id and title. The
		    				// metadata copied below carries over the rest.
		    				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    				if (playlistExpander != null)
		    				{
		    					String[] files = resources.getStringArray(filesResId);
		    					String[] titles = resources.getStringArray(titlesResId);
		    					String[] descriptions = resources.getStringArray(descriptionsResId);
		    					String[] trackTypes = resources.getStringArray(trackTypesResId);
		    					playlistExpander.artist = playlist.artist;
		    					playlistExpander.album = playlist.album;
		    					playlistExpander.artwork = playlist.artwork;
		    					playlistExpander.genre = playlist.genre;
		    					expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
		    		}
		    		// Checked after build, so a cancel that arrives during expansion discards the
		    		// built playlist.
		    		if (playlistExpander != null && playlistExpander.isCancelled())
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
		    		else if (expandedPlaylist != null)
		    		{
	    				setStatus(PlaylistStatus.EXPANDED);
	    				AudioService.onPlaylistExpanded(expandedPlaylist);
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The playlist is replaced and the expanded broadcast is sent before any
	    				// save, so receivers always get EXPANDED before SAVED or an error.
	    				currentPlaylist = expandedPlaylist;
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    				broadcaster.sendBroadcast(broadcastIntent);
	    				if (saveAfterExpanding)
	    				{
		    				savePlaylist(expandedPlaylist, fileName);
	    				}
		        		}
	    			else
	    			{
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
    			}
    			else
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		}
			else if (ACTION_SAVE.equals(action))
	    		{
    			setStatus(PlaylistStatus.SAVING);
    			// savePlaylist sets SAVING again. With no current playlist it ends as
    			// ERROR_SAVING.
    			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    		}
			else if (ACTION_CANCEL.equals(action))
			{
			}
	    	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// This runs on the main thread while onHandleIntent may be busy on the worker, so the
			// flags set here reach work already running. stopSelf then leads to onDestroy. The
			// intent is still passed to super.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_STATUS = "com.example.zaghrouta.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME = "com.example.zaghrouta.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.zaghrouta.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.example.zaghrouta.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.example.zaghrouta.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.zaghrouta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.zaghrouta.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.zaghrouta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.example.zaghrouta.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Nothing here resets this, so once set, every later intent in this instance sees it. A new
	 * service instance starts with false.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	private volatile Playlist.PlaylistLoader playlistLoader;
}
