/*
 * Stand-in for the Android support library's ActivityCompat: only the members this app calls,
 * handing on to the Activity's own runtime-permission methods.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		// No API level check here: below API 23 the Activity lacks this method, where the library
		// returns false.
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
