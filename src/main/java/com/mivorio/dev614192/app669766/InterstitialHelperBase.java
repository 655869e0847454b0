package com.mivorio.dev614192.app669766;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	private static AudioServiceReceiver audioStateReceiver;
	static AudioItem currentItem;
	static boolean audioStopped, awaitingCurrentItem;
	static Context appContext;
	private Runnable pendingAction;
	boolean adsEnabled = true;

	protected abstract int getAdState ();

	protected abstract boolean canShowAd (Activity activity);

	protected abstract boolean hasCachedAd ();

	protected abstract boolean displayAd (Activity activity);

	protected void onActivityReady (Activity activity) {
		// Callback for subclasses
	}

	private void runPendingAction () {
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared after running so a later finish call cannot repeat it. If run() throws, the
			// action stays set.
			pendingAction = null;
		}
	}

	// Runs the pending action if the ad is showing or has failed.
	protected final void finishAd () {
		if (getAdState() == AdState.SHOWING || getAdState() == AdState.FAILED) { runPendingAction(); }
		AdManager.onInterstitialFinished();
	}

	// Runs the pending action only if the ad has failed.
	protected final void finishFailedAd () {
		if (getAdState() == AdState.FAILED) { runPendingAction(); }
		AdManager.onInterstitialFinished();
	}

	static void registerAudioReceiver (Context context) {
		// The receiver is static and shared, so only one is registered no matter how many helpers
		// call this.
		if (audioStateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614192.app669766.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioStateReceiver, intentFilter);
		}
	}

	static void unregisterAudioReceiver (Context context) {
		if (audioStateReceiver != null) {
			try {
				context.unregisterReceiver(audioStateReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Cleared even when unregistering throws, so a later register call can create a new
			// receiver.
			audioStateReceiver = null;
		}
	}

	public final boolean show (Activity activity, Runnable action) {
		// Set the pending action to be run. This action will be run once the ad is closed
		// or immediately if there is a problem displaying the ad
		pendingAction = action;

		// With ads disabled the action runs at once and no ad is displayed.
		if (getAdState() == AdState.DISABLED) {
			runPendingAction();
			AdManager.onInterstitialFinished();
			return false;
		}

		// Display the interstitial
		boolean showingAd = displayAd(activity);
		// A NON_BLOCKING ad does not hold up the caller, so the action runs now rather than when
		// the ad closes.
		if (!showingAd || getAdState() == AdState.NON_BLOCKING) {
			runPendingAction();
			AdManager.onInterstitialFinished();
		}
		return showingAd;
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			if (intent == null || !"com.mivorio.dev614192.app669766.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				return;
			}
			String stateStr = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.STATE");
			switch (AudioService.PlaybackState.valueOf(stateStr)) {
				case Paused:
					// The item is captured once per request, from the first Paused broadcast after
					// the flag is set.
					if (awaitingCurrentItem) {
						currentItem = intent.getParcelableExtra("com.mivorio.dev614192.app669766.extra.CURRENT_ITEM");
						awaitingCurrentItem = false;
					}
					break;
				default:
					break;
			}
		}
	}
}
