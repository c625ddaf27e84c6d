package com.gallenix.pjmilenia;

/**
 * Shows the info dialog with only title and description, leaving the metadata fields blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	ShowTrackInfoRunnable(Audio414461 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		// The old dialogs are cleared before the fields are set, so that the next info dialog starts
		// from new state.
		owner.removeDialog(Audio414461.GETTING_TRACK_INFO_DIALOG);
		owner.dismissTrackInfoDialog();
		owner.dismissProgressDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.setupTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio414461.TRACK_INFO_DIALOG);
	}
	
	private final AudioItem item;
	private final Audio414461 owner;

}
