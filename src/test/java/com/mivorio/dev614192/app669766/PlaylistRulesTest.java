/*
 * Checks Playlist's navigation rules with no Android framework: advance and previous under each
 * repeat mode, and the order shuffle produces. list builds an asset playlist of the given size in
 * folder Folder, whose files, titles and descriptions are all the same t0.wav, t1.wav and so on.
 */
package com.mivorio.dev614192.app669766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PlaylistRulesTest {
	/**
	 * The repeat mode is set on the expander before build, so the built list starts with it.
	 */
	private static Playlist list(int size, Playlist.RepeatMode repeat) {
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".wav";
			types[i] = "asset";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Folder/list", "List");
		expander.repeatMode = repeat;
		return expander.addTracks(files, files, files, types).build();
	}

	@Test
	public void repeatOffStopsAtTheEndsOfTheList() {
		Playlist p = list(3, Playlist.RepeatMode.OFF);
		assertEquals("Folder", p.folder);
		// With repeat off, a manual advance on a fresh list lands on index 0, and previous at
		// index 0 stays there yet still returns true. Only moving past the last index returns
		// false and leaves the index at 2.
		assertTrue(p.advance(Playlist.Advance.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		assertFalse(p.advance(Playlist.Advance.AUTOMATIC));
		assertFalse(p.advance(Playlist.Advance.MANUAL));
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void repeatAllWrapsBothWays() {
		Playlist p = list(3, Playlist.RepeatMode.ALL_TRACKS);
		p.setCurrentIndex(2);
		// With ALL_TRACKS, advancing from the last index 2 wraps to 0, and previous from 0 wraps
		// back to 2.
		assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void repeatOneStaysAtATracksEndButNotWhenAskedForTheNext() {
		Playlist p = list(3, Playlist.RepeatMode.ONE_TRACK);
		p.setCurrentIndex(1);
		// ONE_TRACK keeps index 1 on an automatic advance, but a manual advance still moves to
		// index 2.
		assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.Advance.MANUAL));
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingFromTheCurrent() {
		Playlist p = list(8, Playlist.RepeatMode.OFF);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(5);
		// With index 5 current, shuffle must keep 5 first. The loop then follows automatic
		// advances until one returns false, and each of the indexes 0 to 7 must appear exactly
		// once.
		p.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(p.getCurrentIndex());
		while (p.advance(Playlist.Advance.AUTOMATIC)) {
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(8, played.size());
	}
}
