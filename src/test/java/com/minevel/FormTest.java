/*
 * Exercises the form screen, built from a gid plus rows, under Robolectric. Helpers find an
 * attached row view by a value in its element map, stored under R.id.listItem. They tap a row and
 * settle, and reach a field's EditText through the row's plain tag. Tests cover grouping between
 * spacers, row images loaded after scrolling, values stored per gid and key through
 * UtilitiesClass, and a single header after a reload. They also cover send rows that navigate only
 * once required fields are filled.
 */
package com.minevel;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Utilities.UtilitiesClass;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * xhdpi gives a density of 2, so the spacer with sh="40" below measures 80 pixels.
 */
@Config(qualifiers = "xhdpi")
public class FormTest extends AppTest {

	private static String form(String gid, String rows) {
		return "<view type=\"FormViewController\" title=\"Form\" gid=\"" + gid + "\">" + rows + "</view>";
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> element(View row) {
		return (HashMap<String, Object>) row.getTag(R.id.listItem);
	}

	/**
	 * Only rows currently attached to the ListView are searched, so a row scrolled out of view is
	 * not found and the helper throws.
	 */
	private static View row(GenericViewController form, String attribute, String value) {
		ListView list = (ListView) form.childView;
		for (int i = 0; i < list.getChildCount(); i++)
			if (value.equals(element(list.getChildAt(i)).get(attribute)))
				return list.getChildAt(i);
		throw new AssertionError("no row " + attribute + "=" + value);
	}

	/** Taps the row labelled n and lets the screen it opens finish its animation. */
	private void tap(GenericViewController form, String n) {
		row(form, "n", n).performClick();
		settle();
	}

	private static EditText field(GenericViewController form, String key) {
		// Apart from the element map, the row's own tag holds its EditText.
		return (EditText) row(form, "key", key).getTag();
	}

	@Test
	public void rowsAreGroupedBetweenSpacers() throws Exception {
		startApp();
		ListView list = (ListView) open(form("g1", "<e n=\"A\" key=\"a\"/><e n=\"B\" key=\"b\"/><e n=\"C\" key=\"c\"/><e type=\"g\" sh=\"40\"/><e n=\"D\" key=\"d\"/>")).childView;
		// The list gets a spacer at each end, and the g element is one too. A, B and C form a
		// first/middle/last group, and D alone is single. Plain spacers measure 40 px and the sh
		// 40 one 80.
		String[] types = {null, "first", "middle", "last", null, "single", null};
		int[] heights = {40, 0, 0, 0, 80, 0, 40};
		assertEquals(types.length, list.getChildCount());
		for (int i = 0; i < types.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(types[i], element(row).get("groupedType"));
			if (types[i] == null) {
				assertEquals(heights[i], row.getHeight());
				continue;
			}
			// GradientDrawable radii are x/y pairs starting top-left, so radii[0] is top-left and
			// radii[4] bottom-right. Only first and single rows round the top, and only last and
			// single rows the bottom.
			float[] radii = ((GradientDrawable) row.findViewById(R.id.mainRelativeLayout).getBackground()).getCornerRadii();
			assertEquals(i == 1 || i == 5, radii[0] > 0);
			assertEquals(i == 3 || i == 5, radii[4] > 0);
		}
		// Child 2 is row B, one after the leading spacer.
		assertEquals("B", ((android.widget.TextView) list.getChildAt(2).findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void rowImagesLoadWhenScrollingStops() throws Exception {
		startApp();
		String rows = "";
		for (int i = 0; i < 20; i++)
			rows += "<e n=\"F" + i + "\" key=\"k" + i + "\"/>";
		// The ci URL points at a port no test serves, so only the image view's visibility is
		// checked, not a bitmap.
		ListView list = (ListView) open(form("g3", rows).replace("gid=", "ci=\"http://127.0.0.1:9/ci.png\" gid=")).childView;
		View image = list.getChildAt(1).findViewById(R.id.mainBackgroundImage);
		assertEquals(View.GONE, image.getVisibility());
		// Scrolling 300 px over 100 ms and then settling leaves the list idle, which is when
		// visible rows start their "ci" image.
		list.smoothScrollBy(300, 100);
		settle();
		boolean shown = false;
		for (int i = 0; i < list.getChildCount(); i++) {
			image = list.getChildAt(i).findViewById(R.id.mainBackgroundImage);
			shown |= (image != null) && (image.getVisibility() == View.VISIBLE);
		}
		assertTrue("a visible row's \"ci\" was requested once scrolling stopped", shown);
	}

	@Test
	public void fieldsKeepTheirValuesUnderGidAndKey() throws Exception {
		startApp();
		String xml = form("g2", "<e n=\"Name\" key=\"name\" dv=\"Ann\"/><e n=\"City\" key=\"city\"/><e n=\"Code\" key=\"code\" dv=\"1\" res=\"yes\"/>");
		GenericViewController form = open(xml);
		assertEquals("Ann", field(form, "name").getText().toString());
		// The "dv" default is stored under the gid as soon as the field shows it.
		assertEquals("Ann", UtilitiesClass.getDataFromGID("g2", "name", ""));
		field(form, "name").setText("Bob");
		field(form, "city").setText("Rome");
		field(form, "code").setText("77");
		// Text set on a field is stored at once under gid g2, while the same key under g1 stays
		// empty.
		assertEquals("Rome", UtilitiesClass.getDataFromGID("g2", "city", ""));
		assertEquals("", UtilitiesClass.getDataFromGID("g1", "city", ""));

		// Reopening the same XML reads the stored values back into the fields.
		form = open(xml);
		assertEquals("Bob", field(form, "name").getText().toString());
		assertEquals("Rome", field(form, "city").getText().toString());
		// "res" clears the stored "77"; the empty field then takes its "dv" again
		assertEquals("1", field(form, "code").getText().toString());
		// a lone row takes its "dv" too
		assertEquals("Eve", field(open(form("g4", "<e n=\"Name\" key=\"name\" dv=\"Eve\"/>")), "name").getText().toString());
	}

	@Test
	public void comingBackToAFormThatReloadsKeepsOneHeader() throws Exception {
		startApp();
		ListView list = (ListView) open(form("g5", "<e n=\"A\" key=\"a\"/><e n=\"B\" key=\"b\"/>").replace("gid=", "tht=\"Top\" roa=\"yes\" gid=")).childView;
		// A modal opened and closed over the form brings it back, and the form's "roa" reload must
		// not add its "tht" header a second time.
		open("m_", "<view type=\"ListViewController\"/>");
		run(top(), "closeModal");
		assertEquals(1, list.getHeaderViewsCount());
	}

	@Test
	public void sendRowNavigatesOnceRequiredFieldsAreFilled() throws Exception {
		startApp();
		String next = serve("/next.xml", "<view type=\"ListViewController\" avi=\"next\"/>".getBytes("UTF-8"));
		// Tries each send action in turn. Actions containing lv_ open the local main.xml, the
		// others the served next.xml, and an m prefix makes the new screen modal.
		for (String action : new String[] {"pv_", "plv_", "rv_", "rlv_", "rav_", "ralv_", "mv_", "mlv_"}) {
			boolean local = action.contains("lv_");
			String send = "<e n=\"Send\" a=\"" + action + "\" ap=\"" + (local ? "main.xml" : next) + "\"/>";
			GenericViewController form = open(form(action, "<e n=\"Opt\" key=\"o\"/><e n=\"Req\" key=\"r\" req=\"yes\" reqt=\"Fill " + action + "\"/>" + send));
			// The view tagged on the send row is GONE from the start.
			assertEquals(View.GONE, ((View) row(form, "n", "Send").getTag()).getVisibility());
			tap(form, "Send");
			// The sleep lets any background work finish before the looper is run again.
			Thread.sleep(200);
			settle();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(action, alert.isShowing());
			assertEquals("Fill " + action, shadowOf(alert).getMessage().toString());
			// With the required field empty, the alert shows the "reqt" text and the form stays on
			// top.
			assertSame(action, form, top());
			alert.dismiss();

			field(form, "r").setText("x");
			tap(form, "Send");
			waitFor(() -> top() != form);
			// The second tap raises no new alert, since the latest one is still the dismissed
			// dialog.
			assertSame(action, alert, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(action, local ? "home" : "next", top().avi);
			assertEquals(action, action.startsWith("m"), top().isModal);
		}

		// "lsd" disables the whole list: a tap runs nothing
		GenericViewController disabled = open(form("off", "<e n=\"Opt\" key=\"o\"/><e n=\"Send\" a=\"pl_\" ap=\"main.xml\"/>").replace("gid=", "lsd=\"yes\" gid="));
		tap(disabled, "Send");
		assertSame(disabled, top());
	}
}
