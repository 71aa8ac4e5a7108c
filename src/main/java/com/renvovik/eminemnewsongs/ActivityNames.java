package com.renvovik.eminemnewsongs;

import android.content.Context;
import android.content.res.Resources;

/** Titles of the app's screens, by their index in activity_000_classes. */
public final class ActivityNames {

	private ActivityNames() {}

	/**
	 * The string "<class>_activity_title" of the screen at index; the class name when it has no
	 * title, and the app's label for an index outside the list.
	 */
	static String getActivityName(Context context, int index) {
		Resources resources = context.getResources();
		String[] classNames = resources.getStringArray(R.array.activity_000_classes);
		// An index out of range, negative included, gives the app's label instead of throwing.
		if (index < 0 || index >= classNames.length)
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		// getIdentifier returns 0 when no such string exists; e.g. class "Foo" looks up
		// "Foo_activity_title".
		int titleId = resources.getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
		return titleId != 0 ? resources.getString(titleId) : classNames[index];
	}
}
