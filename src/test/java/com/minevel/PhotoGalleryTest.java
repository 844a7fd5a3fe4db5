/*
 * Opens PhotoGalleryViewController screens and checks pages, grids, titles, zoom, image loading
 * and taps. NATIVE graphics mode decodes images into real bitmaps with real sizes. gallery()
 * starts the app, opens the screen and keeps its page container in pages. Images are either the
 * asset star.png or copies served under new URLs. pinch() and scale() drive and measure a
 * two-finger zoom.
 */
package com.minevel;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.PhotoGalleryViewController;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoGalleryTest extends AppTest {

	/**
	 * Each child is one page without pagination, or one GridView per page with it.
	 */
	private ViewGroup pages;

	private PhotoGalleryViewController gallery(String attrs, String elements) throws Exception {
		startApp();
		PhotoGalleryViewController gallery = (PhotoGalleryViewController) open("<view type=\"PhotoGalleryViewController\" " + attrs + ">" + elements + "</view>");
		pages = (ViewGroup) ((ViewGroup) gallery.childView).getChildAt(0);
		return gallery;
	}

	private String png() throws Exception {
		// The nanoTime in the path gives every call its own URL, so no two elements share one.
		return serve("/p" + System.nanoTime() + ".png", star());
	}

	private static byte[] star() throws Exception {
		return Files.readAllBytes(Paths.get("src/main/assets/star.png"));
	}

	private static boolean shows(ImageView image) {
		// An image counts as shown only when it has a drawable and its imageProcessed tag is "1".
		return (image.getDrawable() != null) && "1".equals(image.getTag(R.id.imageProcessed));
	}

	/**
	 * The fingers start at (120,120) and (200,200). Five moves spread them to (20,20) and
	 * (300,300), so the distance grows from 80√2 to 280√2, 3.5 times. Then both fingers lift and
	 * the matrix's X scale is returned.
	 */
	private float pinch(ImageView image) {
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 0));
		// The pointer index 1 in the action bits marks the second finger going down.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0));
		for (int i = 1; i <= 5; i++)
			image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 20 * i));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 100));
		return scale(image);
	}

	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Finger 0 sits at 120 − spread and finger 1 at 200 + spread on both axes. The spread also
	 * serves as the event time, so later moves have later times. The trailing arguments are
	 * metaState, buttonState, x and y precision of 1, device, edge flags, source and flags.
	 */
	private static MotionEvent touch(int action, int fingers, int spread) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = coords[i].y = (i == 0) ? 120 - spread : 200 + spread;
		}
		return MotionEvent.obtain(0, spread, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void withoutPaginationEachElementIsAPageWithImageTitleAndZoom() throws Exception {
		String url = png();
		PhotoGalleryViewController gallery = gallery("sl=\"yes\" zoom=\"yes\"", "<e n=\"Star\" i=\"star.png\"/><e n=\"Web\" i=\"" + url + "\"/>");
		assertEquals(2, pages.getChildCount());
		for (int i = 0; i < 2; i++) {
			View page = pages.getChildAt(i);
			assertEquals(gallery.childView.getWidth(), page.getWidth());
			ImageView image = (ImageView) page.findViewById(R.id.image);
			waitFor(() -> shows(image));
			TextView title = (TextView) page.findViewById(R.id.text);
			assertEquals(i == 0 ? "Star" : "Web", title.getText().toString());
			assertEquals(View.VISIBLE, title.getVisibility());
		}
		ImageView image = (ImageView) pages.getChildAt(0).findViewById(R.id.image);
		float before = scale(image);
		assertTrue(pinch(image) > before * 1.5f);
		// a slow swipe over half a page turns to the next page
		for (int x = 250, action = MotionEvent.ACTION_DOWN; x >= 50; x -= 20, action = (x == 50) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE)
			gallery.childView.dispatchTouchEvent(MotionEvent.obtain(0, (250 - x) * 50, action, x, 100, 0));
		// The swipe above sends 11 events from x 250 to 50 in steps of 20. The action is updated
		// after x, so the last event, at 50, is the UP. Event times run from 0 to 10,000 ms, which
		// keeps the speed far below a fling.
		settle();
		// the host draws no frames, which would run the scroll animation
		gallery.childView.computeScroll();
		// The scroll must come to rest on the second page's left edge.
		assertEquals(pages.getChildAt(1).getLeft(), gallery.childView.getScrollX());
	}

	@Test
	public void titleAndZoomStayOffUnlessAsked() throws Exception {
		gallery("", "<e n=\"Star\" i=\"star.png\"/>");
		ImageView image = (ImageView) pages.getChildAt(0).findViewById(R.id.image);
		waitFor(() -> shows(image));
		assertEquals(View.INVISIBLE, pages.getChildAt(0).findViewById(R.id.text).getVisibility());
		float before = scale(image);
		assertEquals(before, pinch(image), 0.001f);
	}

	@Test
	public void paginationFillsGridsAndLoadsAgainWhenTheGridStops() throws Exception {
		// the first image is not served yet when the page opens
		String url = serve("/x", new byte[0]).replace("/x", "/late.png");
		// The URL is built on the test server, but nothing is served at /late.png yet. Elements 1
		// to 4 alternate between served copies (odd) and star.png (even).
		StringBuilder elements = new StringBuilder("<e i=\"" + url + "\"/>");
		for (int i = 1; i < 5; i++)
			elements.append(i % 2 == 0 ? "<e i=\"star.png\"/>" : "<e i=\"" + png() + "\"/>");
		gallery("pagination=\"yes\" cols=\"2\" rows=\"2\" ish=\"200\"", elements.toString());
		// Two columns by two rows put 4 cells on the first grid and the fifth element alone on the
		// second.
		assertEquals(2, pages.getChildCount());
		GridView first = (GridView) pages.getChildAt(0);
		assertEquals(2, first.getNumColumns());
		assertEquals(4, first.getChildCount());
		assertEquals(1, ((GridView) pages.getChildAt(1)).getChildCount());
		for (int i = 1; i < 4; i++) {
			ImageView image = (ImageView) first.getChildAt(i).findViewById(R.id.image);
			waitFor(() -> shows(image));
		}
		ImageView late = (ImageView) first.getChildAt(0).findViewById(R.id.image);
		Thread.sleep(500);
		settle();
		assertFalse(shows(late));
		serve("/late.png", star());
		// The late image is served only now, and a short scroll of the grid brings it into view
		// once the grid has stopped.
		first.smoothScrollBy(20, 100);
		waitFor(() -> shows(late));
	}

	@Test
	public void aReusedCellKeepsNoPictureOfTheElementBefore() throws Exception {
		// Cells 2000 tall make the grid hold few cells and reuse them as it scrolls. Only element
		// 0 has an image.
		gallery("pagination=\"yes\" cols=\"1\" rows=\"3\" ish=\"2000\"", "<e i=\"star.png\"/><e/><e/>");
		GridView grid = (GridView) pages.getChildAt(0);
		View cell = grid.getChildAt(0);
		ImageView image = (ImageView) cell.findViewById(R.id.image);
		waitFor(() -> shows(image));
		// scrolled on until the cell is taken again for another element
		for (int i = 0; i < 20 && grid.getPositionForView(cell) < 1; i++) {
			// Scrolls at most 20 times by half the grid's height, until the cell is bound to a
			// later position.
			grid.scrollListBy(grid.getHeight() / 2);
			settle();
		}
		assertTrue(grid.getPositionForView(cell) > 0);
		assertNull(image.getDrawable());
	}

	@Test
	public void tapSetsSelectedItemAndRunsItsActionOrTheGallerysOwn() throws Exception {
		String own = serve("/own.xml", "<view type=\"ListViewController\" avi=\"own\"/>".getBytes());
		String generic = serve("/generic.xml", "<view type=\"ListViewController\" avi=\"generic\"/>".getBytes());
		PhotoGalleryViewController gallery = gallery("pagination=\"yes\" a=\"p_\" ap=\"" + generic + "\"", "<e i=\"star.png\" a=\"p_\" ap=\"" + own + "\"/><e i=\"star.png\"/>");
		GridView grid = (GridView) pages.getChildAt(0);
		grid.getChildAt(1).findViewById(R.id.image).performClick();
		waitFor(() -> top().avi.equals("generic"));
		assertEquals(1, gallery.selectedItem);
		grid.getChildAt(0).findViewById(R.id.image).performClick();
		waitFor(() -> top().avi.equals("own"));
		assertEquals(0, gallery.selectedItem);
	}
}
