/*
 * Stand-in for the ad network the app's banner comes from (the real SDK is not rebuilt here): it
 * never has an ad, so every banner request reports no fill.
 */
package adnetwork;

import android.content.Context;
import android.view.View;

public class AdNetwork {

	/** A banner, or null: this stand-in never has one. */
	public static View loadBanner(Context context) {
		return null;
	}
}
