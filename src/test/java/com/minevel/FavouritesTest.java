/*
 * Drives the favourites screen against a fruit list. FRUIT has two rows whose fav_ action takes
 * the row id as its parameter. Tests open screens through AppTest and toggle favourites with
 * select_ or fav_. They then check the favourites elements, the row count of its inner list, and
 * which image key a favourite row resolves.
 */
package com.minevel;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.minevel.GenericViews.FavouritesViewController;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.ListViewController;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FavouritesTest extends AppTest {

	private static final String FAVOURITES = "<view type=\"FavouritesViewController\" avi=\"favs\" title=\"Favourites\" lcst=\"favs\"/>";
	/**
	 * Apple has an "oi" image and a favourite alternative "foi"; Pear has neither.
	 */
	private static final String FRUIT = "<view type=\"ListViewController\" avi=\"fruit\" title=\"Fruit\">"
			+ "<e id=\"apple\" n=\"Apple\" oi=\"o.png\" foi=\"fo.png\" a=\"fav_\" ap=\"apple\"/>"
			+ "<e id=\"pear\" n=\"Pear\" a=\"fav_\" ap=\"pear\"/></view>";

	/**
	 * Depth-first search. A TextView passed in directly returns its text whatever it says. Inside
	 * a group, only a descendant whose text equals the placeholder is returned.
	 */
	private static String placeholderText(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				String text = placeholderText(((android.view.ViewGroup) view).getChildAt(i));
				if (text != null && text.equals("No favourites yet"))
					return text;
			}
		return null;
	}

	private static int rows(GenericViewController view) {
		// Counts the rows through the adapter of the ListView inside the pull-to-refresh wrapper.
		return ((ListView) ((com.minevel.Views.PullToRefreshListView) view.childView).getRefreshableView()).getAdapter().getCount();
	}

	@Test
	public void withNothingSavedThePlaceholderShows() throws Exception {
		startApp();
		GenericViewController favourites = open(FAVOURITES);
		assertTrue(favourites instanceof FavouritesViewController);
		// With nothing saved, the list is INVISIBLE and the placeholder text shows instead.
		assertEquals(View.INVISIBLE, favourites.childView.getVisibility());
		assertEquals("No favourites yet", placeholderText(favourites));
	}

	@Test
	public void favTogglesAndTheFavouritesScreenFollows() throws Exception {
		startApp();
		GenericViewController fruit = open(FRUIT);
		// select_ with a row index acts on that row, whose fav_ action saves it. Both fruits then
		// appear in favourites in row order.
		run(fruit, "select_", "0");
		run(fruit, "select_", "1");
		GenericViewController favourites = open(FAVOURITES);
		assertEquals(View.VISIBLE, favourites.childView.getVisibility());
		assertEquals(2, favourites.elements.size());
		assertEquals("Apple", favourites.elements.get(0).get("n"));
		assertEquals("Pear", favourites.elements.get(1).get("n"));
		assertEquals(2, rows(favourites));

		GenericViewController again = open(FRUIT);
		// fav_ on an id already saved removes it. Going back brings the same favourites controller
		// to the top, now holding Pear alone in both elements and adapter.
		run(again, "fav_", "apple");
		activity.onBackPressed();
		settle();
		assertTrue(favourites == top());
		assertEquals(1, favourites.elements.size());
		assertEquals("Pear", favourites.elements.get(0).get("n"));
		assertEquals(1, rows(favourites));
	}

	@Test
	public void aFavouriteRowTakesItsFAlternative() throws Exception {
		startApp();
		ListViewController fruit = (ListViewController) open(FRUIT);
		run(fruit, "fav_", "apple");
		GenericViewController favourites = open(FAVOURITES);
		// On the favourites screen, "oi" resolves to the element's "foi" value, while the plain
		// fruit list keeps "o.png".
		assertEquals("fo.png", favourites.stringForKeyWithFavoriteAlternative(favourites.elements.get(0), favourites.configs, "oi", null));
		assertEquals("o.png", fruit.stringForKeyWithFavoriteAlternative(fruit.elements.get(0), fruit.configs, "oi", null));
	}
}
