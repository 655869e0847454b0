/*
 * Stand-in interstitial: no ad service can be had here, so this one never has an ad to show. Its
 * show() flow runs the pending action at once and tells AdManager the interstitial is finished.
 */
package com.mivorio.dev614192.app669766;

import android.app.Activity;

class StandInInterstitial extends InterstitialHelperBase {
	@Override
	protected int getAdState() {
		// Always FAILED, whereas a real ad network's interstitial would load an ad.
		return AdState.FAILED;
	}

	@Override
	protected boolean canShowAd(Activity activity) {
		return false;
	}

	@Override
	protected boolean hasCachedAd() {
		return false;
	}

	@Override
	protected boolean displayAd(Activity activity) {
		return false;
	}
}
