/*
 * Runs a caller's pending action at a moment chosen by the subclass through getState, and tells
 * AdController when each interstitial is finished. show stores the action, then runs it before
 * tryShow, after it, or on failure. onError and onClosed, called by subclasses, run it for the
 * ON_ERROR and ON_CLOSE timings. A static receiver, registered once, listens for audio service
 * state changes; when a pause arrives while awaitingItem is set, it stores the paused item in
 * currentItem.
 */
package com.renvovik.eminemnewsongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	static boolean awaitingItem;
	static boolean paused;
	static AudioItem currentItem;
	static Context appContext;
	/**
	 * Shared by all instances; null means no receiver is registered.
	 */
	private static AudioServiceReceiver receiver;
	private Runnable pendingAction;
	boolean enabled = true;

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || (!"com.renvovik.eminemnewsongs.broadcast.STATE_CHANGED".equals(intent.getAction())))
				return;
			String state = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.STATE");
			// valueOf throws when the state extra is missing or names no PlaybackState constant.
			switch(AudioService.PlaybackState.valueOf(state)) {
			case Paused:
				if (awaitingItem) {
					AudioItem item = intent.getParcelableExtra("com.renvovik.eminemnewsongs.extra.CURRENT_ITEM");
					InterstitialHelperBase.currentItem = item;
					awaitingItem = false;
				}
				break;
			default:
				break;
			}
		}
	}

	protected abstract boolean canShow(Activity context);

	static void registerReceiver(Context context) {
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("com.renvovik.eminemnewsongs.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Cleared even when unregistering threw, so a later registerReceiver registers afresh.
			receiver = null;
		}
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared after running, so the action runs at most once per show.
			pendingAction = null;
		}
	}

	/**
	 * With ON_CLOSE timing and a successful tryShow, the action stays stored until onClosed runs
	 * it; if tryShow fails, it runs here straight away.
	 */
	public final boolean show(Activity context, Runnable pendingAction) {
		this.pendingAction = pendingAction;
		if (getState() == ActionTiming.BEFORE_SHOW) {
			runPendingAction();
			AdController.onInterstitialFinished();
		}
		boolean success = tryShow(context);
		if (!success || getState() == ActionTiming.AFTER_SHOW) {
			runPendingAction();
			AdController.onInterstitialFinished();
		}
		return success;
	}

	protected abstract boolean isReady();
	protected abstract int getState();
	protected abstract boolean tryShow(Activity context);
	protected abstract void load();

	protected void onDismissed() {}

	protected final void onError() {
		final int state = getState();
		// The ON_CLOSE timing also runs the action on error, not only ON_ERROR.
		if (state == ActionTiming.ON_ERROR || state == ActionTiming.ON_CLOSE)
			runPendingAction();
		AdController.onInterstitialFinished();
	}

	protected final void onClosed() {
		final int state = getState();
		if (state == ActionTiming.ON_CLOSE)
			runPendingAction();
		AdController.onInterstitialFinished();
	}

}
