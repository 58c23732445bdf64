/*
 * Clients bind, get the instance through MyBinder.getService, start a run with shareMivoro, then
 * poll getProgress and isFinished. shareMivoro resets progress and isCompleted, and the runnable
 * then advances them on the thread whose looper the Handler took when the service was created.
 */
package com.dorsaza.mivoro.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.dorsaza.mivoro.objects.Person;
import com.mivoro.api.models.Song;
import com.mivoro.api.models.Theme;

import java.util.ArrayList;

/**
 * Bound service that simulates share progress. A Handler counts progress from 1 to 100, one step
 * every 150 ms.
 */
public class SendMivoro extends Service {

	private String textForSharing;
	private int progress = 0;
	private Handler handler = new Handler();
	/**
	 * Starts true, so isFinished reports done before any share has run.
	 */
	private boolean isCompleted = true;

	// settings Binder Object
	private final IBinder mBinder = new MyBinder();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class MyBinder extends Binder {
		public SendMivoro getService() {
			return SendMivoro.this;
		}
	}

	@Override
	public void onDestroy() {
		// Drops pending ticks so the runnable cannot fire after the service is destroyed.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	public void sendMivoro(ArrayList<Person> people, Song song, Theme theme, String path, String msg, String user_token, int domain, long replyMivoroId, boolean isShared) {


	}

	public boolean isFinished() {

		return isCompleted;
	}

	public void shareMivoro(String shareLink) {

		textForSharing = shareLink;


		progress = 0;
		isCompleted = false;
		handler.post(runnable);
	}

	public int getProgress() {
		return progress;
	}

	public String getShareLink() {
		return textForSharing;
	}

	Runnable runnable = new Runnable() {
		public void run() {

			progress++;

			// The first tick runs at once and 99 delayed ticks follow, so progress reaches 100
			// after about 99 × 150 ms = 14.85 s.
			if (progress < 100) {
				handler.postDelayed(runnable, 150);
			} else {
				isCompleted = true;
				handler.removeCallbacks(runnable);
			}

		}
	};
}
