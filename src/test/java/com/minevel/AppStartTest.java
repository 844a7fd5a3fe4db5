/*
 * Checks that the app starts from the bundled main screen, using AppTest's Robolectric setup. Also
 * checks the static lookup helpers on GenericViewController, which pick a value from a local map,
 * a global map, an orientation variant or a default.
 */
package com.minevel;

import android.widget.TextView;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.ListViewController;
import com.minevel.Main.GlobalSettings;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTest {

	@Test
	public void startsOnMainXml() {
		startApp();
		GenericViewController root = top();
		assertTrue(root instanceof ListViewController);
		// The first screen is a list controller with avi "home", and its navigation bar's first
		// child shows "Home".
		assertEquals("home", root.avi);
		assertEquals("Home", ((TextView) root.navigationBarLayout.getChildAt(0)).getText().toString());
		assertEquals(2, root.elements.size());
		// The second of the two elements holds listPosition "1", its index as a string.
		assertEquals("1", root.elements.get(1).get("listPosition"));
		// The root shares its configs map object with GlobalSettings, and it is registered both
		// under its avi and as the current view.
		assertSame(root.configs, GlobalSettings.shareParams);
		assertSame(root, GlobalSettings.activeViews.get("home"));
		assertSame(root, GlobalSettings.currentView);
	}

	@Test
	public void lookupsTakeLocalThenGlobalThenDefault() {
		HashMap<String, Object> local = new HashMap<String, Object>();
		HashMap<String, Object> global = new HashMap<String, Object>();
		local.put("n", "local");
		global.put("n", "global");
		global.put("c", "7");
		global.put("c_land", "9");
		// For the same key, the local map wins over the global one.
		assertEquals("local", GenericViewController.getVarValueString(local, global, "n", "x"));
		assertEquals(7, GenericViewController.getVarValueInteger(local, global, "c", 0));
		// Integer lookups parse the stored string, so "7" becomes 7. With both maps null, the
		// default 3 comes back.
		assertEquals(3, GenericViewController.getVarValueInteger(null, null, "c", 3));
		// With landscape on, key c takes its "c_land" value "9". With landscape off, the plain key
		// gives "7".
		GlobalSettings.currentOrientationIsLandscape = true;
		assertEquals("9", GenericViewController.getVarValueStringLandscape(local, global, "c", null));
		GlobalSettings.currentOrientationIsLandscape = false;
		assertEquals("7", GenericViewController.getVarValueStringLandscape(local, global, "c", null));
		// localizedString maps through GlobalSettings.localeStrings and returns the key itself
		// when it is absent. The static map is reset to null afterwards.
		GlobalSettings.localeStrings = new HashMap<String, Object>();
		GlobalSettings.localeStrings.put("Yes", "Ja");
		assertEquals("Ja", GenericViewController.localizedString("Yes"));
		assertEquals("No", GenericViewController.localizedString("No"));
		GlobalSettings.localeStrings = null;
		assertNull(GenericViewController.getVarArrayString(null, null, "lrn", null));
	}
}
