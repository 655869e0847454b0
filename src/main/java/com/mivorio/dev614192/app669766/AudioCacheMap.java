/*
 * Per-URL download record (state, progress, file path and completion), kept in insertion order.
 * Setters create a record on first use through item(), while getters never create one and return
 * defaults for unknown URLs. Only setState, and so setItemState, notifies the listener. The map
 * crosses processes as one JSON string written by toJson and read by fromJson, which the
 * Parcelable methods and the cache loader and saver share. The listener is not part of that
 * string.
 */
package com.mivorio.dev614192.app669766;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A CacheItem for each URL, kept in the app's external files folder; its listener hears of every
 * status change.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps insertion order, so toJson writes URLs in the order they were first set.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Get-or-create. Only setters and fromJson use it, so a query never adds an entry.
	 */
	private CacheItem item(String fromUrl) {
		CacheItem item = items.get(fromUrl);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUrl, item);
		}
		return item;
	}

	@Override
	public boolean hasItem(String fromUrl) {
		return items.containsKey(fromUrl);
	}

	@Override
	public boolean isDownloaded(String fromUrl) {
		// hasItem is checked first, so an unknown URL gives false instead of dereferencing null.
		return hasItem(fromUrl) && items.get(fromUrl).completed;
	}

	@Override
	public CacheItem.Status getStatus(String fromUrl) {
		return hasItem(fromUrl) ? items.get(fromUrl).state : CacheItem.Status.NONE;
	}

	@Override
	public CacheItem getItem(String fromUrl) {
		return hasItem(fromUrl) ? items.get(fromUrl) : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		return Environment.getExternalStorageDirectory()
				+ "/Android/data/com.mivorio.dev614192.app669766/files/audio";
	}

	@Override
	public String getFilePath(String fromUrl) {
		// Returns an empty string, not null, for an unknown URL.
		return hasItem(fromUrl) ? items.get(fromUrl).filePath : "";
	}

	@Override
	public String getTempPath(String fromUrl) {
		// The partial download sits beside the final file with .part added, for example
		// <cache>/<hash>_b.mp3.part.
		return createFilePath(fromUrl) + ".part";
	}

	/**
	 * The file for a URL: its last path segment, made safe, after a hash of the whole URL so that
	 * two URLs ending alike don't share a file. Example: http://host/a/b.mp3 gives <hash>_b.mp3.
	 */
	@Override
	public String createFilePath(String fromUrl) {
		String name = fromUrl.substring(fromUrl.lastIndexOf('/') + 1).replaceAll("[?#].*", "")
				.replaceAll("[^A-Za-z0-9._-]", "_");
		// toHexString reads a negative hash as unsigned, so the prefix is 1 to 8 hex digits with
		// no minus sign.
		return getCachePath() + "/" + Integer.toHexString(fromUrl.hashCode()) + "_" + name;
	}

	@Override
	public void setProgress(String fromUrl, int progress) {
		item(fromUrl).progress = progress;
	}

	@Override
	public void setItemState(String fromUrl, int progress, CacheItem.Status state) {
		// Progress is set before setState, so the listener, if any, already sees the new progress.
		item(fromUrl).progress = progress;
		setState(fromUrl, state);
	}

	@Override
	public void setState(String fromUrl, CacheItem.Status state) {
		item(fromUrl).state = state;
		// The listener is optional. With none set, the state still changes.
		if (listener != null) {
			listener.onStateChanged(fromUrl, state);
		}
	}

	@Override
	public void setFilePath(String fromUrl, String filePath) {
		item(fromUrl).filePath = filePath;
	}

	@Override
	public void setCompleted(String fromUrl, boolean completed) {
		item(fromUrl).completed = completed;
	}

	/**
	 * Each URL maps to an object holding state by enum name, progress, filePath and completed.
	 */
	String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
					.put("progress", item.progress).put("filePath", item.filePath)
					.put("completed", item.completed));
		}
		return json.toString();
	}

	/**
	 * Reverses toJson. A missing key throws JSONException and an unknown state name throws from
	 * valueOf; the loader reports either one as ERROR.
	 */
	static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONObject json = new JSONObject(text);
		for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
			String url = urls.next();
			JSONObject value = json.getJSONObject(url);
			CacheItem item = map.item(url);
			item.state = CacheItem.Status.valueOf(value.getString("state"));
			item.progress = value.getInt("progress");
			item.filePath = value.getString("filePath");
			item.completed = value.getBoolean("completed");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		try {
			// The whole map travels as one string, so a listener set on the sender is not restored
			// on the receiving side.
			out.writeString(toJson());
		} catch (JSONException e) {
			// JSONException is wrapped because writeToParcel cannot declare it.
			throw new IllegalStateException(e);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return fromJson(in.readString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
