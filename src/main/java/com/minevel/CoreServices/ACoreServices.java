/*
 * Holds the application context that init sets and getContext hands out, so init must run before
 * any asset is read through it. get performs a blocking HTTP GET and uses readAll to collect the
 * body into a byte array.
 */
package com.minevel.CoreServices;

import android.content.Context;

import com.minevel.Utilities.DebugClass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The application context and the one HTTP GET that screens and images use.
 */
public class ACoreServices {

	private static Context context;

	public static void init(Context applicationContext) {
		context = applicationContext;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Returns the body of a 200 answer, or null when the fetch fails.
	 */
	public static byte[] get(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Allows 10 s to connect and 20 s to read; a timeout is an IOException, which the
			// catch turns into null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			try {
				// Any status other than 200 gives null without reading a body, and the finally
				// blocks still disconnect.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream in = connection.getInputStream();
				try {
					return readAll(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException ex) {
			DebugClass.Log("get " + url + ": " + ex);
			return null;
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads at most 8192 bytes per call until read returns -1 at end of stream, appending each
		// chunk.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer))
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
