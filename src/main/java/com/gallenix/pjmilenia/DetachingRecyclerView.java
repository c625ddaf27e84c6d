/*
 * A RecyclerView that, after the normal detach work, swaps its adapter for null and removes and
 * recycles its current item views, so a detached list keeps neither. Its three constructors only
 * pass through to RecyclerView.
 */
package com.gallenix.pjmilenia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Drop the adapter once the view leaves the window.
		swapAdapter(null, true);
	}

}
