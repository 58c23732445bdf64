/*
 * Keeps one MediaPlayer for the app's audio and drives it through a load, ready and play cycle. A
 * bound screen gets the service through MyBinder, registers itself with setLoadingInterface, calls
 * changeSong and waits for onFinishedLoading before calling playMusic. The player's own callbacks,
 * onPrepared, onCompletion and onError, report back through that same listener. isPrepared and
 * currentUrl are the shared state: changeSong clears readiness, onPrepared sets it, and onError
 * clears both so that asking again for the same url reloads it.
 */
package com.dorsaza.mivoro.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that streams one song at a time with a MediaPlayer. changeSong only loads the
 * song; the bound screen is told through OnServiceLoading when it is ready and starts it with
 * playMusic itself.
 */
public class PlayMusic extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Null until the first changeSong, then reused through reset; onDestroy releases it and sets
	 * it back to null. Play, pause and isPlaying test isPrepared first, which is false until a
	 * song loads, so they never touch a null player.
	 */
	private MediaPlayer mediaPlayer;
	private OnServiceLoading callbackLoading;
	/**
	 * URL of the song in the player, and whether it has finished preparing. play and pause do
	 * nothing until it has.
	 */
	private String currentUrl;
	private boolean isPrepared = false;

	// settings Binder Object
	private final IBinder mBinder = new MyBinder();

	public interface OnServiceLoading {
		public void onFinishedLoading();

		public void onFinishedPlaying();

		public void onSongCrashed();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the system recreates the service after killing it.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class MyBinder extends Binder {
		public PlayMusic getService() {
			return PlayMusic.this;
		}
	}

	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Only one screen is told about loading at a time; the last one to call this wins.
	 */
	public void setLoadingInterface(OnServiceLoading callback) {
		this.callbackLoading = callback;
	}

	/**
	 * Loads the song behind url without starting it. Asking again for the song that is already
	 * loaded does not reload it: the listener hears at once that it is ready, and playMusic goes
	 * on from where it was paused.
	 */
	public void changeSong(String url) {
		// The isPrepared test matters: a repeated url whose first prepare is still running falls
		// through and starts loading again, rather than reporting ready too early.
		if (url != null && url.equals(currentUrl) && isPrepared) {
			if (callbackLoading != null)
				callbackLoading.onFinishedLoading();
			return;
		}

		currentUrl = url;
		// Cleared before reset so that play and pause ignore the player while it has nothing
		// prepared.
		isPrepared = false;

		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		} else
			mediaPlayer.reset();

		// A null or unreadable url fails here, before anything is prepared.
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			// Forgetting the url makes the next request for the same song load it again instead of
			// taking the shortcut above.
			currentUrl = null;
			if (callbackLoading != null)
				callbackLoading.onSongCrashed();
		}
	}

	public void playMusic() {
		// isPrepared is checked first so the player's state is never queried before a song has
		// loaded.
		if (isPrepared && !mediaPlayer.isPlaying())
			mediaPlayer.start();
	}

	/**
	 * Safe to call when nothing is loaded or playing.
	 */
	public void pauseMusic() {
		if (isPrepared && mediaPlayer.isPlaying())
			mediaPlayer.pause();
	}

	public boolean isPlaying() {
		return isPrepared && mediaPlayer.isPlaying();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set before the listener is told, so a listener that calls playMusic at once finds the
		// player ready.
		isPrepared = true;
		if (callbackLoading != null)
			callbackLoading.onFinishedLoading();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (callbackLoading != null)
			callbackLoading.onFinishedPlaying();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The player is now in its error state; the next changeSong resets it.
		isPrepared = false;
		currentUrl = null;
		if (callbackLoading != null)
			callbackLoading.onSongCrashed();
		// Handled here, so the player does not also report a completion.
		return true;
	}
}
