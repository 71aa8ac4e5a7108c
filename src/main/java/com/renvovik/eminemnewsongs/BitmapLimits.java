package com.renvovik.eminemnewsongs;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, recorded by
 * MaxTextureSizeLinearLayout on its first draw. Until then, the size every GPU supports.
 */
public final class BitmapLimits {
	/**
	 * Not final, so the first draw can overwrite both limits; read them after that draw.
	 */
	static int maxWidth = 2048;
	static int maxHeight = 2048;

	private BitmapLimits() {}
}
