/*
 * Helpers that read values from a context's theme: a referenced resource id, a themed wrapper
 * context and text colours.
 */
package com.mivorio.dev614192.app669766;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
	/**
	 * The resource a theme attribute points at, or 0.
	 */
	static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so references are followed to the final resource; resourceId is 0
		// when the attribute holds a literal value rather than a resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	static int getPrimaryTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or the given colour where the theme has none.
	 */
	static int getSecondaryTextColor(Context context, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		int color = a.getColor(0, fallback);
		// Each TypedArray is recycled after reading, as the framework requires, so it can go back
		// to its pool.
		a.recycle();
		return color;
	}

	static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		// An attribute the theme lacks resolves to 0, which as a colour is fully transparent.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
