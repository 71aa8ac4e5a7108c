package com.renvovik.eminemnewsongs;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	/**
	 * Makes Glide decode bitmaps as ARGB_8888 instead of its default format.
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	/** The module changes only the options; it registers no components of its own. */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
