/*
 * Stand-in for the Android support library's MenuItemCompat: only the two members this app calls
 * (b shows an indeterminate progress spinner in place of a menu item, a restores the item),
 * handing on to the platform MenuItem's action view.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {

	public static void b(MenuItem item) {
		// A MenuItem holds no Context; a platform layout set as its action view is inflated in
		// the menu's own context, which then builds the spinner.
		item.setActionView(android.R.layout.simple_list_item_1);
		item.setActionView(new ProgressBar(item.getActionView().getContext()));
	}

	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
