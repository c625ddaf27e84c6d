/*
 * Passes a metadata lookup result to the owning Audio414461. Success calls onSuccessfulMetadata
 * with the item. A failure with code -1 or -3 stores the HTML in lastBadHtml, and other codes are
 * ignored.
 */
package com.gallenix.pjmilenia;

final class MetadataResultCallback implements ResultCallback {
	
	MetadataResultCallback(Audio414461 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult track) {
		owner.onSuccessfulMetadata(item, track);
	}

	@Override
	public final void onFailure(String html, int errorCode) {
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}	

	private final AudioItem item;
	private final Audio414461 owner;	 
	
}
