/*
 * Holds the tracks of one screen together with a current track index and a play order, and moves
 * through them with advance and previous. Movement takes two steps: step() turns the current track
 * index into a position in the play order, and trackAt() turns a position back into a track index,
 * the identity mapping unless in SHUFFLE mode. The order array must always have one entry per
 * track; setItems sets it to the identity, while shuffle and the loader overwrite it in place.
 * PlaylistBuilder and PlaylistLoader produce the instances, and the loader also saves them as
 * JSON.
 */
package com.brameria.lagupancepondaagkenangan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, with its current track and its repeat and shuffle modes.
 * <p>
 * Tracks keep the order of the screen's arrays; next and previous follow that order, or in
 * SHUFFLE mode the order that shuffle() made last. A list is made by a PlaylistBuilder, or read
 * back from its file by a PlaylistLoader.
 */
public class Playlist {

    /**
     * Only OFF changes what advance and previous do at the ends of the list; the other two modes
     * both wrap round.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * The owning screen's class name; sent as the PLAYLIST_ID extra.
     */
    public String id;
    /**
     * The list's name: the path of its asset folder. A manager passes it on to the builder of the
     * expanded list, which so keeps the folder.
     */
    public String name;
    /**
     * The asset folder: a bundled track's file is folder + "/" + item.uri.
     */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description, category, author, genre;

    /**
     * Filled once, by setItems, on a newly made list; nothing here removes or reorders tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The shuffle order: the index of the track at each step.
     */
    private int[] order = new int[0];
    /**
     * An index into items, not into order; -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * True if a track of the arrays is a playlist link, so that the list must be built by the
     * screen's manager. The types alone tell it.
     */
    static boolean isExpandable(Context c, int trackTypesRes, int trackFilesRes) {
        // Returns at the first PLAYLIST type found; an empty types array gives false.
        for (String type : c.getResources().getStringArray(trackTypesRes)) {
            if (TrackType.of(type) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to do; the screens call it before comparing lists.
     */
    static void prepare() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**
     * Out-of-range indexes, -1 included, give null instead of throwing, which getCurrentItem and
     * getUri rely on when no track is current.
     */
    AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /**
     * -1 when no track is current.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * An invalid index leaves no track current.
     */
    void setCurrentIndex(int i) {
        // Out-of-range values are not clamped: 5 on a 3-track list gives -1, not 2.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    /**
     * With no current track this is true for -1.
     */
    boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first match by AudioItem.matches, or -1 if none.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes the next track current. Past the last one it wraps round to the first, except with
     * repeat OFF, which leaves no track current. A MANUAL advance moves on under ONE_TRACK too.
     */
    void advance(AdvanceReason reason) {
        // step() is -1 with no current track, so the first position in the order comes next.
        // Example in SHUFFLE with order [1,2,0]: current 2 is at step 1, so step 2 gives track 0.
        int step = step() + 1;
        if (step >= items.size()) {
            // Past the end: with order [1,2,0] and current 0, step 3 is out of range, so OFF gives
            // -1 and the other modes give step 0, which is track 1.
            step = repeatMode == RepeatMode.OFF ? -1 : 0;
        }
        currentIndex = trackAt(step);
    }

    /**
     * Makes the previous track current. Before the first one it wraps round to the last unless
     * repeat is OFF, which stays on the first; with no current track it goes to the first.
     */
    void previous() {
        int step = step() - 1;
        if (step < 0) {
            // The step == -1 test tells stepping back off the first position apart from having no
            // current track, where step() was -1 and the step is now -2. With order [1,2,0] and
            // current 1 (step 0), repeat on goes to step 2, track 0; OFF stays at step 0, track 1.
            step = (step == -1 && repeatMode != RepeatMode.OFF) ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(step);
    }

    /**
     * Makes a new random order, which starts with the current track.
     */
    void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (currentIndex >= 0) {
            // The cast picks List.remove(Object), which removes the value currentIndex;
            // remove(int) would drop the element at that position instead. Example: shuffled
            // [2,0,1] with current 1 becomes [2,0], then [1,2,0].
            shuffled.remove((Integer) currentIndex);
            shuffled.add(0, currentIndex);
        }
        // Copies into the existing array, so order must already be items.size() long, as setItems
        // makes it.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Same logical list: the same owner id.
     */
    boolean isSamePlaylist(Playlist p) {
        // A list whose id is null matches only itself.
        return p == this || (p != null && id != null && id.equals(p.id));
    }

    /**
     * The very same list object.
     */
    boolean matches(Object o) {
        return this == o;
    }

    /**
     * True if p has this list's shuffle order already.
     */
    boolean matchesOrder(Playlist p) {
        // Compares element by element: two freshly built SEQUENTIAL lists of three tracks both
        // hold [0,1,2] and match.
        return p != null && Arrays.equals(order, p.order);
    }

    /**
     * The place of the current track in the order that next and previous follow; -1 for none.
     */
    private int step() {
        // Without shuffle the play order is the identity, so the position equals the track index.
        if (currentIndex < 0 || shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        int step = 0;
        // Linear search that relies on order holding every track index, currentIndex included.
        while (order[step] != currentIndex) {
            step++;
        }
        return step;
    }

    private int trackAt(int step) {
        if (step < 0 || step >= items.size()) {
            return -1;
        }
        // Out-of-range steps give -1, which callers store as no current track.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[step] : step;
    }

    private void setItems(List<AudioItem> tracks) {
        // Appends, and both callers use it on a new list, so items ends up equal to tracks. The
        // identity order it sets replaces any earlier order, so callers shuffle or copy a saved
        // order in afterwards.
        items.addAll(tracks);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    static String readText(InputStream in) throws IOException {
        // Decodes as UTF-8 whatever the source's charset, in 4096-char chunks; closing the reader
        // also closes the stream passed in.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        }
    }

    /**
     * Makes a list from a screen's four track arrays. A screen builds it at once on the main
     * thread; a manager builds its expanded list on its worker thread, where build() fetches
     * each playlist link and can be cancelled.
     */
    public static class PlaylistBuilder {

        /**
         * Used for both the connect and the read timeout of a link fetch, 15 s each.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * Case-insensitive and line by line: "File2 = a.mp3" gives key File, number 2 and the
         * value with surrounding spaces trimmed.
         */
        private static final Pattern PLS_ENTRY =
                Pattern.compile("(?im)^\\s*(File|Title)(\\d+)\\s*=\\s*(.*?)\\s*$");

        /**
         * The asset folder, "AudioNNNNNN/playlist_828664_647284_NNNNNN".
         */
        public String folder;
        /**
         * The owning screen's class name; it becomes the list's id.
         */
        public String playlistId;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, category, author, genre;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because cancel() is called from the main thread while build() runs on a worker,
         * and the state getters may be read from either thread.
         */
        private volatile boolean cancelled, running, finished;

        /**
         * A screen's builder.
         */
        PlaylistBuilder(Context c) {
        }

        /**
         * A manager's builder, for the expanded list of the list with this id and name.
         */
        PlaylistBuilder(String id, String name) {
            // The manager's list name becomes the folder, and through build both the name and the
            // folder of the built list.
            playlistId = id;
            folder = name;
        }

        PlaylistBuilder addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = c.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        /**
         * The arrays are parallel; a type is a name of TrackType, and an unknown one throws
         * IllegalArgumentException.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The files array sets the count: the other arrays must be at least as long or
            // indexing throws, and extra entries are ignored.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.of(trackTypes[i])));
            }
            return this;
        }

        /**
         * The list, with each playlist link replaced by its entries; a list made in SHUFFLE mode
         * comes shuffled. Null if a link can't be fetched or holds no entry, or on cancel.
         */
        Playlist build() {
            // finished is set only in the finally block, so isPending stays true from construction
            // until build returns by any path, null included.
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (AudioItem track : tracks) {
                    // Cancellation is checked between tracks only; a link fetch already under way
                    // runs until it ends or times out.
                    if (cancelled) {
                        return null;
                    }
                    if (track.source == TrackType.PLAYLIST) {
                        // An IOException from any one link ends the whole build with null.
                        items.addAll(expand(track));
                    } else {
                        items.add(track);
                    }
                }
                Playlist p = new Playlist();
                p.id = playlistId;
                p.name = p.folder = folder;
                p.repeatMode = repeatMode;
                p.shuffleMode = shuffleMode;
                p.description = description;
                p.category = category;
                p.author = author;
                p.genre = genre;
                // setItems must come before shuffle, which fills the order array that setItems
                // sizes.
                p.setItems(items);
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // currentIndex is still -1 here, so no track is moved to the front and the
                    // whole order is random.
                    p.shuffle();
                }
                // Checked again to drop a list whose last fetch finished after cancel().
                return cancelled ? null : p;
            } catch (IOException e) {
                return null;
            } finally {
                running = false;
                finished = true;
            }
        }

        /**
         * Called from the main thread; build() then stops after the track in hand.
         */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isPending() {
            return !finished;
        }

        /**
         * The entries of a playlist link, as remote files with the link's description: the lines
         * of an .m3u that don't start with '#', or the FileN entries of a .pls, titled by TitleN.
         * Other titles are the link's. Relative entries are taken from the link's location.
         */
        private static List<AudioItem> expand(AudioItem link) throws IOException {
            // A uri that isn't a valid URL throws MalformedURLException, an IOException, so build
            // returns null.
            URL url = new URL(link.uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String text;
            try {
                // HttpURLConnection throws an IOException from getInputStream for an error status,
                // so such a link also fails the build.
                text = readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            // TreeMaps keep entries sorted by number: File10 comes after File2, not before it as
            // in text order.
            Map<Integer, String> files = new TreeMap<>();
            Map<Integer, String> titles = new TreeMap<>();
            // The format is chosen by the URL path's extension in any case; a query string doesn't
            // count, and every other path is read as m3u.
            if (url.getPath().toLowerCase(Locale.ROOT).endsWith(".pls")) {
                Matcher m = PLS_ENTRY.matcher(text);
                // Each match lands in files or titles by its key; a number given twice keeps its
                // last value.
                while (m.find()) {
                    (m.group(1).equalsIgnoreCase("File") ? files : titles).put(Integer.valueOf(m.group(2)), m.group(3));
                }
            } else {
                // Splitting on newline alone also works for CRLF files, because trim drops the
                // trailing carriage return.
                for (String line : text.split("\n")) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        // Keys 0, 1, 2 and so on keep the line order; titles stays empty, so every
                        // m3u entry takes the link's title.
                        files.put(files.size(), line);
                    }
                }
            }
            // An empty result fails the build through the IOException caught there.
            if (files.isEmpty()) {
                throw new IOException("No entries in " + link.uri);
            }
            List<AudioItem> entries = new ArrayList<>();
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                String title = titles.get(file.getKey());
                // Relative values resolve against the link's URL: "a.mp3" in a list at
                // /music/list.m3u becomes /music/a.mp3 on the same host, and absolute URLs are
                // kept.
                entries.add(new AudioItem(new URL(url, file.getValue()).toString(),
                        title != null ? title : link.title, link.description, TrackType.FILE));
            }
            return entries;
        }
    }

    /**
     * Reads a list from its file in the app's files, or writes one there.
     * <p>
     * The file is JSON: {"timestamp": saved time in epoch ms, "id", "name", "folder",
     * "description", "category", "author", "genre", "repeatMode", "shuffleMode" (constant names),
     * "currentIndex", "order": [the shuffle order], "items": [{"uri", "title", "description",
     * "type" (TrackType name), "album", "artist", "year"}]}; a null string is left out.
     */
    public static class PlaylistLoader {

        public enum LoadState { CANCELLED }

        /**
         * Set to CANCELLED from the main thread to drop a load.
         */
        public volatile LoadState state;
        /**
         * When the file was saved (epoch ms): set by load and by save.
         */
        public long timestamp;

        /**
         * The list to save, or the one last parsed by load; null for a loader made without one
         * until a load parses.
         */
        private Playlist playlist;
        private volatile boolean loading, saving, failed;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /**
         * A missing file throws FileNotFoundException, a bad one IOException. When cancelled
         * meanwhile, the list is not read.
         */
        void load(Context c, String fileName) throws IOException {
            loading = true;
            // failed is cleared only at the end of the try, so any exception leaves it true.
            failed = true;
            try {
                String text = readText(c.openFileInput(fileName));
                // A cancel noticed after reading skips parsing: playlist and timestamp keep their
                // old values, yet failed is cleared.
                if (!isCancelled()) {
                    JSONObject o = new JSONObject(text);
                    timestamp = o.getLong("timestamp");
                    playlist = fromJson(o);
                }
                failed = false;
            } catch (JSONException | IllegalArgumentException e) {
                // Bad JSON and unknown enum names, which make valueOf throw
                // IllegalArgumentException, are wrapped; FileNotFoundException from openFileInput
                // passes through as it is.
                throw new IOException("Bad playlist file " + fileName, e);
            } finally {
                loading = false;
            }
        }

        void save(Context c, String fileName) throws IOException {
            saving = true;
            failed = true;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // The timestamp is taken before the write, so it stays updated even if writing
                // then throws.
                timestamp = System.currentTimeMillis();
                // Written as UTF-8, the charset readText decodes.
                out.write(toJson(playlist).put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
                failed = false;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        Playlist getPlaylist(Context c) {
            return playlist;
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // Track types are stored by constant name, so renaming a TrackType constant makes
                // older files fail to load.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.source.name())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            JSONArray order = new JSONArray();
            for (int i : p.order) {
                order.put(i);
            }
            // currentIndex is saved as the track index, -1 for none, and order is saved in full,
            // so a shuffled list comes back in the same order.
            return new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("description", p.description).put("category", p.category)
                    .put("author", p.author).put("genre", p.genre)
                    .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("currentIndex", p.currentIndex).put("order", order).put("items", items);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            // optString with a null fallback gives null for an absent key; the enum fields, items,
            // order and currentIndex are required and throw JSONException when missing.
            p.id = o.optString("id", null);
            p.name = o.optString("name", null);
            p.folder = o.optString("folder", null);
            p.description = o.optString("description", null);
            p.category = o.optString("category", null);
            p.author = o.optString("author", null);
            p.genre = o.optString("genre", null);
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            JSONArray items = o.getJSONArray("items");
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject t = items.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), TrackType.valueOf(t.getString("type")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                tracks.add(item);
            }
            // setItems sizes order to the item count before the saved order is copied in: three
            // items with a saved order [2,0] fail as Bad order.
            p.setItems(tracks);
            JSONArray order = o.getJSONArray("order");
            if (order.length() != p.order.length) {
                throw new JSONException("Bad order");
            }
            for (int i = 0; i < p.order.length; i++) {
                p.order[i] = order.getInt(i);
            }
            // A saved index out of range becomes -1 through setCurrentIndex.
            p.setCurrentIndex(o.getInt("currentIndex"));
            return p;
        }
    }
}
