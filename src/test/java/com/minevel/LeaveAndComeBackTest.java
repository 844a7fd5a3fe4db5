/*
 * Tests what pressing back at the root and stopping and restarting the activity do. Most tests
 * start the app, act, and assert on the activity, the killed-process record, started and stopped
 * services, alarms and notifications. back() presses back, settles and returns the newest dialog,
 * and click() taps one of its buttons and settles. GlobalSettings fields are static and outlive a
 * test, so reset() puts back the ones these tests change.
 */
package com.minevel;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.MusicService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LeaveAndComeBackTest extends AppTest {

	/**
	 * Runs after each test so apn, testMode, the media controller and the music intent set here
	 * don't reach the next test. It also clears the killed-process record.
	 */
	@After
	public void reset() {
		GlobalSettings.apn = false;
		GlobalSettings.testMode = false;
		GlobalSettings.mediaController = null;
		GlobalSettings.musicServiceIntent = null;
		ShadowProcess.clearKilledProcesses();
	}

	private AlertDialog back() {
		activity.onBackPressed();
		settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		settle();
	}

	@Test
	public void backAtRootAsksAndYesExitsAndUnregistersPush() {
		startApp();
		AlertDialog dialog = back();
		assertEquals("Exit the application?", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		GlobalSettings.apn = true;
		GlobalSettings.pushRequested = true;
		GlobalSettings.musicServiceIntent = new Intent(activity, MusicService.class);
		click(back(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// getNextStartedService pops the oldest started intent, so the unregister intent has to be
		// the first service started.
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(activity).getNextStartedService().getAction());
		assertFalse(GlobalSettings.pushRequested);
		assertEquals(MusicService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void pushIsUnregisteredOnlyWithApnOrTestMode() {
		startApp();
		click(back(), AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(activity).getNextStartedService());
		startApp();
		GlobalSettings.testMode = true;
		click(back(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(activity).getNextStartedService().getAction());
	}

	@Test
	public void playingMusicKeepsRunningWithItsNotification() {
		startApp();
		MusicService music = Robolectric.setupService(MusicService.class);
		// The state is set directly, so no audio is played.
		music.mState = MusicService.State.Playing;
		music.artist = "Band";
		music.song = "Tune";
		GlobalSettings.mediaController = music;
		click(back(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		Notification n = notifications().get(0);
		assertEquals("Tune", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Band", n.extras.getString(Notification.EXTRA_TEXT));
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Models leaving the app and coming back; settle lets the work posted by resume run.
	 */
	private void stopAndComeBack() {
		controller.pause().stop().restart().resume();
		settle();
	}

	@Test
	public void comingBackFromStopLeavesOneReminderThatNotifies() {
		startApp();
		GlobalSettings.shareParams.put("lrn", "We miss you");
		GlobalSettings.shareParams.put("lrd", "3");
		long before = System.currentTimeMillis();
		stopAndComeBack();
		stopAndComeBack();
		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() >= before + 3 * AlarmManager.INTERVAL_DAY);
		// fireAlarm delivers the alarm's intent, and settle lets it post the notification whose
		// text is the "lrn" value.
		alarms().fireAlarm(alarm);
		settle();
		assertEquals("We miss you", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void withoutDaysTheReminderIsDropped() {
		startApp();
		GlobalSettings.shareParams.put("lrn", "We miss you");
		GlobalSettings.shareParams.put("lrd", "3");
		stopAndComeBack();
		GlobalSettings.shareParams.remove("lrd");
		stopAndComeBack();
		assertEquals(0, alarms().getScheduledAlarms().size());
	}
}
