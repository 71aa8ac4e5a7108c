package com.renvovik.eminemnewsongs;

final class ObjectUtils {
	private ObjectUtils() {
	}

	// Null-safe equality: two nulls are equal, a null and a value are not.
	static boolean equal(Object a, Object b) {
		// Uses a's equals, so an asymmetric equals can make equal(a, b) differ from equal(b, a).
		return a == b || (a != null && a.equals(b));
	}
}
