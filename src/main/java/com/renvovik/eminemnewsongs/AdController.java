package com.renvovik.eminemnewsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import adnetwork.AdNetwork;

/**
 * Puts the ad network's banner into the screen's ad area. The area stays empty and gone until a
 * banner arrives, so a missing ad leaves the rest of the screen as it is.
 */
public final class AdController {

	/**
	 * Weak references let a finished screen and its views be collected; resume() then finds null
	 * and does nothing.
	 */
	private static WeakReference<Activity> activityRef;
	private static WeakReference<LinearLayout> adLayoutRef;

	private AdController() {}

	static void load(Activity activity, LinearLayout adLayout) {
		// A screen without an ad area keeps the earlier references, so resume() still targets the
		// last area loaded.
		if (adLayout == null)
			return;
		activityRef = new WeakReference<>(activity);
		adLayoutRef = new WeakReference<>(adLayout);
		requestBanner(activity, adLayout);
	}

	/** Asks again for a banner for the ad area last loaded, when its activity is still around. */
	static void resume() {
		Activity activity = activityRef != null ? activityRef.get() : null;
		LinearLayout adLayout = adLayoutRef != null ? adLayoutRef.get() : null;
		if (activity != null && !activity.isFinishing() && adLayout != null)
			requestBanner(activity, adLayout);
	}

	/** A full-screen ad has gone: the banner comes back. */
	static void onInterstitialFinished() {
		resume();
	}

	private static void requestBanner(Activity activity, LinearLayout adLayout) {
		// Cleared and hidden first, so a repeated request never stacks a second banner in the
		// area.
		adLayout.removeAllViews();
		adLayout.setVisibility(View.GONE);
		// with no fill the ad area stays empty and gone
		View banner = AdNetwork.loadBanner(activity);
		if (banner != null) {
			adLayout.addView(banner);
			adLayout.setVisibility(View.VISIBLE);
		}
	}
}
