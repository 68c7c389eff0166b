/*
 * Runnable that removes dialog 3 and then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.cydevia.laguhijaudaun;

import android.widget.Toast;

final class AudioToastTask implements Runnable {
	final Audio496485 audio;
	
	AudioToastTask(Audio496485 theAudio){
		audio = theAudio;
	}
	
	@Override
	public final void run(){
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
