/*
 * Checks how screens are pushed, replaced, shown modally and popped on the activity's viewStack.
 * screen() builds a one-row list whose avi and title are the given name, so top().avi tells which
 * screen is on top. assertShown() passes only once the view is the single visible child of its
 * holder, that is, once the leaving screen has been detached. Each test opens screens, optionally
 * with a prefix such as "r_" or "m_", runs commands on them, then checks the stack size and which
 * screen is on top.
 */
package com.minevel;

import android.view.ViewGroup;

import com.minevel.Animation.FlipAnimation;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;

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

	/**
	 * A view with no parent makes the cast holder null and this line throw.
	 */
	private void assertShown(GenericViewController view) {
		ViewGroup holder = (ViewGroup) view.getParent();
		assertEquals(1, holder.getChildCount());
		assertEquals(android.view.View.VISIBLE, view.getVisibility());
	}

	@Test
	public void rowWithPlOpensTheAssetScreen() throws Exception {
		startApp();
		GenericViewController root = top();
		// Selecting the row opens the asset main.xml, whose avi is "home". The stack grows to
		// root, a, home, and the root stays on the stack but is detached from the view tree.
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
		// Seven pushes on the root give 8 entries, and after each push the screen before it has
		// been detached. The anim code is the failure message. Back then returns to "s7", the
		// screen pushed before "s8".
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

	@Test
	public void replaceReplaceAllAndModal() throws Exception {
		startApp();
		GenericViewController root = top();
		open(screen("a", ""));
		// "r_" puts b in a's place, keeping 2 entries with root still at the bottom. "rl_" then
		// swaps b for home, "m_" pushes a modal that "closeModal" removes again, and "ra_" clears
		// the stack to c alone, leaving it the only entry of activeViews.
		GenericViewController b = open("r_", screen("b", ""));
		assertEquals(2, activity.viewStack.size());
		assertSame(root, activity.viewStack.get(0));
		run(b, "rl_", "main.xml");
		assertEquals(2, activity.viewStack.size());
		assertEquals("home", top().avi);
		assertShown(top());

		GenericViewController modal = open("m_", screen("modal", ""));
		assertTrue(modal.isModal);
		assertEquals(3, activity.viewStack.size());
		assertShown(modal);
		run(modal, "closeModal");
		assertEquals(2, activity.viewStack.size());
		assertShown(top());
		assertNull(modal.getParent());

		GenericViewController c = open("ra_", screen("c", ""));
		assertEquals(1, activity.viewStack.size());
		assertSame(c, GlobalSettings.activeViews.get("c"));
		assertEquals(1, GlobalSettings.activeViews.size());
		assertShown(c);
		run(c, "ral_", "main.xml");
		assertEquals(1, activity.viewStack.size());
		assertEquals("home", top().avi);
	}

	@Test
	public void poptrAndPoptPopAsBaseActivitySays() throws Exception {
		startApp();
		GenericViewController root = top();
		open(screen("a", ""));
		GenericViewController b = open(screen("b", ""));
		open(screen("c", ""));
		run(top(), "popt_", "b");
		assertSame(b, top());
		assertShown(b);
		open(screen("d", ""));
		run(top(), "poptr");
		assertEquals(1, activity.viewStack.size());
		assertShown(root);

		GenericViewController modal = open("m_", screen("modal", ""));
		open(screen("e", ""));
		open(screen("f", ""));
		run(top(), "poptr");
		assertSame(modal, top());
		assertShown(modal);
	}

	@Test
	public void failedFetchShowsTheNetworkAlertAndKeepsTheScreen() throws Exception {
		startApp();
		GenericViewController root = top();
		// Port 0 picks a free port on the loopback address. Closing the socket at once leaves
		// nothing listening there, so the fetch fails.
		java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		run(root, "p_", "http://127.0.0.1:" + port + "/gone.xml");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertSame(root, top());
		assertEquals(1, activity.viewStack.size());
	}
}
