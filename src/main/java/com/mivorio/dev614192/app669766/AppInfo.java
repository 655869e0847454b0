/*
 * Resolves the app's display name. A label resource id other than 0 or -1 is read as a string;
 * otherwise the package manager loads the label.
 */
package com.mivorio.dev614192.app669766;

import android.content.Context;

final class AppInfo {
	/**
	 * The string resource of the app's name, as the manifest gives it.
	 */
	static int getNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getName(Context context, int nameId) {
		return nameId != 0 && nameId != -1 ? context.getString(nameId)
				: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
