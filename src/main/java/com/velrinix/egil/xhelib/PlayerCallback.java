package com.velrinix.egil.xhelib;

import android.media.AudioTrack;

/**
 * When playback runs through playAsync, these methods are called on the player's background
 * thread, not on the caller's thread.
 */
public interface PlayerCallback {
	// callback when audio track was created.
	public void playerAudioTrackCreated(AudioTrack aTrack);
	// callback when player was started (before the first packet is played)
	public void playerStarted();
	// callback when player was stopped
	public void playerStopped();
	// callback when player has to be restarted (decoding failed)
	public void restart();
	// callback when stream reader was stopped. Callback will be called only if player has not stopped 
	public void readerStopped();
	// callback when player caught an error and has to stop it work. 
	public void playerException(Throwable e);
}
