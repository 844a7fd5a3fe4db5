package com.minevel.Utilities;

import android.util.Log;

import com.minevel.Main.GlobalSettings;

/**
 * Debug output: written to the android log unless the app runs as Live.
 */
public class DebugClass {

	public static void Log(String message) {
		if (GlobalSettings.DEBUG != GlobalSettings.DebugType.Live)
			Log.d("Minevel", message);
	}

	public static void finish() {
		Log("finished");
	}
}
