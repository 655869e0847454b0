/*
 * Robolectric tests of the app's screen frame and its supporting pieces: the Audio196478 action
 * bar and ad area, the interstitial helper and its playback receiver, custom views built from
 * attribute sets, the root layout's canvas measurement, Glide module discovery and the preferences
 * fragment. Tests that start a screen create a Host first, so the services the screen binds are
 * registered. Some tests share static state, such as TextureSize and the InterstitialHelperBase
 * fields.
 */
package com.mivorio.dev614192.app669766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {
	@Test
	public void aScreenHasItsTitleNoUpArrowAndAnEmptyAdArea() {
		// Creating the Host registers the audio and cache services, so the screen's bindService
		// calls connect during setup.
		new Host();
		Audio196478 screen = Robolectric.buildActivity(Audio196478.class).setup().get();
		ActionBar bar = screen.getSupportActionBar();
		assertEquals(screen.getString(R.string.Audio196478_activity_title), bar.getTitle());
		// The mask keeps only the up-arrow bit of the display options.
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// The ad area exists in the layout but has no child views after setup.
		assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
	}

	@Test
	public void theInterstitialRunsThePendingActionOnce() {
		final int[] runs = {0};
		// The activity is built but not set up; show returns false and still runs the action
		// exactly once.
		boolean shown = AdManager.interstitial.show(Robolectric.buildActivity(Audio196478.class).get(),
				() -> runs[0]++);
		assertFalse(shown);
		assertEquals(1, runs[0]);

		// With ads disabled the action runs and no ad is displayed.
		final int[] displays = {0};
		// StandInInterstitial is subclassed so the ad state can be forced and the display step
		// counted.
		InterstitialHelperBase disabled = new StandInInterstitial() {
			@Override
			protected int getAdState() {
				return AdState.DISABLED;
			}

			@Override
			protected boolean displayAd(android.app.Activity activity) {
				displays[0]++;
				return false;
			}
		};
		assertFalse(disabled.show(null, () -> runs[0]++));
		assertEquals(2, runs[0]);
		assertEquals(0, displays[0]);
	}

	@Test
	public void theInterstitialsReceiverKeepsTheItemOfTheFirstPauseAfterItIsAsked() {
		// The receiver is registered on the application and removed at the end, so later tests do
		// not receive these broadcasts.
		InterstitialHelperBase.registerAudioReceiver(RuntimeEnvironment.getApplication());
		// Setting the flag first makes the receiver take the item from the next pause.
		InterstitialHelperBase.awaitingCurrentItem = true;
		for (String url : new String[] {"first", "second"}) {
			Intent paused = new Intent("com.mivorio.dev614192.app669766.broadcast.STATE_CHANGED");
			paused.putExtra("com.mivorio.dev614192.app669766.extra.STATE", "Paused");
			paused.putExtra("com.mivorio.dev614192.app669766.extra.CURRENT_ITEM", new AudioItem(url, "", url, AudioItem.Type.URL));
			RuntimeEnvironment.getApplication().sendBroadcast(paused);
			// Idling the main looper delivers each broadcast before the next one is sent, which
			// fixes their order.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The second pause did not replace the item, so the receiver stops waiting after the
		// first.
		assertEquals("first", InterstitialHelperBase.currentItem.url);
		InterstitialHelperBase.unregisterAudioReceiver(RuntimeEnvironment.getApplication());
	}

	@Test
	public void customViewsReadTheirAttributes() {
		Host host = new Host();
		Audio196478 screen = Robolectric.buildActivity(Audio196478.class).setup().get();
		// The attribute value is given as text and parsed by the view, as it would be from XML.
		AttributeSet fitBoth = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "3").build();
		AspectRatioImageView image = new AspectRatioImageView(screen, fitBoth);
		// The intrinsic size is overridden so the drawable reports 200 by 100 whatever the density
		// scaling.
		image.setImageDrawable(new BitmapDrawable(screen.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public int getIntrinsicWidth() {
				return 200;
			}

			@Override
			public int getIntrinsicHeight() {
				return 100;
			}
		});
		// With at most 300 by 300 available, the 2:1 image fills the width and gets 300 / 2 = 150
		// in height.
		image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
		assertEquals(300, image.getMeasuredWidth());
		assertEquals(150, image.getMeasuredHeight());

		// The layout's own panel must inflate as a SlidingPanel; the duration check uses one built
		// separately.
		SlidingPanel panel = (SlidingPanel) screen.findViewById(R.id.music_controls);
		assertNotNull(panel);
		AttributeSet slow = Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "900").build();
		// The 900 in the attribute set must reach the panel's private duration field.
		assertEquals(900, readDuration(new SlidingPanel(screen, slow)));

		AttributeSet tinted = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "@color/current_track").build();
		TintableImageView mark = new TintableImageView(screen, tinted);
		mark.setImageResource(R.drawable.current_mark);
		// While not activated the tint filter's colour is transparent; activation switches it to
		// the activated colour resolved from @color/current_track.
		assertEquals(android.graphics.Color.TRANSPARENT, colorOf(mark));
		mark.setActivated(true);
		assertEquals(0xFFFF8F00, colorOf(mark));
	}

	@Test
	public void theScreensRootRecordsTheHardwareCanvasLimits() {
		new Host();
		Audio196478 screen = Robolectric.buildActivity(Audio196478.class).setup().get();
		// The root is the first child of the content frame, that is, the activity's own layout
		// root.
		MaxTextureSizeLinearLayout root = (MaxTextureSizeLinearLayout) ((android.view.ViewGroup)
				screen.findViewById(android.R.id.content)).getChildAt(0);
		// The canvas subclass makes onDraw see a hardware-accelerated canvas with known limits.
		root.onDraw(new android.graphics.Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, TextureSize.maxWidth);
		assertEquals(2048, TextureSize.maxHeight);
		// After recording the limits the root turns off its own drawing.
		assertTrue(root.willNotDraw());
	}

	/**
	 * Fails with an AssertionError if the private field is renamed or removed.
	 */
	private static int readDuration(SlidingPanel panel) {
		try {
			java.lang.reflect.Field field = SlidingPanel.class.getDeclaredField("duration");
			field.setAccessible(true);
			return field.getInt(panel);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static int colorOf(TintableImageView view) {
		android.graphics.ColorFilter filter = view.getColorFilter();
		// Assumes the tint is applied as a PorterDuffColorFilter; a missing filter fails with a
		// NullPointerException.
		return ((android.graphics.PorterDuffColorFilter) filter).getColor();
	}

	@Test
	public void glideFindsTheModuleInTheManifest() {
		// ManifestParser reads the GlideModule entries declared as manifest metadata, and exactly
		// one, GlideConfiguration, must be found.
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertSame(GlideConfiguration.class, modules.get(0).getClass());
	}

	@Test
	public void thePreferencesFragmentAttachesAndBuildsItsScreen() {
		Host host = new Host();
		Audio196478 screen = Robolectric.buildActivity(Audio196478.class).setup().get();
		MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
		// commitNow attaches the fragment synchronously, so its preference screen is built before
		// the lookup.
		screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// The fragment's screen must use the same key that PodcastPreferences reads the player
		// type with.
		assertNotNull(fragment.findPreference(PodcastPreferences.KEY_PLAYER_TYPE));
	}
}
