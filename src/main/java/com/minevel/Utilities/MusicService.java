/*
 * Holds the player's state, artist and song, and shows them in an ongoing notification on a
 * low-importance music channel. The service cannot be bound, because onBind returns null.
 */
package com.minevel.Utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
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
		Notification.Builder builder = ReminderReceiver.notificationBuilder(this, CHANNEL, "Music", NotificationManager.IMPORTANCE_LOW);
		// Notification id 2 differs from the reminders' id 1, so each call replaces this
		// notification instead of adding one, and the ongoing flag keeps the user from swiping it
		// away.
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(song)
				.setContentText(artist)
				.setSubText(state)
				.setOngoing(true);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2, builder.build());
	}
}
