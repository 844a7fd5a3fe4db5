package com.minevel.Utilities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Main.GlobalSettings;

public class UtilitiesClass {

	/**
	 * "RRGGBB", "RRGGBBAA" (alpha last) or "transparent".
	 */
	public static int getColorFromString(String color) {
		if (color.equalsIgnoreCase("transparent"))
			return Color.TRANSPARENT;
		if (color.startsWith("#"))
			color = color.substring(1);
		int rgb = Integer.parseInt(color.substring(0, 6), 16);
		int alpha = (color.length() >= 8) ? Integer.parseInt(color.substring(6, 8), 16) : 0xFF;
		return (alpha << 24) | rgb;
	}

	/**
	 * Black on light colours, white on dark ones.
	 */
	public static int ContrastColor(int color) {
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
	}

	public static int getTextAlignment(String alignment) {
		if (alignment.equals("l"))
			return Gravity.LEFT | Gravity.CENTER_VERTICAL;
		if (alignment.equals("r"))
			return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		return Gravity.CENTER;
	}

	public static int getAlignmentList(String alignment) {
		if (alignment.equals("l"))
			return RelativeLayout.ALIGN_PARENT_LEFT;
		if (alignment.equals("r"))
			return RelativeLayout.ALIGN_PARENT_RIGHT;
		if (alignment.equals("t"))
			return RelativeLayout.ALIGN_PARENT_TOP;
		if (alignment.equals("b"))
			return RelativeLayout.ALIGN_PARENT_BOTTOM;
		if (alignment.equals("c"))
			return RelativeLayout.CENTER_HORIZONTAL;
		return RelativeLayout.CENTER_IN_PARENT;
	}

	/**
	 * Converts pixels to the 320-wide units of the screen XML.
	 */
	public static int androidYToiPhone(int px, boolean scaleVertically) {
		float ratio = scaleVertically ? (GlobalSettings.mainHeight / 480f) : GlobalSettings.ratioForImages;
		return (int) (px / ratio);
	}

	/**
	 * "default", or a font shipped as assets/fonts/name.ttf.
	 */
	public static Typeface fontNamed(String name) {
		if (name.equals("default"))
			return Typeface.DEFAULT;
		try {
			return Typeface.createFromAsset(ACoreServices.getContext().getAssets(), "fonts/" + name + ".ttf");
		} catch (RuntimeException ex) {
			DebugClass.Log("font " + name + ": " + ex);
			return Typeface.DEFAULT;
		}
	}

	public static AlertDialog generateAlertDialog(Context context) {
		return new AlertDialog.Builder(context).create();
	}

	/**
	 * Form values are kept in the shared preferences, per form id.
	 */
	public static String getDataFromGID(String gid, String key, String defaultValue) {
		return GlobalSettings.sharedPreferences.getString("form-" + gid + "-" + key, defaultValue);
	}

	public static void putDataToGID(String gid, String key, String value) {
		GlobalSettings.sharedPreferences.edit().putString("form-" + gid + "-" + key, value).commit();
	}

	/**
	 * Reminds the user with a notification showing text after the given number of days; no
	 * reminder when either is null. One reminder at a time: the next one replaces it.
	 */
	public static void addLocalReminder(Context context, String text, String days) {
		if ((text == null) || (days == null))
			return;
		long at = System.currentTimeMillis() + Integer.parseInt(days.trim()) * AlarmManager.INTERVAL_DAY;
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at, reminderIntent(context, text));
	}

	public static void removeLocalReminder(Context context) {
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(reminderIntent(context, null));
	}

	/**
	 * The broadcast to ReminderReceiver; extras do not take part in matching, so the one made
	 * without text cancels the one made with it.
	 */
	private static PendingIntent reminderIntent(Context context, String text) {
		Intent intent = new Intent(context, ReminderReceiver.class);
		intent.putExtra(ReminderReceiver.TEXT, text);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void stopAnalytics(Activity activity) {
		if (GlobalSettings.googleTracker != null)
			GlobalSettings.googleTracker.stopSession();
	}
}
