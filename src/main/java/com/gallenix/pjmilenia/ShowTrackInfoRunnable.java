package com.gallenix.pjmilenia;

/**
 * Shows the info dialog with only title and description, leaving the metadata fields blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	ShowTrackInfoRunnable(Audio414461 pma, AudioItem cti) {
		this.owner = pma;
		this.item = cti;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		// The old dialogs are cleared before the fields are set, so the next showDialog(2) starts
		// from new state.
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
	
	private final AudioItem item;
	private final Audio414461 owner;

}
