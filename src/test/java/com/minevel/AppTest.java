package com.minevel;

import android.graphics.Bitmap;
import android.os.Looper;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would (assets/main.xml), and serves screens and files of a test's own
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected HttpServer server;

	protected MainActivity startApp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		settle();
		return activity;
	}

	protected GenericViewController top() {
		return activity.viewStack.get(activity.viewStack.size() - 1);
	}

	/** Serves body under path and returns its URL. */
	protected String serve(String path, byte[] body) throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Serves a 20x20 PNG of one colour and returns its URL. */
	protected String servePng(int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return serve("/i" + System.nanoTime() + ".png", out.toByteArray());
	}

	/** Opens the screen XML from the top screen with the given action (p_, r_, ra_ or m_). */
	protected GenericViewController open(String action, String xml) throws Exception {
		String url = serve("/screen" + System.nanoTime() + ".xml", xml.getBytes("UTF-8"));
		GenericViewController before = top();
		run(before, action, url);
		waitFor(() -> top() != before);
		settle();
		return top();
	}

	protected GenericViewController open(String xml) throws Exception {
		return open("p_", xml);
	}

	/** Runs the action on the view as a row or button would. */
	protected void run(GenericViewController view, String action, String... args) {
		new com.minevel.Utilities.ActionManager().performAction(new com.minevel.Utilities.Action(action, new ArrayList<String>(Arrays.asList(args))), view);
		settle();
	}

	/** Lets posted work and animations finish. */
	protected void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	protected void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			settle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}
}
