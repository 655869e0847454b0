/*
 * Artist, album and year of a track, each an empty string until set.
 */
package com.mivorio.dev614192.app669766;

public class TrackInfo {
	String artist = "";
	String album = "";
	String year = "";
}
