/*
 * Keeps the last playlist handed in, whether loaded or expanded. Both calls overwrite the same
 * field, and volatile lets another thread read the newest one.
 */
package com.gardara.zaghrouta;

/**
 * Only the two calls that the playlist manager makes into the audio player's service, which is
 * not part of this code. They keep the playlist handed in where the player would read it; there
 * is no playback here.
 */
public class AudioService
{
	// The playlist last handed in by the playlist manager.
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}
}
