/*
 * Keeps an ordered track list with a cursor, currentIndex, which is -1 when no track is current,
 * and moves the cursor through index order or through a shuffled order that starts at the current
 * track, following the repeat mode. PlaylistExpander builds a list from resource arrays, fetching
 * RSS feeds for podcast entries, and PlaylistFile saves and loads a list as JSON in app-private
 * storage. Both helpers keep a volatile state so another thread can watch their progress or cancel
 * them, and cancellation is checked between reads, events and entries.
 */
package com.mivorio.dev614192.app669766;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the play order and the repeat mode.
 */
public class Playlist {
	enum ExpandMode { AUTOMATIC, MANUAL }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * MANUAL is the user asking for the next track; AUTOMATIC is the end of a track.
	 */
	enum Advance { MANUAL, AUTOMATIC }

	/**
	 * A track type naming a feed whose episodes become tracks when the list is expanded.
	 */
	static final String PODCAST_TYPE = "podcast";

	/**
	 * isSameAs compares this key; an empty id never matches.
	 */
	String id = "";
	String title = "";
	String author = "";
	String artwork = "";
	String album = "";
	String genre = "";
	String description = "";
	String category = "";
	/**
	 * The assets folder that holds the list's asset tracks.
	 */
	String folder = "";
	String className = "";
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Not saved to JSON, so a loaded list starts as Stopped.
	 */
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * currentIndex and the shuffled order both index into this list.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * setCurrentIndex turns any out-of-range value into -1, so this is always -1 or a valid index.
	 */
	private int currentIndex = -1;
	/**
	 * The shuffled play order, as indexes into items.
	 */
	private List<Integer> order;

	/**
	 * Whether the arrays hold an entry that expands, a podcast feed.
	 */
	static boolean isExpandable(Context context, int typesArray, int filesArray) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArray);
		String[] files = res.getStringArray(filesArray);
		// Stops at the shorter array. For example, types ["mp3","podcast"] with files ["a",""]
		// gives false, because the feed entry has an empty file.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (PODCAST_TYPE.equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Nothing has to be made ready before lists are compared.
	 */
	static void prepare() {
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// For example, with 3 tracks, setCurrentIndex(5) leaves no current track.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isCurrentAt(int index) {
		// -1 is excluded so that, with no current track, no index counts as current.
		return index != -1 && index == currentIndex;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins, so duplicates report the lowest index.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			// Exact string match on url; the lowest index wins.
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same list: the same key, whatever its tracks.
	 */
	boolean isSameAs(Playlist other) {
		// With an empty or null id, a list is not the same as any list, itself included.
		return other != null && id != null && id.length() > 0 && id.equals(other.id);
	}

	/**
	 * The same tracks in the same order.
	 */
	boolean hasSameTracks(Playlist other) {
		// The size check comes first so the loop can index other.items.
		if (other == null || other.size() != size()) {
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
	 * The very same object.
	 */
	boolean isEqualTo(Object other) {
		return this == other;
	}

	/**
	 * A new random play order that starts with the current track.
	 */
	void shuffle() {
		// Every index except the current one is shuffled, then the current index goes in front.
		// For example, 4 tracks with current 2 give [0,1,3], shuffled perhaps to [3,0,1], then
		// [2,3,0,1]. With no current track, all indexes are shuffled and nothing is put in front.
		order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// The order is rebuilt when it is missing or its size no longer matches the track
			// count.
			if (order == null || order.size() != items.size()) {
				shuffle();
			}
			return order;
		}
		// Sequential play builds 0..n-1 afresh on each call.
		List<Integer> sequence = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			sequence.add(i);
		}
		return sequence;
	}

	/**
	 * Moves to the next track of the play order. At the end of a track, ONE_TRACK stays on it; past
	 * the last track, ALL_TRACKS starts again from the first and OFF stays put. Returns whether the
	 * cursor is on a track to play.
	 */
	boolean advance(Advance how) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK holds only at the end of a track; a MANUAL advance still moves on.
		if (how == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> sequence = playOrder();
		// With no current track, indexOf gives -1, so the position is 0, the first entry of the
		// order.
		int position = sequence.indexOf(currentIndex) + 1;
		// For example, 3 tracks in order with current 2 give position 3: ALL_TRACKS wraps to index
		// 0, while OFF returns false and leaves the cursor on 2.
		if (position >= sequence.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = sequence.get(position);
		return true;
	}

	/**
	 * Moves to the previous track of the play order; before the first, ALL_TRACKS goes to the last
	 * and OFF stays on the first.
	 */
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> sequence = playOrder();
		int position = sequence.indexOf(currentIndex) - 1;
		if (position < 0) {
			// For example, current at position 0 gives -1: ALL_TRACKS, or having no current track,
			// moves to the last entry; otherwise the cursor stays on the first. A non-empty list
			// always returns true.
			position = repeatMode == RepeatMode.ALL_TRACKS || currentIndex == -1 ? sequence.size() - 1 : 0;
		}
		currentIndex = sequence.get(position);
		return true;
	}

	/**
	 * Saves a playlist to an app-private file as JSON, and loads it back.
	 */
	static class PlaylistFile {
		enum PlaylistFileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile so another thread can set CANCELLED while load runs.
		 */
		volatile PlaylistFileState state = PlaylistFileState.PENDING;
		/**
		 * When the file was saved, in milliseconds since 1970.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == PlaylistFileState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistFileState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		boolean isFailed() {
			return state == PlaylistFileState.FAILED;
		}

		/**
		 * The list passed to the constructor or read by the last finished load; null when neither
		 * has happened.
		 */
		Playlist getPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file.
		 */
		void load(Context context, String filename) throws IOException {
			state = PlaylistFileState.RUNNING;
			StringBuilder text = new StringBuilder();
			Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
			try {
				char[] buffer = new char[4096];
				// Cancellation is checked after each read of up to 4096 chars.
				for (int n; (n = reader.read(buffer)) != -1 && !isCancelled(); ) {
					text.append(buffer, 0, n);
				}
			} finally {
				reader.close();
			}
			// A cancelled load returns without parsing and leaves playlist and timestamp as they
			// were.
			if (isCancelled()) {
				return;
			}
			try {
				// Malformed text or a missing required key (timestamp, id, the three modes,
				// tracks, or a track's url or type) raises JSONException, which is reported as
				// FAILED.
				JSONObject json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				state = PlaylistFileState.FINISHED;
			} catch (JSONException e) {
				state = PlaylistFileState.FAILED;
				throw new IOException("Not a playlist: " + filename, e);
			}
		}

		void save(Context context, String filename) throws IOException {
			state = PlaylistFileState.RUNNING;
			try {
				// Taken before writing, so the file and this object hold the same save time.
				timestamp = System.currentTimeMillis();
				JSONObject json = toJson(playlist).put("timestamp", timestamp);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = PlaylistFileState.FINISHED;
			} catch (JSONException e) {
				state = PlaylistFileState.FAILED;
				// JSON errors are wrapped so that callers handle a single exception type.
				throw new IOException(e);
			}
		}

		/**
		 * Enums are written by name() and the cursor as currentIndex; playerState and the shuffled
		 * order are not stored, so a loaded shuffled list draws a fresh order on first use.
		 */
		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
						.put("url", item.url).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("genre", item.genre).put("type", item.type.name()));
			}
			return new JSONObject().put("id", p.id).put("title", p.title).put("author", p.author)
					.put("artwork", p.artwork).put("album", p.album).put("genre", p.genre)
					.put("description", p.description).put("category", p.category).put("folder", p.folder)
					.put("className", p.className).put("expandMode", p.expandMode.name())
					.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
					.put("currentIndex", p.currentIndex).put("tracks", tracks);
		}

		/**
		 * id, the three modes, tracks, and each track's url and type are required; the other keys
		 * fall back to "" through optString.
		 */
		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.getString("id");
			p.title = json.optString("title");
			p.author = json.optString("author");
			p.artwork = json.optString("artwork");
			p.album = json.optString("album");
			p.genre = json.optString("genre");
			p.description = json.optString("description");
			p.category = json.optString("category");
			p.folder = json.optString("folder");
			p.className = json.optString("className");
			p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(t.optString("title"), t.optString("description"),
						t.getString("url"), AudioItem.Type.valueOf(t.getString("type")));
				item.artist = t.optString("artist");
				item.album = t.optString("album");
				item.year = t.optString("year");
				item.genre = t.optString("genre");
				p.items.add(item);
			}
			// A saved index beyond the loaded tracks becomes -1, because setCurrentIndex
			// range-checks it.
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			return p;
		}
	}

	/**
	 * Builds a playlist from a screen's four arrays: plain entries become tracks, and a podcast
	 * feed is fetched and its episodes become tracks in its place.
	 */
	static class PlaylistExpander {
		private static final int TIMEOUT_MILLIS = 15000;

		/**
		 * The list's id; the part before its first slash names the assets folder.
		 */
		String key = "";
		String title = "";
		String className = "";
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String author = "";
		String artwork = "";
		String album = "";
		String genre = "";
		String description = "";
		String category = "";
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Uses PlaylistFile's states; build() treats FAILED as having no result.
		 */
		private volatile PlaylistFile.PlaylistFileState state = PlaylistFile.PlaylistFileState.PENDING;
		/**
		 * Volatile so that cancel() on another thread sees the open connection and can disconnect
		 * it, which ends a blocked read.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * Leaves every field at its default.
		 */
		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String title) {
			this.key = id;
			this.title = title;
		}

		boolean isPending() {
			return state == PlaylistFile.PlaylistFileState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistFile.PlaylistFileState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistFile.PlaylistFileState.CANCELLED;
		}

		/**
		 * Stops an expansion that is running, even in the middle of a download.
		 */
		void cancel() {
			state = PlaylistFile.PlaylistFileState.CANCELLED;
			HttpURLConnection running = connection;
			if (running != null) {
				running.disconnect();
			}
		}

		/**
		 * The arrays are passed in the order files, titles, descriptions, types.
		 */
		PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles),
					res.getStringArray(descriptions), res.getStringArray(types));
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel that came before the call stays in force; otherwise the state becomes
			// RUNNING.
			if (!isCancelled()) {
				state = PlaylistFile.PlaylistFileState.RUNNING;
			}
			// titles and types are indexed without a length check, so they must be at least as
			// long as files; a shorter descriptions array gives "".
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				String description = i < descriptions.length ? descriptions[i] : "";
				if (PODCAST_TYPE.equals(types[i])) {
					try {
						addFeed(files[i]);
					} catch (IOException | XmlPullParserException | RuntimeException e) {
						// A failure after a cancel comes from the disconnect and is not recorded;
						// any other failure marks FAILED, and the loop still goes on with the next
						// entries.
						if (!isCancelled()) {
							e.printStackTrace();
							state = PlaylistFile.PlaylistFileState.FAILED;
						}
					}
				} else {
					// The type is upper-cased with Locale.US, so "url" becomes AudioItem.Type.URL;
					// an unknown name throws IllegalArgumentException out of addTracks.
					items.add(new AudioItem(titles[i], description, files[i],
							AudioItem.Type.valueOf(types[i].toUpperCase(java.util.Locale.US))));
				}
			}
			// Only RUNNING becomes FINISHED; FAILED and CANCELLED are kept.
			if (isRunning()) {
				state = PlaylistFile.PlaylistFileState.FINISHED;
			}
			return this;
		}

		/**
		 * Fetches an RSS feed and adds an episode for each item with an enclosure, in order.
		 */
		private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
			// Published so that cancel() can disconnect it while this method is reading.
			connection = conn;
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
				}
				InputStream in = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect the encoding from the stream.
				parser.setInput(in, null);
				AudioItem episode = null;
				String text = "";
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
						event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						// text collects the characters since the last start tag, so a title or
						// description without child elements reads its own content.
						text = "";
						if ("item".equals(name)) {
							// Titles and descriptions outside an item, such as the channel's, are
							// skipped because episode is still null there.
							episode = new AudioItem("", "", "", AudioItem.Type.URL);
						} else if ("enclosure".equals(name) && episode != null) {
							// getAttributeValue gives null when the attribute is absent; such an
							// episode is dropped when its item ends.
							episode.url = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.TEXT) {
						text += parser.getText();
					} else if (event == XmlPullParser.END_TAG && episode != null) {
						if ("title".equals(name)) {
							episode.title = text.trim();
						} else if ("description".equals(name)) {
							episode.description = text.trim();
						} else if ("item".equals(name)) {
							if (episode.url != null && episode.url.length() > 0) {
								// Episodes copy author, album and genre at parse time, so these
								// fields must be set before addTracks runs.
								episode.artist = author;
								episode.album = album;
								episode.genre = genre;
								items.add(episode);
							}
							episode = null;
						}
					}
				}
			} finally {
				// Clearing the field keeps a later cancel() from touching a connection that has
				// already finished.
				conn.disconnect();
				connection = null;
			}
		}

		/**
		 * The list, or null when a feed could not be fetched or read.
		 */
		Playlist build() {
			// A cancelled expander still builds, with whatever tracks it gathered before the
			// cancel.
			if (state == PlaylistFile.PlaylistFileState.FAILED) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = key;
			p.title = title;
			// For example, key "rock/best" gives folder "rock", while "/x" and "plain" give "".
			p.folder = key.indexOf('/') > 0 ? key.substring(0, key.indexOf('/')) : "";
			p.className = className;
			p.expandMode = expandMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.author = author;
			p.artwork = artwork;
			p.album = album;
			p.genre = genre;
			p.description = description;
			p.category = category;
			// The track objects are shared with the expander, not copied.
			p.items.addAll(items);
			return p;
		}
	}
}
