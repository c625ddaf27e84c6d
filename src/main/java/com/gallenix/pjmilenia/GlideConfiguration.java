package com.gallenix.pjmilenia;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	/**
	 * Sets the decode format to PREFER_ARGB_8888.
	 */
	@Override
	public final void a(f_2 builder) {
		// Decodes images in 32-bit ARGB_8888 where possible.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
