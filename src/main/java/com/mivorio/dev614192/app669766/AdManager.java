/*
 * Keeps one shared interstitial helper, which init creates, while the banner, resume and finish
 * calls do nothing. Call init before reading interstitial, because the field stays null until
 * then.
 */
package com.mivorio.dev614192.app669766;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: it shows no ad, so the screens' ad area
 * stays empty.
 */
final class AdManager {
	static InterstitialHelperBase interstitial;

	static void init() {
		interstitial = new StandInInterstitial();
	}

	static void showBanner(Activity activity, LinearLayout adLayout) {
	}

	static void resume() {
	}

	static void onInterstitialFinished() {
	}
}
