package com.ralronia.alkahefpaset2;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: who it is (id, name), where it came from, and its tracks.
 */
public class Playlist {
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String id;
    String name;
    String sourcePath;
    String title;
    String folder;
    int flags;
    final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the store has loaded. The context is the caller's; nothing is read from
     * it.
     */
    Playlist(PlaylistStore store, Context context) {
        this(store.playlist.id, store.playlist.name);
        sourcePath = store.playlist.sourcePath;
        title = store.playlist.title;
        folder = store.playlist.folder;
        flags = store.playlist.flags;
        tracks.addAll(store.playlist.tracks);
    }

    /**
     * Loads and saves a playlist file in the app's private files, with the time it was saved.
     * A load under way stops when its state is set to CANCELLED.
     */
    static class PlaylistStore {
        enum StoreState {
            IDLE,
            LOADING,
            /** A load ended and holds a playlist. */
            LOADED,
            SAVING,
            /** A save ended. */
            DONE,
            CANCELLED
        }

        volatile StoreState state = StoreState.IDLE;
        /** When the playlist that was loaded or saved last was saved, in milliseconds. */
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True once a cancel has stopped the store; it then holds no playlist.
         */
        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read
         */
        void load(Context context, String fileName) throws IOException {
            state = StoreState.LOADING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
                long savedAt = in.readLong();
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.sourcePath = in.readUTF();
                loaded.title = in.readUTF();
                loaded.folder = in.readUTF();
                loaded.flags = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    if (state == StoreState.CANCELLED) {
                        return;
                    }
                    loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                if (state == StoreState.LOADING) {
                    timestamp = savedAt;
                    playlist = loaded;
                    state = StoreState.LOADED;
                }
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = StoreState.SAVING;
            long now = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                out.writeLong(now);
                for (String text : new String[] {playlist.id, playlist.name, playlist.sourcePath,
                        playlist.title, playlist.folder}) {
                    out.writeUTF(text != null ? text : "");
                }
                out.writeInt(playlist.flags);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    for (String text : new String[] {track.file, track.title, track.description, track.type}) {
                        out.writeUTF(text != null ? text : "");
                    }
                }
            }
            timestamp = now;
            state = StoreState.DONE;
        }
    }

    /**
     * Builds a new playlist under the given id and name, with the fields set here and one track
     * for each entry of the files array.
     */
    static class PlaylistExpander {
        enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        volatile ExpanderState state = ExpanderState.PENDING;
        String sourcePath;
        String title;
        String folder;
        int flags;
        private final String id;
        private final String name;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are read in step; a shorter titles, descriptions or types array leaves
         * "" in the tracks beyond its end.
         */
        PlaylistExpander setSources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * The new playlist, or null when cancelled.
         */
        Playlist build() {
            if (state == ExpanderState.CANCELLED) {
                return null;
            }
            state = ExpanderState.RUNNING;
            Playlist result = new Playlist(id, name);
            result.sourcePath = sourcePath;
            result.title = title;
            result.folder = folder;
            result.flags = flags;
            for (int i = 0; i < files.length; i++) {
                if (state == ExpanderState.CANCELLED) {
                    return null;
                }
                result.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            state = ExpanderState.DONE;
            return result;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
