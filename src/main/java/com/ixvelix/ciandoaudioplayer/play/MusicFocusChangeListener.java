package com.ixvelix.ciandoaudioplayer.play;

/**
 * Receives focus gains and losses; canDuck true means playback may continue more quietly.
 */
public interface MusicFocusChangeListener {
	void onGainedAudioFocus();
	void onLostAudioFocus(boolean canDuck);
}
