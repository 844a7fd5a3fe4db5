package com.minevel;

import android.view.ViewGroup;

import com.minevel.Animation.FlipAnimation;
import com.minevel.GenericViews.GenericViewController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class NavigationTest extends AppTest {

	private static String screen(String avi, String extra) {
		return "<view type=\"ListViewController\" avi=\"" + avi + "\" title=\"" + avi + "\" " + extra + "><e n=\"row\"/></view>";
	}

	private void assertShown(GenericViewController view) {
		ViewGroup holder = (ViewGroup) view.getParent();
		assertEquals(1, holder.getChildCount());
		assertEquals(android.view.View.VISIBLE, view.getVisibility());
	}

	@Test
	public void rowWithPlOpensTheAssetScreen() throws Exception {
		startApp();
		GenericViewController root = top();
		GenericViewController a = open(screen("a", "") .replace("<e n=\"row\"/>", "<e n=\"row\" a=\"pl_\" ap=\"main.xml\"/>"));
		run(a, "select_", "0");
		assertEquals(3, activity.viewStack.size());
		assertEquals("home", top().avi);
		assertShown(top());
		assertNull(root.getParent());
	}

	@Test
	public void pushRunsTheTransitionItsAnimAsksFor() throws Exception {
		startApp();
		for (String anim : new String[] {"0", "1", "2", "5", "6", "7", "8"}) {
			GenericViewController before = top();
			GenericViewController pushed = open(screen("s" + anim, "anim=\"" + anim + "\""));
			assertShown(pushed);
			assertNull(anim, before.getParent());
		}
		assertEquals(8, activity.viewStack.size());
		activity.onBackPressed();
		settle();
		assertEquals("s7", top().avi);
		assertShown(top());
	}
}
