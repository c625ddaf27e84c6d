package com.gallenix.pjmilenia;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class UnableToGetInfoRunnable implements Runnable {

	UnableToGetInfoRunnable(Audio414461 pma) {
		this.owner = pma;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio414461 owner;	

}
