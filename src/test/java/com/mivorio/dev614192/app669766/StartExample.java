/*
 * Loads the screen class named by the screen property from this package, and asSubclass throws if
 * it isn't an Activity. It delivers the services the screen started through the host, then lays
 * out the whole window at 720 by 1280. NATIVE graphics mode makes draw put real pixels into the
 * bitmap that is written out.
 */
package com.mivorio.dev614192.app669766;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host: the Application from the manifest, then a launcher
 * screen (-Dscreen=Audio196481 for the other one). Prints the rows the list shows and saves a PNG
 * of the screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		String screenName = System.getProperty("screen", "Audio196478");
		// An unknown screen name throws ClassNotFoundException before anything is built.
		Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + screenName)
				.asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(screenClass).setup().get();
		// The services the screen starts, such as its playlist manager, run now.
		host.deliverStartedIntents();
		View root = screen.getWindow().getDecorView();
		// EXACTLY specs fix the window at 720 by 1280 whatever the views ask for; rowTitles below
		// lays out the list again at its own size.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		System.out.println(screen.getTitle() + ":");
		for (String title : LauncherScreenTest.rowTitles((RecyclerView) screen.findViewById(R.id.recycler))) {
			System.out.println("  " + title);
		}
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// An empty list skips the tap, so a screen with no rows still gets its rows printed and
		// its picture saved.
		if (list.getChildCount() > 0) {
			// One tap on the first row, then the title the screen shows.
			list.getChildAt(0).performClick();
			host.deliverStartedIntents();
			shadowOf(Looper.getMainLooper()).idle();
			TextView title = (TextView) screen.findViewById(R.id.track_title);
			// The title view may be absent from this screen's layout, in which case nothing is
			// printed after the label.
			System.out.println("Playing: " + (title != null ? title.getText() : ""));
			// The window is laid out again after the tap, so views changed by playback are
			// positioned before drawing.
			root.layout(0, 0, 720, 1280);
		}
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// target/ must exist under the working directory, or FileOutputStream throws.
		String path = "target/" + screenName + ".png";
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + path);
	}
}
