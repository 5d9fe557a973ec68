package ru.quasatec.player;

import android.app.Activity;
import android.media.AudioManager;

/**
 * The sound side of the native player: while the player's activity is in front, the volume keys
 * control the music stream that the player plays on.
 */
public class AudioThread {

	private Activity mParent;

	public AudioThread(Activity parent) {
		mParent = parent;
		mParent.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
}
