/*
 * Stand-in for the Android support library's Fragment: the app has no fragments, but the image
 * loader's entry class names this type in its signatures, so the class must exist when it loads.
 */
package android.support.v4.app;

public class Fragment {
}
