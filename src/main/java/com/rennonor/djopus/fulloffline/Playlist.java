/*
 * Holds an ordered list of AudioItem entries and a current index. Moves, shuffles and index
 * changes take the static lock SYNC, which all playlists share; plain reads do not take it, which
 * is what beginSync is for. Builder and PlaylistExpander create playlists and apply the shuffle
 * mode as they do, while a playlist built by PlaylistLoader keeps its saved order and current
 * index. Builder's constructor and PlaylistLoader.load store the application context in a static
 * field that PlaylistExpander reads to open assets. One of them must therefore run before any
 * expansion.
 */
package com.rennonor.djopus.fulloffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, their order and the current track. A playlist is built from a
 * screen's *_track_* arrays (Builder), loaded from or saved to a file in the app's private files
 * (PlaylistLoader), or expanded from entries that are themselves playlists (PlaylistExpander).
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only when a track ends, so a manual next still advances. ALL_TRACKS wraps
     * in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { NONE, AUTOMATIC }

    /**
     * Tells a user's skip apart from a track ending. Only a track ending is held back by
     * ONE_TRACK.
     */
    public enum MoveReason { MANUAL, TRACK_ENDED }

    /**
     * One lock for every instance, so changes to different playlists also wait for each other.
     */
    private static final Object SYNC = new Object();
    private static final Random RANDOM = new Random();
    /**
     * Opens the asset playlists while expanding; the managers hand the expander no context.
     */
    private static Context appContext;

    /**
     * The same id for a playlist, its expansion and its saved copy: isSame compares it.
     */
    public String id;
    public String source;
    /**
     * The asset folder holding the playlist's packaged tracks.
     */
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.NONE;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader.save, so a loaded playlist starts as Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Builder, PlaylistLoader and PlaylistExpander each pass in a list of their own, and shuffle
     * reorders it in place.
     */
    private final List<AudioItem> items;
    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;

    Playlist(final String id, final String source, final String folder, final List<AudioItem> items) {
        this.id = id;
        this.source = source;
        this.folder = folder;
        this.items = items;
    }

    /**
     * Waits for any change of a playlist's order or current track in progress on another thread,
     * so what is read next is up to date.
     */
    public static void beginSync() {
        synchronized (SYNC) {
            // Entering the lock is the whole point: it orders this thread after the last change.
        }
    }

    /**
     * True when any of the types names a playlist to expand.
     */
    public static boolean isExpandable(final Context ctx, final int typesResId, final int filesResId) {
        String[] types = ctx.getResources().getStringArray(typesResId);
        String[] files = ctx.getResources().getStringArray(filesResId);
        // Stops at the shorter array, so a type with no file entry is ignored. The first PLAYLIST
        // type found decides the answer.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public final int size() {
        return items.size();
    }

    public final AudioItem getItem(final int index) {
        // Any index out of range, including -1, gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public final String getUri(final int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public final boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final void setCurrentIndex(final int index) {
        synchronized (SYNC) {
            // For example, with 3 items, setCurrentIndex(5) leaves -1, not the last track.
            currentIndex = isValidIndex(index) ? index : -1;
        }
    }

    public final boolean isCurrentIndex(final int index) {
        // The -1 check makes isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public final AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public final int indexOfItem(final AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // The first match wins, so a later item that also matches is never found.
            if (items.get(i).isSame(item)) return i;
        }
        return -1;
    }

    public final int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // An exact, case-sensitive comparison; the first matching item wins.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * Returns false, leaving the current track, at the last track with repeat OFF. A track that
     * ended under ONE_TRACK stays current.
     */
    public final boolean moveNext(final MoveReason reason) {
        synchronized (SYNC) {
            if (items.isEmpty()) return false;
            // With ONE_TRACK, an ended track is replayed by leaving currentIndex as it is and
            // returning true. With no current track this falls through and starts at index 0.
            if (reason == MoveReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
                return true;
            }
            // For example, with 3 items at index 2, repeat OFF returns false and keeps 2, while
            // ALL_TRACKS returns true with index 0. From -1 the first call goes to 0.
            if (currentIndex + 1 < items.size()) {
                currentIndex++;
            } else if (repeatMode == RepeatMode.ALL_TRACKS) {
                currentIndex = 0;
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * At the first track it wraps to the last under ALL_TRACKS, and otherwise stays.
     */
    public final boolean movePrevious() {
        synchronized (SYNC) {
            if (items.isEmpty()) return false;
            // From -1 this falls to the branches below. ALL_TRACKS picks the last track; otherwise
            // index 0 becomes current and false is returned.
            if (currentIndex > 0) {
                currentIndex--;
            } else if (repeatMode == RepeatMode.ALL_TRACKS) {
                currentIndex = items.size() - 1;
            } else {
                currentIndex = 0;
                return false;
            }
            return true;
        }
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public final void shuffle() {
        synchronized (SYNC) {
            AudioItem current = getCurrentItem();
            Collections.shuffle(items, RANDOM);
            // Finds the current item again after the reorder, so currentIndex follows it to its
            // new position.
            if (current != null) currentIndex = items.indexOf(current);
        }
    }

    public final boolean hasSameOrder(final Playlist other) {
        // True when both lists hold matching items in the same positions. A null list or one of a
        // different size never matches.
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); ++i) {
            if (!items.get(i).isSame(other.items.get(i))) return false;
        }
        return true;
    }

    public final boolean isSame(final Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very list object, as the screens compare the service's list with their own.
     */
    public final boolean matches(final Object other) {
        return other == this;
    }

    private void applyModes() {
        // Only shuffle mode changes the list when it is built. Repeat mode acts later, in moveNext
        // and movePrevious.
        if (shuffleMode == ShuffleMode.SHUFFLE) shuffle();
    }

    private static AudioItem newItem(final String file, final String title, final String description, final String type) {
        return new AudioItem(file, title, description, AudioItem.TrackType.fromString(type));
    }

    private static String entry(final String[] values, final int index) {
        // A missing or short array gives "" for that entry instead of throwing, so titles,
        // descriptions and types may be shorter than files.
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Builds a playlist from a screen's arrays; the path names the asset folder.
     */
    public static class Builder {
        public String path;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(final Context ctx) {
            // Stores the application context in Playlist's static field, where PlaylistExpander
            // later reads assets through it.
            appContext = ctx.getApplicationContext();
        }

        public Builder fromResources(final Context ctx, final int filesResId, final int titlesResId, final int descriptionsResId, final int typesResId) {
            Resources res = ctx.getResources();
            String[] files = res.getStringArray(filesResId), titles = res.getStringArray(titlesResId),
                    descriptions = res.getStringArray(descriptionsResId), types = res.getStringArray(typesResId);
            // The files array sets the number of items. Each item takes the entry at the same
            // index from the other arrays.
            for (int i = 0; i < files.length; ++i) {
                items.add(newItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
            }
            return this;
        }

        public Playlist build() {
            // path serves as id, source and folder alike. The builder's list is copied, so later
            // fromResources calls do not change a playlist already built.
            Playlist playlist = new Playlist(path, path, path, new ArrayList<AudioItem>(items));
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // currentIndex is still -1 here, so a shuffle has no current track to keep.
            playlist.applyModes();
            return playlist;
        }
    }

    /**
     * Loads or saves a playlist file in the app's private files, as JSON with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        /**
         * PENDING before any call, RUNNING during load or save, then DONE, FAILED or CANCELLED.
         * Nothing in this class sets CANCELLED; it arrives through the public loadState field.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState loadState = LoadState.PENDING;
        /**
         * Set by load from the file's savedTime, the wall-clock milliseconds that save wrote.
         */
        public long savedTimeMillis;
        /**
         * The playlist that save writes. load and createPlaylist do not use it.
         */
        private final Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public final boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        public final boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        public final boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public final boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read as a playlist.
         */
        public void load(final Context ctx, final String fileName) throws IOException {
            // Sets the static context first, so a later PlaylistExpander can open assets even when
            // only a load has run.
            appContext = ctx.getApplicationContext();
            // Opened before the state changes, so a missing file throws FileNotFoundException with
            // the state still PENDING.
            InputStream in = ctx.openFileInput(fileName);
            try {
                // A cancel set before loading leaves loaded null, so createPlaylist returns null.
                if (isCancelled()) return;
                loadState = LoadState.RUNNING;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops at end of file, or as soon as the state reads CANCELLED between blocks.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) return;
                loaded = new JSONObject(bytes.toString("UTF-8"));
                // A file without savedTime throws JSONException here, which marks the load FAILED.
                savedTimeMillis = loaded.getLong("savedTime");
                loadState = LoadState.DONE;
            } catch (JSONException e) {
                loadState = LoadState.FAILED;
                // FAILED is set before the throw, so callers see the state and a single exception
                // type.
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public Playlist createPlaylist(final Context ctx) {
            // Null when load never parsed the file, as after a cancel or a missing file.
            if (loaded == null) return null;
            try {
                JSONArray array = loaded.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject o = array.getJSONObject(i);
                    // uri and type are required, while title and description default to "". An
                    // unknown type name makes valueOf throw IllegalArgumentException, which passes
                    // out of this method.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    // JSONObject.put with a null value removes the key, so a null field that save
                    // wrote comes back null through this fallback rather than "".
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.genre = o.optString("genre", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                // The expand mode is not stored, so a loaded playlist has ExpandMode.NONE.
                Playlist result = new Playlist(loaded.getString("id"), loaded.optString("source"), loaded.optString("folder"), items);
                result.ownerClassName = loaded.optString("ownerClassName", null);
                result.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
                // A saved index that the restored list cannot hold becomes -1 through
                // setCurrentIndex.
                result.setCurrentIndex(loaded.optInt("currentIndex", -1));
                return result;
            } catch (JSONException e) {
                // A missing required field marks the loader FAILED and gives null instead of a
                // partial playlist.
                loadState = LoadState.FAILED;
                return null;
            }
        }

        public void save(final Context ctx, final String fileName) throws IOException {
            loadState = LoadState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // Read back by load into savedTimeMillis, so callers can tell how old the saved
                // copy is.
                o.put("savedTime", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("source", playlist.source);
                o.put("folder", playlist.folder);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                // The index refers to the list as it is now, which is also the order the items are
                // saved in, so a shuffled playlist reloads with the same current track.
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name())
                            .put("artist", item.artist).put("album", item.album)
                            .put("genre", item.genre).put("year", item.year));
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                loadState = LoadState.DONE;
            } catch (JSONException e) {
                loadState = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Replaces each entry whose type is "playlist" by the tracks of that M3U asset in the folder,
     * keeping the other entries as they are.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String source;
        public String folder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /**
         * Uses the loader's states: expand moves it from PENDING to RUNNING and then to DONE or
         * FAILED. cancel can set CANCELLED at any time from another thread.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(final String id, final String source) {
            this.id = id;
            this.source = source;
        }

        public final boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public final boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public final boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public final void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            // A cancelled expander does nothing, and toPlaylist then returns null.
            if (isCancelled()) return this;
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                // The cancel flag is checked before each entry, and inside readM3u between lines.
                for (int i = 0; i < files.length && !isCancelled(); ++i) {
                    if (AudioItem.TrackType.fromString(entry(types, i)) == AudioItem.TrackType.PLAYLIST) {
                        // The entry's description is given to every track of that M3U, and the
                        // entry's title is not used.
                        readM3u(files[i], entry(descriptions, i));
                    } else {
                        items.add(newItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
                    }
                }
                // DONE is not set after a cancel, so a cancel during the loop yields no playlist.
                if (!isCancelled()) state = PlaylistLoader.LoadState.DONE;
            } catch (IOException e) {
                e.printStackTrace();
                // A single unreadable M3U fails the whole expansion, and toPlaylist then returns
                // null.
                if (!isCancelled()) state = PlaylistLoader.LoadState.FAILED;
            }
            return this;
        }

        private void readM3u(final String file, final String description) throws IOException {
            // Paths are relative to folder inside the assets: folder "rock" and file "a.m3u" open
            // "rock/a.m3u". With no folder the file name is used as it is.
            InputStream in = appContext.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + file : file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma, so "#EXTINF:123,Song" gives
                        // "Song". With no comma, indexOf gives -1 and the whole line, tag
                        // included, is kept.
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Only http and https lines become REMOTE; every other path is taken as an
                        // asset.
                        boolean web = line.startsWith("http://") || line.startsWith("https://");
                        // Without an #EXTINF line the title is the last path segment, so
                        // "dir/track.mp3" gives "track.mp3".
                        if (title == null) title = line.substring(line.lastIndexOf('/') + 1);
                        items.add(new AudioItem(line, title, description, web ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
                        // Reset so that an #EXTINF title applies only to the next track line.
                        title = null;
                    }
                }
            } finally {
                // Closing the reader also closes the asset stream beneath it.
                reader.close();
            }
        }

        /**
         * Null unless the expansion finished.
         */
        public Playlist toPlaylist() {
            if (state != PlaylistLoader.LoadState.DONE) return null;
            // The items are copied, so shuffling the returned playlist does not reorder the
            // expander's list.
            Playlist playlist = new Playlist(id, source, folder, new ArrayList<AudioItem>(items));
            // Marks the result as expanded, unlike Builder's default of NONE.
            playlist.expandMode = ExpandMode.AUTOMATIC;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.applyModes();
            return playlist;
        }
    }
}
