package com.renvovik.eminemnewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles out of the activity's theme. */
public final class ThemeAttributes {

	// sorted, as obtainStyledAttributes needs
	private static final int[] TEXT_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

	private ThemeAttributes() {}

	/** The resource (e.g. a style) the theme attribute points at, or 0 when the theme lacks it. */
	static int getThemeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, attribute references are followed down to the final resource.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/** The text colours of a style; readColor or readColorOrDefault reads and recycles them. */
	static TypedArray getStyle(Context context, int styleResId) {
		// The returned array must go to exactly one of readColor or readColorOrDefault, since each
		// recycles it.
		return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
	}

	/** The style's primary text colour (white when it has none). */
	static int readColor(TypedArray style) {
		// Index 0 is textColorPrimary, the first entry of TEXT_COLORS.
		int color = style.getColor(0, 0xFFFFFFFF);
		style.recycle();
		return color;
	}

	/** The style's secondary text colour, or defaultColor when it has none. */
	static int readColorOrDefault(TypedArray style, int defaultColor) {
		// Index 1 is textColorSecondary, the second entry of TEXT_COLORS.
		int color = style.getColor(1, defaultColor);
		style.recycle();
		return color;
	}

	/** The colour the theme attribute gives, or -1 (no colour) when the theme lacks it. */
	static int getColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}
}
