package com.minevel.Utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class MusicService extends Service {

	public enum State {Stopped, Loading, Playing, Paused}

	private static final String CHANNEL = "music";

	public State mState = State.Stopped;
	public String artist;
	public String song;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Posts (or refreshes) the player's notification: the song, its artist and the player's state.
	 */
	public void updateNotification(String artist, String song, String state) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Music", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL);
		} else
			builder = new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(song)
				.setContentText(artist)
				.setSubText(state)
				.setOngoing(true);
		manager.notify(2, builder.build());
	}
}
