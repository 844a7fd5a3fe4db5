/*
 * Builds MainActivity under Robolectric and lets pending work finish. It then prints the texts of
 * the topmost screen and renders that screen into a PNG file. The order matters: the screen is
 * read only after the main looper has been drained, so work posted during startup has already
 * changed the views.
 */
package com.minevel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minevel.Main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on the shipped assets (Robolectric is the host), prints the texts of the screen it
 * shows and saves it as target/screen.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		// setup() takes the activity through create, start and resume, which is what fills
		// viewStack.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The pause gives work started off the main thread time to post its results; idle() below
		// then runs everything queued on the paused main looper.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// The last entry of viewStack is taken as the shown screen; an empty stack would throw
		// here.
		View screen = activity.viewStack.get(activity.viewStack.size() - 1);
		printTexts(screen);
		// createBitmap throws for a zero width or height, so the screen must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved as target/screen.png");
	}

	/**
	 * Walks the tree depth first in child order. Only a TextView's own visibility is checked, so
	 * text inside a hidden parent is still printed.
	 */
	private static void printTexts(View view) {
		if ((view instanceof TextView) && (view.getVisibility() == View.VISIBLE) && (((TextView) view).getText().length() > 0))
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
