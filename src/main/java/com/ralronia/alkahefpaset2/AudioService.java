package com.ralronia.alkahefpaset2;

/**
 * Stand-in: the audio player is not in this fragment. Only its two static hooks are here; each
 * keeps the playlist that playback takes.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
