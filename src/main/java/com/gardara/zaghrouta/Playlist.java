/*
 * Holds a playlist's metadata and its tracks in four parallel lists. PlaylistLoader turns a
 * Playlist into a properties file in private storage and back, and PlaylistExpander builds a new
 * one from track arrays. Both keep a volatile state that the main thread can set to CANCELLED,
 * which the loader's finish and the expander's moveTo leave in place. A loaded playlist is taken
 * out through the Playlist(PlaylistLoader, Context) constructor, which copies it.
 */
package com.gardara.zaghrouta;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The audio player's playlist: its metadata and its tracks. PlaylistLoader reads it from and
 * writes it to a file in the app's private storage; PlaylistExpander builds one from track arrays.
 */
public class Playlist
{
	String id;

	String title;

	String artist;

	String album;

	String artwork;

	String genre;

	// The tracks: entry i of each list belongs to track i.
	final List<String> files = new ArrayList<>();

	final List<String> titles = new ArrayList<>();

	final List<String> descriptions = new ArrayList<>();

	final List<String> trackTypes = new ArrayList<>();

	private Playlist()
	{
	}

	/**
	 * Copies the playlist that the loader has loaded. The context is not needed for that.
	 */
	Playlist(PlaylistLoader loader, Context context)
	{
		// The tracks are copied into this playlist's own lists, so later changes on either side do
		// not reach the other.
		Playlist loaded = loader.playlist;
		id = loaded.id;
		title = loaded.title;
		artist = loaded.artist;
		album = loaded.album;
		artwork = loaded.artwork;
		genre = loaded.genre;
		files.addAll(loaded.files);
		titles.addAll(loaded.titles);
		descriptions.addAll(loaded.descriptions);
		trackTypes.addAll(loaded.trackTypes);
	}

	private void addTrack(String file, String title, String description, String trackType)
	{
		// The four lists grow together, which keeps index i the same track in each; save() relies
		// on this when it reads them by index.
		files.add(file);
		titles.add(title);
		descriptions.add(description);
		trackTypes.add(trackType);
	}

	/**
	 * Loads a playlist from, or saves one to, a file in the app's private storage. The file holds
	 * properties: format, timestamp (the save time in milliseconds), id, title, artist, album,
	 * artwork, genre, tracks (their number) and track.i.file, .title, .description and .type for
	 * each track i. A null value is left out.
	 */
	static class PlaylistLoader
	{
		enum LoadState
		{
			QUEUED,
			RUNNING,
			LOADED,
			SAVED,
			FAILED,
			CANCELLED
		}

		/**
		 * Written as the format property and required on load; a file without this exact value is
		 * not read as a playlist.
		 */
		private static final String FORMAT = "zaghrouta playlist 1";

		// The manager's main thread also writes it, to cancel.
		volatile LoadState state = LoadState.QUEUED;

		// The save time of the file loaded, in milliseconds since the epoch.
		long timestamp;

		// The playlist to save, or the one loaded.
		private Playlist playlist;

		PlaylistLoader()
		{
		}

		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file is missing and IOException when it can't be
		 * read. When its content is not a playlist the state is FAILED.
		 */
		void load(Context context, String fileName) throws IOException
		{
			// A loader cancelled before it starts never opens the file and stays CANCELLED.
			if (isCancelled())
			{
				return;
			}
			state = LoadState.RUNNING;
			Properties properties = new Properties();
			try (Reader reader = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))
			{
				properties.load(reader);
			}
			catch (IOException e)
			{
				// The state becomes FAILED unless the loader was cancelled, and the exception
				// still reaches the caller, so a missing file surfaces as FileNotFoundException.
				finish(LoadState.FAILED);
				throw e;
			}
			Playlist loaded = read(properties);
			if (loaded == null)
			{
				// Content that is not a playlist fails quietly: there is no exception, only the
				// FAILED state, and the playlist field stays as it was.
				finish(LoadState.FAILED);
			}
			else
			{
				playlist = loaded;
				finish(LoadState.LOADED);
			}
		}

		/**
		 * Returns the playlist that the properties hold and sets the timestamp, or returns null
		 * when they are not a playlist.
		 */
		private Playlist read(Properties properties)
		{
			int count;
			try
			{
				if (!FORMAT.equals(properties.getProperty("format")))
				{
					return null;
				}
				// parseLong and parseInt throw NumberFormatException for a missing (null) value as
				// well as for bad text, so a file without timestamp or tracks is not a playlist.
				// timestamp is set even if the read fails later.
				timestamp = Long.parseLong(properties.getProperty("timestamp"));
				count = Integer.parseInt(properties.getProperty("tracks"));
			}
			catch (NumberFormatException e)
			{
				return null;
			}
			Playlist loaded = new Playlist();
			loaded.id = properties.getProperty("id");
			loaded.title = properties.getProperty("title");
			loaded.artist = properties.getProperty("artist");
			loaded.album = properties.getProperty("album");
			loaded.artwork = properties.getProperty("artwork");
			loaded.genre = properties.getProperty("genre");
			// A zero or negative count gives a playlist with no tracks. Example: tracks=2 needs
			// track.0.file and track.1.file, while their title, description and type may be absent
			// and load as null.
			for (int i = 0; i < count; i++)
			{
				String key = "track." + i + ".";
				String file = properties.getProperty(key + "file");
				// Every track has a file; a missing one means the content is not a playlist.
				if (file == null)
				{
					return null;
				}
				loaded.addTrack(file, properties.getProperty(key + "title"), properties.getProperty(key + "description"), properties.getProperty(key + "type"));
			}
			return loaded;
		}

		/**
		 * Writes the playlist with the current time as its timestamp. Throws IOException when the
		 * file can't be written.
		 */
		void save(Context context, String fileName) throws IOException
		{
			state = LoadState.RUNNING;
			// This save time, in milliseconds since the epoch, is kept in the field as well as
			// written.
			timestamp = System.currentTimeMillis();
			Properties properties = new Properties();
			put(properties, "format", FORMAT);
			put(properties, "timestamp", String.valueOf(timestamp));
			put(properties, "id", playlist.id);
			put(properties, "title", playlist.title);
			put(properties, "artist", playlist.artist);
			put(properties, "album", playlist.album);
			put(properties, "artwork", playlist.artwork);
			put(properties, "genre", playlist.genre);
			put(properties, "tracks", String.valueOf(playlist.files.size()));
			for (int i = 0; i < playlist.files.size(); i++)
			{
				String key = "track." + i + ".";
				put(properties, key + "file", playlist.files.get(i));
				put(properties, key + "title", playlist.titles.get(i));
				put(properties, key + "description", playlist.descriptions.get(i));
				put(properties, key + "type", playlist.trackTypes.get(i));
			}
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
			{
				properties.store(writer, null);
			}
			catch (IOException e)
			{
				finish(LoadState.FAILED);
				throw e;
			}
			finish(LoadState.SAVED);
		}

		private static void put(Properties properties, String key, String value)
		{
			// Leaving out null values lets getProperty return null for them on load, so nulls
			// survive a save and a load.
			if (value != null)
			{
				properties.setProperty(key, value);
			}
		}

		// Sets a finished state, unless the loader was cancelled meanwhile.
		private void finish(LoadState finished)
		{
			// A cancel made while the work runs is never replaced by the result state.
			if (state != LoadState.CANCELLED)
			{
				state = finished;
			}
		}
	}

	/**
	 * Builds a playlist with the given id, title and metadata from arrays of track values.
	 */
	static class PlaylistExpander
	{
		enum ExpandState
		{
			QUEUED,
			RUNNING,
			EXPANDED,
			CANCELLED
		}

		// The manager's main thread also changes it, through cancel.
		volatile ExpandState state = ExpandState.QUEUED;

		String artist;

		String album;

		String artwork;

		String genre;

		/**
		 * The expander fills one playlist in place. build() returns that same object each time, so
		 * tracks added after build() also appear in it.
		 */
		private final Playlist playlist = new Playlist();

		PlaylistExpander(String id, String title)
		{
			playlist.id = id;
			playlist.title = title;
		}

		/**
		 * Adds a track per file, with a null title, description or track type where its array is
		 * shorter. Stops when cancelled.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			moveTo(ExpandState.RUNNING);
			// Cancellation is checked before each track, so a cancel stops at the next track and
			// keeps the tracks already added.
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				playlist.addTrack(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i));
			}
			return this;
		}

		/**
		 * Returns the playlist with the metadata and the tracks added.
		 */
		Playlist build()
		{
			// The metadata fields are copied at build time, so they must be set before build() to
			// reach the playlist.
			playlist.artist = artist;
			playlist.album = album;
			playlist.artwork = artwork;
			playlist.genre = genre;
			moveTo(ExpandState.EXPANDED);
			return playlist;
		}

		synchronized void cancel()
		{
			// Synchronized with moveTo, so a cancel cannot be lost between moveTo's check and its
			// write.
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}

		// Changes the state, unless the expander was cancelled.
		private synchronized void moveTo(ExpandState next)
		{
			if (state != ExpandState.CANCELLED)
			{
				state = next;
			}
		}

		private static String item(String[] values, int i)
		{
			// Example: with three files and two titles, the third track's title is null; a null
			// array gives null for every track.
			return values != null && i < values.length ? values[i] : null;
		}
	}
}
