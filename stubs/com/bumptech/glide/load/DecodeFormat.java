/*
 * Stand-in for Glide's DecodeFormat: the decode format the app's module sets.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
	PREFER_ARGB_8888
}
