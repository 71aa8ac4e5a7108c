package com.renvovik.eminemnewsongs;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content and the theme's action bar up, and hands the bar's
 * colour to the subclass once the screen is built.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Tells whether an activity has a parent screen to go up to: any screen of
	 * activity_000_classes but the first, which is the app's root.
	 */
	public static class ParentNavigator {
		public boolean canNavigate(Activity activity, String style) {
			if (!(activity instanceof AndromoActivity))
				return false;
			// The class list comes from the activity itself, so each subclass decides which
			// screens count.
			String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
			String className = activity.getClass().getName();
			String packageName = activity.getPackageName() + ".";
			// Starts at 1: index 0 is the root screen, which has no parent.
			for (int i = 1; i < classNames.length; i++) {
				// The array holds names relative to the package, so the full name is rebuilt
				// before comparing.
				if (className.equals(packageName + classNames[i]))
					return true;
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass builds its screen here, before the action bar is set up.
		setContentView();
		ActionBar actionBar = getActionBar();
		// A theme without an action bar gives null; then neither up navigation nor hiding applies.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/** The bar's colour is known once the subclass has built its screen in onCreate. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 as the swatch: the subclass takes its foreground colour from the toolbar theme.
		onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	protected void onToolbarSwatchReady(int color, int swatchColor) {}

	/** Shows the menu the subclass has filled; the base adds no items of its own. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extra) {
		return super.onCreateOptionsMenu(menu);
	}

	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean getHandleCustomWindowColor();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	protected abstract boolean isToolbarEnabled();
	protected abstract void setContentView();
}
