package com.minevel.Utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Fired by the alarm UtilitiesClass.addLocalReminder sets: posts the reminder's text as a
 * notification that opens the app.
 */
public class ReminderReceiver extends BroadcastReceiver {

	public static final String TEXT = "text";
	private static final String CHANNEL = "reminders";

	@Override
	public void onReceive(Context context, Intent intent) {
		Notification.Builder builder = notificationBuilder(context, CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT);
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(intent.getStringExtra(TEXT))
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
	}

	/**
	 * A builder for a notification of the given channel, which is made first where the system
	 * has channels.
	 */
	static Notification.Builder notificationBuilder(Context context, String channel, String name, int importance) {
		if (Build.VERSION.SDK_INT < 26)
			return new Notification.Builder(context);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(channel, name, importance));
		return new Notification.Builder(context, channel);
	}
}
