package com.renvovik.eminemnewsongs;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	/**
	 * Makes Glide decode bitmaps as ARGB_8888 instead of its default format.
	 */
	@Override
	public final void a(f_2 builder) {
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
