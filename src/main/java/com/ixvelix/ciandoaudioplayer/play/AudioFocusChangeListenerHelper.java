/*
 * Requests and abandons audio focus for the music stream, registering this helper as the change
 * listener. It turns the platform's focus-change codes into gained or lost callbacks and passes on
 * whether ducking is allowed.
 */
package com.ixvelix.ciandoaudioplayer.play;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusChangeListenerHelper implements AudioManager.OnAudioFocusChangeListener {

	MusicFocusChangeListener mFocusable;
	AudioManager mAM;
	public AudioFocusChangeListenerHelper(Context ctx, MusicFocusChangeListener focusable) {
		mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}
	
	/**
	 * Returns true only if focus is granted at once. Later changes arrive through
	 * onAudioFocusChange.
	 */
	public boolean requestFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}
	
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// With a null listener, focus changes do nothing. Transient and permanent losses both
		// report canDuck as false, and other codes are ignored.
		if(null != mFocusable){
          switch(focusChange){
          case AudioManager.AUDIOFOCUS_GAIN:
        	  mFocusable.onGainedAudioFocus();
        	  break;
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        	  mFocusable.onLostAudioFocus(true);
        	  break;
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          case AudioManager.AUDIOFOCUS_LOSS:
        	  mFocusable.onLostAudioFocus(false);
        	  break;
          default:
        	  break;
          }
		}
	}
}
