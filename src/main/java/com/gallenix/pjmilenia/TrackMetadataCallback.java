/*
 * Every call overwrites all the info fields on the owner. Artist, album and year become empty
 * strings when metadata is null, and infoShoutcast is always cleared. The progress dialog is
 * dismissed only after setupTrackInfoDialog, right before TRACK_INFO_DIALOG is shown.
 */
package com.gallenix.pjmilenia;

/**
 * Fills the track info fields from the metadata and shows the info dialog in place of the progress
 * dialog.
 */
final class TrackMetadataCallback implements MetadataCallback {	

	TrackMetadataCallback(Audio414461 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(Audio414461.GETTING_TRACK_INFO_DIALOG);
		owner.dismissTrackInfoDialog();
		owner.infoTitle = item.title;
		if (metadata != null) {
			owner.infoArtist = metadata.artist;
			owner.infoAlbum = metadata.album;
			owner.infoYear = metadata.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.setupTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.dismissProgressDialog();
		owner.showDialog(Audio414461.TRACK_INFO_DIALOG);
	}			

	private final AudioItem item;
	private final Audio414461 owner;
	
}
