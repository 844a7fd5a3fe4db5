/*
 * Checks ImageManager and the screens that use it, with native graphics so bitmaps have real
 * pixels. Images come from the asset star.png, 64 px wide, or from PNGs served by AppTest. Helpers
 * open a list screen with a header or row image, or pass an ImageRequest straight to ImageManager
 * in a layout on the top screen. Each helper then waits for the target view's R.id.imageProcessed
 * tag, which reads "1" for a shown image and "0" for a failed one.
 */
package com.minevel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.ListViewCustomAdapter.ViewHolder;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageManager.ImageRequest;
import com.minevel.Views.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadingTest extends AppTest {

	/**
	 * Depth-first search for the first ImageView that carries an imageProcessed tag.
	 */
	private static ImageView tagged(View v) {
		if ((v instanceof ImageView) && (v.getTag(R.id.imageProcessed) != null))
			return (ImageView) v;
		for (int i = 0; (v instanceof ViewGroup) && (i < ((ViewGroup) v).getChildCount()); i++)
			if (tagged(((ViewGroup) v).getChildAt(i)) != null)
				return tagged(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Opens a list screen whose header image is thi and returns the header's image view once loaded. */
	private ImageView header(String thi, String mode) throws Exception {
		GenericViewController list = open("<view type=\"ListViewController\" thi=\"" + thi + "\" thicm=\"" + mode + "\"><e n=\"A\"/></view>");
		waitFor(() -> tagged(list) != null);
		return tagged(list);
	}

	private static Bitmap bitmap(android.graphics.drawable.Drawable d) {
		return ((BitmapDrawable) d).getBitmap();
	}

	/** Loads the request through ImageManager with its view (in a layout) on the top screen. */
	private ImageView load(ImageRequest r) throws Exception {
		// A background layout set by the test is kept. Otherwise a fresh one is made, 100 by 60 on
		// the top screen.
		r.imageView = new ImageView(activity);
		if (r.backgroundLayout == null)
			r.backgroundLayout = new RelativeLayout(activity);
		r.backgroundLayout.addView(r.imageView, new RelativeLayout.LayoutParams(40, 40));
		top().addView(r.backgroundLayout, new RelativeLayout.LayoutParams(100, 60));
		ImageManager.getInstance().getImage(r, true);
		// With a left cap the result lands on the background layout as nine slices, so the tag is
		// awaited there instead of on the image view.
		waitFor(() -> (r.leftCap == 0 ? r.imageView : r.backgroundLayout).getTag(R.id.imageProcessed) != null);
		return r.imageView;
	}

	/** Opens a list screen with one row whose image is i and returns the row's image view once shown. */
	private ImageView row(String i, String mode) throws Exception {
		GenericViewController list = open("<view type=\"ListViewController\"><e n=\"A\" i=\"" + i + "\" icm=\"" + mode + "\"/></view>");
		ListView rows = ((PullToRefreshListView) list.childView).getRefreshableView();
		// The row's ViewHolder is its view tag. Waiting for "1" rather than any tag means the
		// bitmap was actually shown.
		waitFor(() -> rows.getChildCount() > 0 && "1".equals(((ViewHolder) rows.getChildAt(0).getTag()).imgViewLogo.getTag(R.id.imageProcessed)));
		return ((ViewHolder) rows.getChildAt(0).getTag()).imgViewLogo;
	}

	@Test
	public void rowImageShowsFromAnAsset() throws Exception {
		startApp();
		ImageView v = row("star.png", "stf");
		assertEquals(64, bitmap(v.getDrawable()).getWidth());
		// Content mode "stf" gives FIT_XY.
		assertEquals(ImageView.ScaleType.FIT_XY, v.getScaleType());
	}

	@Test
	public void rowImageShowsFromHttpThenFromTheCacheWithTheServerStopped() throws Exception {
		startApp();
		String url = servePng(Color.RED);
		assertEquals(Color.RED, bitmap(row(url, "aft").getDrawable()).getPixel(5, 5));
		// With the server stopped and the field cleared, the second load cannot fetch, so the
		// image must come from ImageManager's stores.
		server.stop(0);
		server = null;
		ImageView v = row(url, "aft");
		assertEquals(Color.RED, bitmap(v.getDrawable()).getPixel(5, 5));
		assertEquals(ImageView.ScaleType.FIT_CENTER, v.getScaleType());
		// a later run, with an empty memory, finds it in the cache directory
		boolean onDisk = false;
		// A cached file that decodes to red at (5,5) shows the download was written to disk.
		for (File f : activity.getCacheDir().listFiles()) {
			Bitmap b = BitmapFactory.decodeStream(new FileInputStream(f));
			onDisk |= (b != null) && (b.getPixel(5, 5) == Color.RED);
		}
		assertTrue(onDisk);
	}

	@Test
	public void aMissingImageLeavesTheViewEmptyAndMarksItZero() throws Exception {
		startApp();
		ImageView v = header("missing.png", "aft");
		assertEquals("0", v.getTag(R.id.imageProcessed));
		assertNull(bitmap(v.getDrawable()));
		// Changing "/i" to "/none" gives a path never registered on the running server, so the
		// fetch fails.
		v = header(servePng(Color.RED).replace("/i", "/none"), "aft");
		assertEquals("0", v.getTag(R.id.imageProcessed));
		assertNull(bitmap(v.getDrawable()));
	}

	@Test
	public void radiusRoundsTheCorners() throws Exception {
		startApp();
		ImageRequest r = new ImageRequest(servePng(Color.BLUE));
		r.radius = 8;
		r.contentMode = "afl";
		ImageView v = load(r);
		Bitmap b = bitmap(v.getDrawable());
		// With radius 8, the corner pixel is fully transparent while the centre stays blue.
		// Content mode "afl" gives CENTER_CROP.
		assertEquals(0, Color.alpha(b.getPixel(0, 0)));
		assertEquals(Color.BLUE, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
		assertEquals(ImageView.ScaleType.CENTER_CROP, v.getScaleType());
	}

	@Test
	public void overlayLiesOverTheImage() throws Exception {
		startApp();
		ImageRequest r = new ImageRequest(servePng(Color.GREEN));
		r.overlayurl = "star.png";
		ImageView v = load(r);
		// The loaded image becomes the view's background, and the overlay asset becomes its
		// drawable.
		assertEquals(Color.GREEN, bitmap(v.getBackground()).getPixel(5, 5));
		assertEquals(64, bitmap(v.getDrawable()).getWidth());
	}

	@Test
	public void capsDrawTheBackgroundAsNineSlices() throws Exception {
		startApp();
		ImageRequest r = new ImageRequest("star.png");
		r.leftCap = 5;
		r.topCap = 4;
		r.backgroundLayout = new RelativeLayout(activity);
		load(r);
		assertEquals("1", r.backgroundLayout.getTag(R.id.imageProcessed));
		TableLayout table = (TableLayout) r.backgroundLayout.getChildAt(0);
		Bitmap tl = bitmap(((ImageView) table.findViewById(R.id.tlimg)).getDrawable());
		Bitmap cc = bitmap(((ImageView) table.findViewById(R.id.ccimg)).getDrawable());
		// The top-left slice is leftCap by topCap, 5 by 4. The centre slice is the 64-px asset
		// less a cap on each side: 64 - 10 = 54 wide and 64 - 8 = 56 high. Its cell is the
		// layout's 60 px less 8.
		assertEquals(5, tl.getWidth());
		assertEquals(4, tl.getHeight());
		assertEquals(64 - 10, cc.getWidth());
		assertEquals(64 - 8, cc.getHeight());
		assertEquals(60 - 8, table.findViewById(R.id.ccimg).getLayoutParams().height);
	}

	@Test
	public void loadOnlyLocalTakesTheCacheButNeverFetches() throws Exception {
		startApp();
		String url = servePng(Color.BLUE);
		ImageRequest r = new ImageRequest(url);
		r.loadOnlyLocal = true;
		ImageView v = new ImageView(activity);
		r.imageView = v;
		ImageManager.getInstance().getImage(r, true);
		Thread.sleep(300);
		settle();
		// A local-only request with nothing cached leaves the view untagged. A remote-only load of
		// the same URL then fills the cache, and the local-only request succeeds.
		assertNull(v.getTag(R.id.imageProcessed));
		ImageRequest remote = new ImageRequest(url);
		remote.loadOnlyRemote = true;
		load(remote);
		ImageManager.getInstance().getImage(r, true);
		waitFor(() -> v.getTag(R.id.imageProcessed) != null);
		assertEquals(Color.BLUE, bitmap(v.getDrawable()).getPixel(5, 5));
	}

	@Test
	public void anOlderDeliveryLeavesTheNewerRequestForTheSameViewInPlace() throws Exception {
		startApp();
		ImageView v = new ImageView(activity);
		ImageRequest older = new ImageRequest(servePng(Color.RED));
		older.loadOnlyRemote = true;
		older.imageView = v;
		ImageManager.getInstance().getImage(older, true);
		// its bitmap waits on the main thread while the newer request is made
		for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(20);
		ImageRequest newer = new ImageRequest("star.png");
		newer.loadOnlyLocal = true;
		newer.imageView = v;
		ImageManager.getInstance().getImage(newer, true);
		waitFor(() -> "1".equals(v.getTag(R.id.imageProcessed)));
		// The 64-px asset, not the 20-px red PNG, ends up shown.
		assertEquals(64, bitmap(v.getDrawable()).getWidth());
	}

	@Test
	public void favouritesPlaceholderShowsAtOnce() throws Exception {
		startApp();
		GenericViewController favs = open("<view type=\"FavouritesViewController\" title=\"Favs\"/>");
		// A favourites screen with no elements shows its placeholder image, the 64-px asset, as
		// soon as it opens.
		assertEquals(64, bitmap(((ImageView) favs.findViewById(R.id.ImageView)).getDrawable()).getWidth());
	}
}
