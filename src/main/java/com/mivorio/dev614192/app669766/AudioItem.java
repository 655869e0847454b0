/*
 * Value object for a playlist entry: string fields default to empty and the type to URL. The type
 * decides the predicates: only ASSET reads from assets, only URL can be downloaded, and anything
 * but ASSET counts as a stream. Two items match by url and type, never by title. Parcelling writes
 * the fields in a fixed order, the creator reads them back in that same order, and the type
 * travels as its enum name.
 */
package com.mivorio.dev614192.app669766;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file shipped in assets, a file on a server, or a live stream.
 */
public class AudioItem implements Parcelable {
	enum Type {
		ASSET, URL, STREAM;

		boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * Shared item returned by empty(), with every field at its default.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	String title = "";
	String description = "";
	String url = "";
	String artist = "";
	String album = "";
	String year = "";
	String genre = "";
	Type type = Type.URL;

	AudioItem() {
	}

	AudioItem(String title, String description, String url, Type type) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * An asset's path under a list's assets folder; with no folder, the name alone.
	 */
	String assetPath(String folder) {
		// For example, folder music and url a.mp3 give music/a.mp3, while a null or empty folder
		// gives a.mp3.
		return folder != null && folder.length() > 0 ? folder + "/" + url : url;
	}

	/**
	 * A file on a server, which can be downloaded; a live stream has no end to download.
	 */
	boolean isDownloadable() {
		return type == Type.URL;
	}

	/**
	 * Played from the network, so its URL means something to others.
	 */
	boolean isStream() {
		return type != Type.ASSET;
	}

	boolean isSameAs(AudioItem other) {
		// A null url on this side never matches, even against another item whose url is null.
		return other != null && url != null && url.equals(other.url) && type == other.type;
	}

	static boolean isSameItem(AudioItem first, AudioItem second) {
		// Identity covers the case where both are null; a null first with a non-null second gives
		// false.
		return first == second || (first != null && first.isSameAs(second));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(genre);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is passed as null here and set from the parcel below, after the other
			// strings, to match the write order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
