/*
 * Fixes the onCreate sequence for every screen: the no-title feature when the toolbar is off, the
 * subclass's layout through setContentView(), the Up arrow when isParentReachable() is true, then
 * onToolbarSwatchReady(-1, -1). The other hooks return neutral defaults for screens to override,
 * and ParentChecker reads getParentClassNamesArray() to decide whether any parent class can be
 * loaded.
 */
package com.mivorio.dev614192.app669766;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Window;

/**
 * Frames every screen: the content view, the toolbar with its title and Up arrow, and the options
 * menu. Screens override the hooks below.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return "";
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected abstract void setContentView();

	/**
	 * Called once the toolbar's colours are known; -1 where there are none.
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content is set, so this comes before
		// super.onCreate and setContentView().
		if (!isToolbarEnabled()) {
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		setContentView();
		// Null when the theme or the no-title feature leaves the screen without an action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// No swatch is taken from artwork, so the screen keeps its theme's colours.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int titleId) {
		// AppCompat passes the title on to the toolbar.
		setTitle(titleId);
	}

	/**
	 * Returns the platform default for the menu, so the menu is still displayed.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Tells whether a screen can go up to a parent: one of the classes its array names must be part
	 * of this app.
	 */
	static class ParentChecker {
		/**
		 * Returns true at the first name Class.forName can load; an empty array or a screen that
		 * is not a MivorioActivity gives false.
		 */
		boolean isReachable(Activity activity, String style) {
			if (activity instanceof MivorioActivity) {
				for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
					try {
						Class.forName(className);
						return true;
					} catch (ClassNotFoundException e) {
						// not a screen of this app
					}
				}
			}
			return false;
		}
	}
}
