/*
 * Sends the C2DM unregister intent to the Google services package and clears pushRequested at
 * once, without waiting for any reply.
 */
package com.minevel.PushNotifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.minevel.Main.GlobalSettings;

public class APCPushNotifications {

	/**
	 * Asks the push service to unregister this app.
	 */
	public static void stopRegisterAPN(Context context) {
		Intent unregister = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregister.setPackage("com.google.android.gsf");
		// The app extra is a PendingIntent that tells the push service which app asks.
		unregister.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		context.startService(unregister);
		GlobalSettings.pushRequested = false;
	}
}
