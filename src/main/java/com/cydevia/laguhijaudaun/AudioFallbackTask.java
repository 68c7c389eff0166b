/*
 * Runnable that fills the Audio496485 track-info fields from the playlist item alone, leaving
 * artist, album, year and shoutcast empty, then binds them and shows dialog 2 after removing
 * dialog 3.
 */
package com.cydevia.laguhijaudaun;

final class AudioFallbackTask implements Runnable {
	final Audio496485 audio;
	final AudioItem   item;
	
	AudioFallbackTask(Audio496485 theAudio, AudioItem currentAudioItem){
		audio = theAudio;
		item  = currentAudioItem;
	}
	
	@Override
	public final void run(){
		// show the info held by the playlist item
		audio.removeDialog(3);
						
		// Clearing and resetting come first, so nothing from an earlier track survives into the
		// fields written below.
		Audio496485.clearTrackInfo(audio);
		Audio496485.resetTrackInfoViews(audio);
		
		audio.trackInfoTitle       = item.title;
		audio.trackInfoArtist      = "";
		audio.trackInfoAlbum       = "";
		audio.trackInfoYear        = "";
		audio.trackInfoShoutcast   = "";
		audio.trackInfoDescription = item.description;
		
		Audio496485.bindTrackInfo(audio);
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
