/*
 * A Glide module that asks Glide to prefer full-color ARGB_8888 decoding when it builds its
 * instance, and registers no extra loaders or decoders.
 */
package com.gallenix.pjmilenia;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	/**
	 * Sets the decode format to PREFER_ARGB_8888.
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
