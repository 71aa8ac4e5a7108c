/*
 * Keeps an ordered list of audio items with a current index, and moves that index through advance
 * and previous, which both go through step. step walks either the list order or a shuffled order
 * of indices drawn from one static Random. PlaylistFile saves a playlist as JSON with a timestamp
 * and reads it back, checking for a cancel between chunks. PlaylistExpander builds a playlist from
 * parallel track arrays and, when expanding, swaps each podcast feed for the items of its RSS,
 * fetched over HTTP. Another thread can cancel an expansion, which disconnects the fetch under
 * way.
 */
package com.renvovik.eminemnewsongs;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of the audio list, with the current track and the shuffle and repeat modes that pick
 * the next one.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum ExpansionMode { AUTOMATIC, MANUAL }

    /**
     * Folder of the bundled tracks under assets/.
     */
    static final String ASSET_FOLDER = "tracks";

    // shared source of the shuffle orders
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String ownerName;
    public String folder;
    /**
     * The four Bundles are not written by toJson, so a playlist read back from a file has them
     * null.
     */
    public Bundle options;
    public Bundle extras;
    public Bundle attributes;
    public Bundle metadata;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The shuffled play order, as indices into {@link #items}.
     */
    public List<Integer> shuffledItems = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes the playlist that the file loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        subtitle = loaded.subtitle;
        ownerName = loaded.ownerName;
        folder = loaded.folder;
        // The loaded lists are assigned, not copied, so this playlist and the loaded one share the
        // same items and shuffle order.
        items = loaded.items;
        shuffledItems = loaded.shuffledItems;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        expansionMode = loaded.expansionMode;
        currentIndex = loaded.currentIndex;
    }

    /**
     * True when the track arrays hold a podcast feed, which only the playlist manager can expand.
     */
    public static boolean isExpandable(Context context) {
        // Returns true on the first type that maps to PODCAST; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio232259_track_types)) {
            if (AudioItem.Source.fromType(type) == AudioItem.Source.PODCAST)
                return true;
        }
        return false;
    }

    /**
     * Makes ready the random source that the shuffle orders are drawn from.
     */
    public static synchronized void prepare() {
        // Synchronized so that two threads cannot each create a Random; the one instance is shared
        // by every playlist's shuffle.
        if (random == null)
            random = new Random();
    }

    public int size() {
        // A null list counts as empty, so every index check below fails rather than throwing.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isItemPlayable(int index) {
        String url = getUrl(index);
        return url != null && url.length() > 0;
    }

    /**
     * @return the index of the current track, -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // -1 clears the current track; any other index outside the list is ignored, so
        // setCurrentIndex(5) on three items keeps the old index.
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track: a track that ended replays while one track repeats, and the end
     * wraps to the start only while all tracks repeat.
     *
     * @return the new current index, or -1 when there is no next track (the index is then kept)
     */
    public int advance(AdvanceReason reason) {
        // ONE_TRACK only holds a track that ended; a MANUAL advance moves on even then, and
        // previous never checks the repeat mode.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        return step(1);
    }

    /**
     * Moves to the previous track by the same rules as {@link #advance}.
     */
    public int previous() {
        return step(-1);
    }

    // one place along the play order, which is the shuffled one while shuffling
    private int step(int direction) {
        // An empty list has no neighbour, so both directions give -1 and the index is untouched.
        int size = size();
        if (size == 0)
            return -1;
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A missing order, or one whose size no longer matches the items, is redrawn before use;
        // an order of the right size is trusted as it is.
        if (shuffled && (shuffledItems == null || shuffledItems.size() != size))
            shuffle();
        // With no current track, indexOf(-1) or currentIndex gives -1, so advancing lands on
        // position 0, the first track of the order in use.
        int position = (shuffled ? shuffledItems.indexOf(currentIndex) : currentIndex) + direction;
        // With 3 tracks and current index 2, advancing gives position 3: under ALL_TRACKS it wraps
        // to 0, otherwise -1 is returned and 2 is kept. Going back from position 0 wraps to 2 the
        // same way.
        if (position < 0 || position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = position < 0 ? size - 1 : 0;
        }
        // While shuffling, the position is mapped back through shuffledItems to an index into
        // items.
        currentIndex = shuffled ? shuffledItems.get(position) : position;
        return currentIndex;
    }

    /**
     * Draws a new play order that starts with the current track.
     */
    public void shuffle() {
        // Called each time because shuffle may run before anyone else has prepared the random
        // source.
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int i = 0, size = size(); i < size; i++)
            order.add(i);
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value currentIndex, not the element at that
            // position.
            order.remove(Integer.valueOf(currentIndex));
            // The current track goes to the front: with 4 items, current 2 and a draw of
            // [3,2,0,1], the order becomes [2,3,0,1], so the next advance plays a different track.
            order.add(0, currentIndex);
        }
        shuffledItems = order;
    }

    private JSONObject toJson() throws JSONException {
        // Enums are stored by name; fields that are null, such as a missing expansionMode, end up
        // as absent keys.
        JSONObject json = new JSONObject()
                .put("id", id).put("name", name).put("title", title).put("subtitle", subtitle)
                .put("ownerName", ownerName).put("folder", folder)
                .put("shuffleMode", nameOf(shuffleMode)).put("repeatMode", nameOf(repeatMode))
                .put("expansionMode", nameOf(expansionMode)).put("currentIndex", currentIndex)
                .put("shuffledItems", new JSONArray(shuffledItems));
        JSONArray list = new JSONArray();
        for (int i = 0, size = size(); i < size; i++) {
            AudioItem item = items.get(i);
            // Only these item fields are saved, with source by name, and fromJson reads back
            // exactly these.
            list.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("source", nameOf(item.source))
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        return json.put("items", list);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = string(json, "id");
        playlist.name = string(json, "name");
        playlist.title = string(json, "title");
        playlist.subtitle = string(json, "subtitle");
        playlist.ownerName = string(json, "ownerName");
        playlist.folder = string(json, "folder");
        // A missing mode reads back as null, not the SEQUENTIAL or OFF default; step then treats
        // it as neither SHUFFLE nor ALL_TRACKS.
        playlist.shuffleMode = constant(json, "shuffleMode", ShuffleMode.class);
        playlist.repeatMode = constant(json, "repeatMode", RepeatMode.class);
        playlist.expansionMode = constant(json, "expansionMode", ExpansionMode.class);
        // currentIndex, shuffledItems and items are required, since getInt and getJSONArray throw
        // on a missing key; the index is taken as stored, and getItem gives null if it lies
        // outside the items.
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.getJSONArray("shuffledItems");
        for (int i = 0; i < order.length(); i++)
            playlist.shuffledItems.add(order.getInt(i));
        JSONArray list = json.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            AudioItem item = new AudioItem(string(entry, "url"), string(entry, "title"),
                    string(entry, "description"), constant(entry, "source", AudioItem.Source.class));
            item.artist = string(entry, "artist");
            item.album = string(entry, "album");
            item.year = string(entry, "year");
            playlist.items.add(item);
        }
        return playlist;
    }

    private static String nameOf(Enum<?> constant) {
        return constant != null ? constant.name() : null;
    }

    // a null value is stored as a missing key
    private static String string(JSONObject json, String key) throws JSONException {
        // isNull is true both for a missing key and for JSONObject.NULL, so either reads back as
        // null.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static <E extends Enum<E>> E constant(JSONObject json, String key, Class<E> type) throws JSONException {
        // An unknown name makes Enum.valueOf throw IllegalArgumentException, which load turns into
        // FAILED and an IOException.
        return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
    }

    /**
     * The playlist as a JSON file in the app's private storage, with the time it was written.
     */
    public static class PlaylistFile {

        public enum FileState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the read loop in load.
         */
        public volatile FileState state;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the one-argument constructor or by a successful load; write reads it, so it must
         * be set before writing.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file; a cancel while reading leaves it unparsed and CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when it can't be read or holds no playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked before each read of up to 8192 bytes, so it takes effect
                    // between chunks, not in the middle of one.
                    for (int count; !isCancelled() && (count = in.read(buffer)) != -1; )
                        text.write(buffer, 0, count);
                } finally {
                    in.close();
                }
                // A cancelled load parses nothing, leaving playlist and timestamp as they were.
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                playlist = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                // Only a state still LOADING becomes DONE, so a cancel that arrives during parsing
                // is kept.
                if (state == FileState.LOADING)
                    state = FileState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                // JSONException covers malformed text or a missing required key, and
                // IllegalArgumentException covers an unknown enum name.
                state = FileState.FAILED;
                throw new IOException("No playlist in " + filename, e);
            } catch (IOException e) {
                // A missing file, through FileNotFoundException, ends here as FAILED like any
                // other read error.
                state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            // The timestamp is set before serializing, so it changes even when serialization then
            // fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                // The text is written as UTF-8 to match load; out is neither flushed nor closed
                // here, which is left to the caller.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays. Expanding also replaces each podcast feed by its
     * episodes, fetched over HTTP.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, EXPANDING, STATIC, DONE, FAILED, CANCELLED }

        public String id;
        public String name;
        public String ownerName;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public Bundle options;
        public Bundle extras;
        public Bundle attributes;
        public Bundle metadata;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Parallel arrays indexed alike: files decides how many tracks there are, and the other
         * three may be shorter or null, giving null entries.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private Playlist result;
        /**
         * cancelled and connection are volatile because cancel runs on a different thread from
         * expand.
         */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The playlist takes its name from the activity's title.
         */
        public PlaylistExpander(Context context) {
            // The id stays null, so isSamePlaylist never matches playlists built by this expander.
            this(null, context.getString(R.string.Audio232259_activity_title));
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * @return the playlist of the tracks as they are, without fetching anything
         */
        public Playlist build() {
            List<AudioItem> items = new ArrayList<>();
            // Null files give an empty playlist whose current index is -1.
            for (int i = 0; files != null && i < files.length; i++)
                items.add(track(i));
            return newPlaylist(items);
        }

        /**
         * Fetches each podcast feed of the tracks; on failure or cancel {@link #getResult()} stays null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            // A cancel that came before expand returns at once with the result null and the state
            // CANCELLED.
            if (cancelled)
                return this;
            state = ExpanderState.EXPANDING;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    AudioItem item = track(i);
                    // A feed adds its episodes in place of itself; a feed with no usable
                    // enclosures adds nothing.
                    if (item.source == AudioItem.Source.PODCAST)
                        items.addAll(fetchFeed(item.url));
                    else
                        items.add(item);
                }
            } catch (IOException | XmlPullParserException e) {
                // The exception that cancel's disconnect causes is expected, so the state stays
                // CANCELLED instead of becoming FAILED.
                if (!cancelled) {
                    e.printStackTrace();
                    state = ExpanderState.FAILED;
                }
                return this;
            }
            // A cancel during the last fetch makes parseFeed return early without an error, so
            // this check drops the partial list.
            if (!cancelled) {
                result = newPlaylist(items);
                state = ExpanderState.DONE;
            }
            return this;
        }

        public Playlist getResult() {
            return result;
        }

        /**
         * Stops an expansion, dropping a fetch under way.
         */
        public void cancel() {
            // The flag is set before disconnecting, so expand treats the IOException that follows
            // as a cancel.
            cancelled = true;
            state = ExpanderState.CANCELLED;
            // Read into a local so that fetchFeed clearing the field at the same moment cannot
            // cause a null dereference.
            HttpURLConnection running = connection;
            if (running != null)
                running.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private AudioItem track(int i) {
            return new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Source.fromType(entry(types, i)));
        }

        private static String entry(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        /**
         * The Bundles are shared with the expander, and shuffledItems starts empty, so the first
         * shuffled step draws an order.
         */
        private Playlist newPlaylist(List<AudioItem> items) {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.ownerName = ownerName;
            playlist.folder = ASSET_FOLDER;
            playlist.options = options;
            playlist.extras = extras;
            playlist.attributes = attributes;
            playlist.metadata = metadata;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items;
            // A non-empty playlist starts on its first track.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published so that cancel can disconnect this fetch from another thread.
            connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // This opens the connection and can block for up to the 15 s connect timeout and
                // then the 15 s read timeout.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " from " + feedUrl);
                InputStream in = conn.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting so that a later cancel does not touch a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }

        // the RSS items that have an enclosure, as remote files
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser work out the charset from the feed itself.
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<>();
            AudioItem episode = null;
            // A cancel stops parsing and returns the episodes found so far.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                // only the plain RSS tags count, not those of an extension such as itunes:title
                boolean plain = "".equals(parser.getNamespace());
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && plain) {
                    if ("item".equals(tag))
                        episode = new AudioItem(null, null, null, AudioItem.Source.FILE);
                    else if (episode != null && "title".equals(tag))
                        episode.title = parser.nextText().trim();
                    else if (episode != null && "description".equals(tag))
                        episode.description = parser.nextText().trim();
                    else if (episode != null && "enclosure".equals(tag))
                        episode.url = parser.getAttributeValue(null, "url");
                } else if (event == XmlPullParser.END_TAG && plain && "item".equals(tag)) {
                    // An item without an enclosure, or with an enclosure that has no url
                    // attribute, is dropped.
                    if (episode != null && episode.url != null)
                        episodes.add(episode);
                    episode = null;
                }
            }
            return episodes;
        }
    }
}
