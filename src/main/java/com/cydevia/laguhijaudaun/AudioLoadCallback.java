/*
 * Listener that hands a loaded TrackInfo, together with its item, to Audio496485.applyTrackInfo,
 * and keeps the bad HTML on some errors.
 */
package com.cydevia.laguhijaudaun;

final class AudioLoadCallback implements TrackInfoLoader.LoadResultListener {
	final Audio496485 audio;
	final AudioItem   item;
	
	AudioLoadCallback(Audio496485 theAudio, AudioItem theItem){
		audio = theAudio;
		item  = theItem;
	}
	
	@Override
	public final void onTrackLoaded(TrackInfo trackInfo){
		Audio496485.applyTrackInfo(audio, item, trackInfo);
	}
	
	@Override
	public final void onLoadError(String badHTML, int errorCode){
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		if (errorCode == -3 || errorCode == -1){
			audio.lastBadHtml = badHTML;
		}
	}
}
