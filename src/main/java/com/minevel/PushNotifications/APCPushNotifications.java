package com.minevel.PushNotifications;

import android.content.Context;

public class APCPushNotifications {

	public static void stopRegisterAPN(Context context) {
	}
}
