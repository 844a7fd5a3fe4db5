package com.minevel.Utilities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MusicService extends Service {

	public enum State {Stopped, Loading, Playing, Paused}

	public State mState = State.Stopped;
	public String artist;
	public String song;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void updateNotification(String artist, String song, String state) {
	}
}
