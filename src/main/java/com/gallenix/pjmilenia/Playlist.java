package com.gallenix.pjmilenia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, and the modes that decide which track comes
 * next. Its id is its key: the identity that survives expanding, saving and loading.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a press of next; TRACK_ENDED is the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /** The track type of a resource entry that is an M3U list of further tracks. */
    static final String TYPE_PLAYLIST = "playlist";

    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String coverImage;
    /** The assets folder that asset tracks are read from; null for the assets root. */
    public String folder;
    /** The name of the screen that built the list. */
    public String playlistId;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistLoader neither saves nor reads this, so a loaded list always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Only -1 or the index of a track; setCurrentIndex ignores anything else.
     */
    private int currentIndex = -1;
    /** The play order in shuffle mode: a permutation of the indexes, made by shuffle(). */
    private List<Integer> order;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A list is expandable when one of its entries is an M3U list, which the manager service
     * reads and replaces by its tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Arrays of different lengths are compared only as far as the shorter one, and an M3U
        // entry with an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists share no state across instances, so there is nothing to check here.
     */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public boolean hasItem(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return hasItem(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 means no current track; any other index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || hasItem(index)) {
            currentIndex = index;
        }
    }

    public boolean canPlay(int index) {
        AudioItem item = getItem(index);
        // A track with an empty URI can't be played.
        return item != null && item.uri.length() > 0;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact string match; when URIs repeat, the first index is returned, as in indexOf.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist by id, whatever its tracks; the id survives expanding, saving and
     * loading.
     */
    public boolean matches(Playlist other) {
        // A list with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same instance.
     */
    public boolean sameAs(Playlist other) {
        return other == this;
    }

    /**
     * The same id and the same tracks in the same order.
     */
    public boolean isSameList(Playlist other) {
        if (!matches(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new play order for shuffle mode. The current track stays current and comes first,
     * and the others follow in random order.
     */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out of the shuffle and put first afterwards; e.g. with 4
            // tracks and track 2 current, the order could be [2, 0, 3, 1]. With no current track,
            // all indexes are shuffled.
            if (i != currentIndex) {
                newOrder.add(i);
            }
        }
        Collections.shuffle(newOrder);
        if (hasItem(currentIndex)) {
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order that is missing, or that was made for a different number of tracks, is made
            // again.
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        // The sequential order is just 0 to size - 1, built again on each call.
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the next track of the play order and returns whether there is a current track.
     * A track that ends under ONE_TRACK is played again. At the end of the list, ALL_TRACKS
     * starts again from the first track; otherwise the current track stays and false is
     * returned. With no current track, the first one becomes current.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only the end of a track repeats it; a manual next still moves on under ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && hasItem(currentIndex)) {
            return true;
        }
        List<Integer> sequence = playOrder();
        // With no current track, indexOf gives -1, so position + 1 is 0 and the first track of the
        // play order becomes current.
        int position = sequence.indexOf(currentIndex);
        if (position + 1 < sequence.size()) {
            currentIndex = sequence.get(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence.get(0);
            return true;
        }
        // currentIndex is left unchanged.
        return false;
    }

    /**
     * Moves to the track before the current one in the play order. At the start of the list,
     * ALL_TRACKS goes to the last track; otherwise the first track stays current.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> sequence = playOrder();
        int position = sequence.indexOf(currentIndex);
        // With no current track, position is -1 and the last branch makes the first track current.
        if (position > 0) {
            currentIndex = sequence.get(position - 1);
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence.get(sequence.size() - 1);
        } else {
            currentIndex = sequence.get(0);
        }
    }

    /**
     * Builds a playlist from track arrays, reading each M3U entry into its tracks.
     */
    public static class PlaylistExpander {
        /**
         * The application context that the application hands over at start (the screen's
         * expanders hand it over too), kept for reading M3U assets when a manager service expands
         * a list with the (id, title) constructor.
         */
        private static Context appContext;

        public String key;
        public String title;
        public String description;
        public String category;
        public String author;
        public String coverImage;
        public String playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile, so a cancel made on another thread is seen by the loop in addTracks.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        static void setContext(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(Context context) {
            // This constructor sets only the shared context; key and title stay null until
            // assigned.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track an entry; an M3U entry adds the tracks it lists instead, each with the
         * entry's description. A list that can't be read fails the expansion, and build then
         * returns null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // A cancelled expander stays cancelled; setting RUNNING here would otherwise overwrite
            // that.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // Checked once per entry, so a cancel takes effect at the next entry, not in the
                // middle of an M3U read.
                if (state == PlaylistLoader.LoaderState.CANCELLED) {
                    return this;
                }
                // The files array sets the count; a missing title, description or type becomes
                // empty.
                String entryTitle = i < titles.length ? titles[i] : "";
                String entryDescription = i < descriptions.length ? descriptions[i] : "";
                String type = i < types.length ? types[i] : "";
                // An M3U entry's own title goes unused; its tracks take their titles from #EXTINF.
                if (TYPE_PLAYLIST.equals(type)) {
                    try {
                        readM3u(files[i], entryDescription);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Tracks added before the failure stay collected, but build returns null.
                        state = PlaylistLoader.LoaderState.FAILED;
                        return this;
                    }
                } else {
                    tracks.add(new AudioItem(entryTitle, entryDescription, files[i],
                            AudioItem.StreamType.fromName(type)));
                }
            }
            state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        /**
         * An entry with a scheme is a URL; any other entry is an asset. #EXTINF gives the
         * title of the entry after it.
         */
        private void readM3u(String location, String entryDescription) throws IOException {
            InputStream in;
            // A location containing "://" is opened as a URL; anything else is opened as an asset
            // path.
            if (location.contains("://")) {
                in = new URL(location).openStream();
            } else if (appContext != null) {
                in = appContext.getAssets().open(location);
            } else {
                // Without a context, an asset list can't be read, and that fails the expansion.
                throw new IOException("No context to read the asset " + location);
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                String nextTitle = "";
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // e.g. "#EXTINF:120,Song" gives "Song"; with no comma, the title is empty.
                        nextTitle = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.StreamType type = line.contains("://") ?
                                AudioItem.StreamType.URL : AudioItem.StreamType.ASSET;
                        tracks.add(new AudioItem(nextTitle, entryDescription, line, type));
                        // A title applies to one track only; a track with no #EXTINF before it
                        // gets an empty title.
                        nextTitle = "";
                    }
                }
            }
        }

        /**
         * Returns the list, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            // The expander's key becomes the playlist's id, which matches compares.
            Playlist playlist = new Playlist(key, title);
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.playlistId = playlistId;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The tracks are added by reference, so building twice gives two lists that share the
            // same AudioItem objects.
            playlist.items.addAll(tracks);
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's files folder. The filename is a
     * bare name.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, and a file that is not
         * a saved playlist throws IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader reads nothing and keeps its state.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // On cancel, the read stops with json unset and the state still CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                JSONObject object = new JSONObject(bytes.toString("UTF-8"));
                // timestamp and tracks are required, so a file without them fails here; every
                // other field is optional in createPlaylist.
                timestamp = object.getLong("timestamp");
                object.getJSONArray("tracks");
                // json is set only after both checks pass.
                json = object;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            // A cancel made during parsing keeps CANCELLED, even though json is set.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * The playlist that load read, or null before a successful load.
         */
        public Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            // JSONObject.put with a null value leaves the key out, so a field saved as null comes
            // back null through the fallback.
            Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
            result.description = json.optString("description", null);
            result.category = json.optString("category", null);
            result.author = json.optString("author", null);
            result.coverImage = json.optString("coverImage", null);
            result.folder = json.optString("folder", null);
            result.playlistId = json.optString("playlistId", null);
            // A mode name that is not a constant of its enum makes valueOf throw
            // IllegalArgumentException.
            result.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = json.optJSONArray("tracks");
            // load required the tracks array, so tracks is not null here.
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                // Without a fallback, optString gives "" for a missing key, so a track field saved
                // as null comes back as an empty string.
                AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
                        track.optString("uri"), AudioItem.StreamType.fromName(track.optString("type")));
                item.album = track.optString("album");
                item.artist = track.optString("artist");
                item.year = track.optString("year");
                result.items.add(item);
            }
            // An index outside the tracks read is ignored, which leaves the list with no current
            // track.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        /**
         * Writes the playlist given to the constructor, with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                JSONObject object = new JSONObject();
                // This timestamp is what load reads back into PlaylistLoader.timestamp.
                object.put("timestamp", System.currentTimeMillis());
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("description", playlist.description);
                object.put("category", playlist.category);
                object.put("author", playlist.author);
                object.put("coverImage", playlist.coverImage);
                object.put("folder", playlist.folder);
                object.put("playlistId", playlist.playlistId);
                object.put("expandMode", playlist.expandMode.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("type", item.streamType.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                object.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name rather than appending to
                // it.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.DONE;
        }
    }
}
