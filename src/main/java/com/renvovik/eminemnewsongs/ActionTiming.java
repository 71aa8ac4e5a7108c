package com.renvovik.eminemnewsongs;

/**
 * When an interstitial helper runs the caller's pending action: before the ad shows, right after
 * it shows, on an error, or when it closes.
 */
public final class ActionTiming {
	/**
	 * Plain int codes; callers compare against these exact values, so keep them distinct.
	 */
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_ERROR = 2;
	public static final int ON_CLOSE = 3;

	private ActionTiming() {}
}
