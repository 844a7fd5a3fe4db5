/*
 * Opens ListViewController screens built from inline XML and checks rows, sections, grouped
 * backgrounds, the section index, headers and dividers, pull to refresh and the selection modes.
 * lv() unwraps the list from its PullToRefreshListView. row() finds a shown row by the position
 * stored under its listItem tag. texts() flattens a view's texts into a string such as
 * "Apple;Red;42;3;". Positions count section rows and element rows in one sequence, each section
 * followed by its elements.
 */
package com.minevel;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.ListViewController;
import com.minevel.GenericViews.ListViewCustomAdapter.ViewHolder;
import com.minevel.Main.GlobalSettings;
import com.minevel.Views.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ListTest extends AppTest {

	/**
	 * Starts the app before opening the screen. Tests that call open again afterwards push more
	 * screens onto that same app.
	 */
	private GenericViewController list(String attrs, String body) throws Exception {
		startApp();
		return open("<view type=\"ListViewController\" " + attrs + ">" + body + "</view>");
	}

	private ListView lv(GenericViewController v) {
		return ((PullToRefreshListView) v.childView).getRefreshableView();
	}

	/** The shown row of position p of elementsSections. */
	private View row(GenericViewController v, int p) {
		// Only attached children are searched, so a row scrolled off screen gives null. Header
		// views carry no listItem tag and never match.
		ListView l = lv(v);
		for (int i = 0; i < l.getChildCount(); i++)
			if (Integer.valueOf(p).equals(l.getChildAt(i).getTag(R.id.listItem)))
				return l.getChildAt(i);
		return null;
	}

	/**
	 * A TextView ends the descent and adds its text plus ";". Groups add their children's results
	 * in child order, and any other view adds nothing.
	 */
	private String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + ";";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/**
	 * Expects an InsetDrawable wrapping a GradientDrawable, or the cast fails. The eight radii are
	 * x,y pairs starting top-left, so [0] is top-left and [4] is bottom-right.
	 */
	private float[] radii(View row) {
		return ((GradientDrawable) ((InsetDrawable) row.getBackground()).getDrawable()).getCornerRadii();
	}

	private void touch(View v, int action, float y) {
		// downTime 0, x fixed at 50, metaState 0; the event is recycled once it has been
		// dispatched.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void rowsSectionsAndGroupedLook() throws Exception {
		// Positions trace as 0 Fruit, 1 Apple, 2 Pear, 3 Plum, 4 Veg, 5 Leek, because each element
		// follows its section given by sid.
		GenericViewController v = list("ls=\"g\"", "<s n=\"Fruit\"/><s n=\"Veg\"/>"
				+ "<e n=\"Apple\" d=\"Red\" bdg=\"3\" dvn=\"42\" a=\"alert_\" ap=\"Hi\" sid=\"0\"/><e n=\"Pear\" dvd=\"1 May\" dvi=\"p.png\" ai=\"x.png\" sid=\"0\"/>"
				+ "<e n=\"Plum\" sid=\"0\"/><e n=\"Leek\" i=\"l.png\" sid=\"1\"/>");
		assertEquals("Fruit;", texts(row(v, 0)));
		assertEquals("Apple;Red;42;3;", texts(row(v, 1)));
		assertEquals("Pear;1 May;", texts(row(v, 2)));
		assertEquals("Veg;", texts(row(v, 4)));
		ViewHolder apple = (ViewHolder) row(v, 1).getTag(), pear = (ViewHolder) row(v, 2).getTag(), plum = (ViewHolder) row(v, 3).getTag(), leek = (ViewHolder) row(v, 5).getTag();
		// Apple and Pear get an accessory view (Apple has an action, Pear has ai), while Plum,
		// with neither, gets none. Only Leek, which has i, shows a logo.
		assertNotNull(apple.imgViewAccessory.getDrawable());
		assertNull(plum.imgViewAccessory);
		assertNotNull(pear.imgViewAccessory);
		assertNotNull(pear.imgViewDetailLogo);
		assertEquals(View.VISIBLE, leek.imgViewLogo.getVisibility());
		assertEquals(View.GONE, plum.imgViewLogo.getVisibility());
		// text ends short of the accessory room: 20 + 10 + 16 (badge) + 20 (grouped)
		assertEquals(66, ((ViewGroup.MarginLayoutParams) ((ViewGroup) row(v, 1)).getChildAt(2).getLayoutParams()).rightMargin);
		// In grouped style a section's first row rounds only its top, a middle row neither end,
		// the last row only its bottom, and a section's only row both ends.
		assertTrue(radii(row(v, 1))[0] > 0 && radii(row(v, 1))[4] == 0);
		assertTrue(radii(row(v, 2))[0] == 0 && radii(row(v, 2))[4] == 0);
		assertTrue(radii(row(v, 3))[0] == 0 && radii(row(v, 3))[4] > 0);
		assertTrue(radii(row(v, 5))[0] > 0 && radii(row(v, 5))[4] > 0);

		// The click runs Apple's a="alert_", and ap becomes the alert's message.
		row(v, 1).performClick();
		assertEquals("Hi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void sectionIndexScrollsToItsSection() throws Exception {
		String body = "";
		for (int s = 0; s < 4; s++)
			body += "<s n=\"S\" ssc=\"" + (char) ('A' + s) + "\"/>";
		for (int e = 0; e < 24; e++)
			body += "<e n=\"x\" sid=\"" + e / 6 + "\"/>";
		GenericViewController v = list("sid=\"yes\"", body);
		ViewGroup index = v.findViewById(R.id.sectionIndex);
		assertEquals("A;B;C;D;", texts(index));
		touch(index, MotionEvent.ACTION_DOWN, index.getHeight() * 2.5f / 4);
		settle();
		assertEquals(14, lv(v).getFirstVisiblePosition());
	}

	@Test
	public void headersAndDividers() throws Exception {
		// thi adds an image as the header's first child. The six-digit csc "ff0000" becomes the
		// opaque colour 0xffff0000 on a one-pixel divider, while "ff000000" below leaves the list
		// with no divider.
		GenericViewController v = list("thi=\"h.png\" csc=\"ff0000\"", "<e n=\"a\"/>");
		assertTrue(((ViewGroup) lv(v).getChildAt(0)).getChildAt(0) instanceof ImageView);
		assertEquals(0xffff0000, ((ShapeDrawable) lv(v).getDivider()).getPaint().getColor());
		assertEquals(1, lv(v).getDividerHeight());
		v = open("<view type=\"ListViewController\" tht=\"Top\" csc=\"ff000000\"><e n=\"a\"/></view>");
		assertEquals("Top;a;", texts(lv(v)));
		assertNull(lv(v).getDivider());
		v = open("<view type=\"ListViewController\" thh=\"30\"><e n=\"a\"/></view>");
		assertEquals(1, lv(v).getHeaderViewsCount());
		// The header height is thh scaled by ratioForImages; with a ratio of 1.5, for example, 30
		// would give 45 px.
		assertEquals((int) (30 * GlobalSettings.ratioForImages), lv(v).getChildAt(0).getHeight());
	}

	@Test
	public void pullReloadsFromWhereItCame() throws Exception {
		// The root screen is opened without dr, and pulling it leaves the header hidden.
		startApp();
		View header = ((ViewGroup) top().childView).getChildAt(0);
		pull(top().childView, false);
		assertEquals(View.GONE, header.getVisibility());
		GenericViewController v = open("<view type=\"ListViewController\" dr=\"yes\"><e n=\"old\"/></view>");
		// The context at the screen's own path is swapped for two new rows, so a reload from the
		// same URL shows different content.
		String path = v.paramUrl.substring(v.paramUrl.indexOf("/screen"));
		server.removeContext(path);
		serve(path, "<view type=\"ListViewController\"><e n=\"new\"/><e n=\"two\"/></view>".getBytes());
		header = ((ViewGroup) v.childView).getChildAt(0);
		// The last move is 390 px below the down, which the header shows as 195 px, past its full
		// height, so it offers to refresh on release.
		pull(v.childView, false);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertTrue(texts(header).startsWith("Release to refresh"));
		// The release reloads the screen. Once the new rows are shown, the header hides and gains
		// a "Last updated" sub-text.
		pull(v.childView, true);
		waitFor(() -> texts(lv(v)).equals("new;two;"));
		assertEquals(View.GONE, header.getVisibility());
		assertTrue(texts(header).contains("Last updated: "));
	}

	/**
	 * With release set, only an UP is sent; it relies on the down from an earlier call.
	 */
	private void pull(View v, boolean release) {
		if (release) {
			touch(v, MotionEvent.ACTION_UP, 400);
			return;
		}
		touch(v, MotionEvent.ACTION_DOWN, 10);
		for (int y = 40; y <= 400; y += 40)
			touch(v, MotionEvent.ACTION_MOVE, y);
	}

	/**
	 * Reads the private selectedCells by reflection and compares its toString as text, such as
	 * "[1]".
	 */
	private String cells(GenericViewController v) throws Exception {
		java.lang.reflect.Field f = ListViewController.class.getDeclaredField("selectedCells");
		f.setAccessible(true);
		return f.get(v).toString();
	}

	/**
	 * Joins the "id" of every stored favourite in load order, for example "e0e2".
	 */
	private String favs() {
		String s = "";
		for (java.util.HashMap<String, Object> f : GenericViewController.loadFavourites())
			s += f.get("id");
		return s;
	}

	/**
	 * Settling after each click lets one row's action finish before the next tap.
	 */
	private void tap(GenericViewController v, int... rows) {
		for (int p : rows) {
			row(v, p).performClick();
			settle();
		}
	}

	@Test
	public void selectionModes() throws Exception {
		String e = "";
		for (int i = 0; i < 3; i++)
			e += "<e id=\"e" + i + "\" n=\"" + i + "\" a=\"alert_\" ap=\"tap\" sa=\"fav_\" sap=\"e" + i + "\"/>";
		GenericViewController v = list("", e);
		run(v, "tsel");
		tap(v, 0, 2, 1, 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		run(v, "execsel");
		assertEquals("e0e2", favs());
		run(v, "tsel_", "0");
		assertEquals("[]", cells(v));
		tap(v, 0);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		run(v, "tselu");
		tap(v, 0, 1);
		assertEquals("[1]", cells(v));
		run(v, "execasel");
		assertEquals("e1", favs());
		assertEquals("[]", cells(v));
		run(v, "tsel_", "1");
		tap(v, 2);
		assertEquals("[2]", cells(v));
	}

	@Test
	public void selectKeepsTheRowSelected() throws Exception {
		GenericViewController v = list("ks=\"yes\"", "<e n=\"a\" a=\"alert_\" ap=\"A\"/><e n=\"b\" a=\"alert_\" ap=\"B\"/>");
		tap(v, 1);
		assertEquals("B", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("[1]", cells(v));
		run(v, "select_", "0");
		assertEquals("A", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("[0]", cells(v));
		// an index past the list selects nothing and keeps the selection
		run(v, "select_", "5");
		assertEquals("[0]", cells(v));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void selectedImagesFollowTheRowAfterScrolling() throws Exception {
		// Red and blue PNGs are served for the four image attributes. Row 8 is tapped while
		// selection is on and the list is scrolled one pixel, which rebinds rows. Afterwards only
		// row 8 may show blue, and it must show blue as both logo and accessory.
		startApp();
		String red = servePng(Color.RED), blue = servePng(Color.BLUE);
		String e = "";
		for (int i = 0; i < 30; i++)
			e += "<e n=\"" + i + "\"/>";
		GenericViewController v = open("<view type=\"ListViewController\" si=\"" + red + "\" asi=\"" + blue + "\" asai=\"" + red + "\" sai=\"" + blue + "\">" + e + "</view>");
		run(v, "tsel");
		lv(v).setSelection(6);
		settle();
		tap(v, 8);
		lv(v).smoothScrollBy(1, 10);
		waitFor(() -> image(row(v, 8), false) == Color.BLUE && image(row(v, 8), true) == Color.BLUE);
		for (int i = 0; i < lv(v).getChildCount(); i++) {
			View r = lv(v).getChildAt(i);
			assertEquals(r != row(v, 8), image(r, false) != Color.BLUE && image(r, true) != Color.BLUE);
		}
	}

	/** The colour of the row's logo, or of its accessory, once shown; 0 before. */
	private static int image(View row, boolean accessory) {
		// Samples pixel (1,1) of the decoded bitmap; a missing view or a drawable that is not a
		// BitmapDrawable gives 0.
		ViewHolder h = (ViewHolder) row.getTag();
		ImageView view = accessory ? h.imgViewAccessory : h.imgViewLogo;
		return (view != null && view.getDrawable() instanceof BitmapDrawable) ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) : 0;
	}
}
