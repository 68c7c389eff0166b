/*
 * Callback that, once track info is ready, removes dialog 3 and fills the Audio496485 track-info
 * fields from the result and the item. It then binds the fields, resets the views and shows dialog
 * 2.
 */
package com.cydevia.laguhijaudaun;

final class AudioInfoCallback implements TrackInfoCallback {
	final Audio496485 audio;
	final AudioItem   item;
	
	AudioInfoCallback(Audio496485 theAudio, AudioItem theItem){
		audio = theAudio;
		item  = theItem;
	}
	
	@Override
	public final void onInfoReady(TrackInfoResult result){
		audio.removeDialog(3);

		Audio496485.clearTrackInfo(audio);			
		
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null; the title
		// and description always come from the item.
		if (result != null){
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum  = result.album;
			audio.trackInfoYear   = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}
		audio.trackInfoShoutcast  = "";
		audio.trackInfoDescription = item.description;
		
		Audio496485.bindTrackInfo(audio);
		
		audio.showingTrackInfo = true;
		Audio496485.resetTrackInfoViews(audio);
		audio.showDialog(2);
	}
}
