/*
 * Stand-in for Glide's module interface, by the shrunk name this app uses: a module changes the
 * builder's options before Glide is built.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
	void a(f_2 builder);
}
