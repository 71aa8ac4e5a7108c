/*
 * Stand-in for Glide's builder, by the shrunk name this app uses: only the decode format option
 * (field g) that the app's module sets.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
	public DecodeFormat g;
}
