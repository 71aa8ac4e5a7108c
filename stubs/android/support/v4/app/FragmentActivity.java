/*
 * Stand-in for the Android support library's FragmentActivity: only the retain hook this app
 * overrides, handed on to the platform Activity's non-configuration instance.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// Returns the custom object itself; the library wraps it with its fragment state and reads
		// it back through getLastCustomNonConfigurationInstance.
		return onRetainCustomNonConfigurationInstance();
	}

	/** What the activity keeps across a configuration change; nothing unless a subclass says. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
}
