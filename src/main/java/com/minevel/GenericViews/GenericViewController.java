/*
 * A screen is a RelativeLayout built from an XML string: the constructor parses it into configs,
 * sections and elements, and buildView adds the title bar and whatever child a subclass supplies.
 * viewWithXml picks the subclass from the root's "type" attribute. The lookup helpers resolve a
 * key from a local map, then a global one, then a default. The navigation actions load the next
 * screen's XML from an asset or a URL and push, replace or present it through MainActivity.
 * Favourites are kept as a JSON array in shared preferences under "favs".
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.minevel.Ads.AdManager;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base of every screen. A screen is built from its XML (see README): the root attributes become
 * configs, the s children sections and the e children elements.
 */
public class GenericViewController extends RelativeLayout {

	/**
	 * The modes that show accepts: push onto the stack, replace this screen, clear the whole
	 * stack, or present modally.
	 */
	private static final int PUSH = 0;
	private static final int REPLACE = 1;
	private static final int REPLACE_ALL = 2;
	private static final int MODAL = 3;

	/**
	 * The key under which buildView registers this screen in GlobalSettings.activeViews; it is
	 * paramUrl when the XML gives no "avi".
	 */
	public String avi;
	public boolean isModal = false;
	public boolean allowBack = true;
	public String lastAnimation = "0";
	public AdManager adManager = null;
	public HashMap<String, Object> configs = null;
	public ArrayList<HashMap<String, Object>> elements = null;
	public ArrayList<HashMap<String, Object>> sections = null;
	public String paramXml = null;
	/** Where paramXml was loaded from: an asset name or an http(s) URL. */
	public String paramUrl = null;
	public View childView = null;
	public RelativeLayout navigationBarLayout = null;
	public MainActivity parentActivity = null;
	public GenericViewController widgetParent = null;
	public boolean ah = false;
	public boolean firstRun = true;
	public boolean imageAsync = true;
	public boolean imageShowActivity = true;
	public boolean imageFadeIn = true;
	public String imageContentMode = "aft";
	/**
	 * Returned by contentHeight, which widgetSizeChanged scales by ratioForImages.
	 */
	public int height = 0;
	public boolean scaleVertically = false;

	public GenericViewController(Context context) {
		super(context);
	}

	public GenericViewController(MainActivity activity, Intent data) {
		super(activity);
		parentActivity = activity;
		paramXml = data.getStringExtra("paramXml");
		paramUrl = data.getStringExtra("paramUrl");
		// This parse must come before the lookups below, because they read configs; a null
		// paramXml leaves configs empty, so every lookup takes its default.
		parseXml(paramXml);
		avi = getVarValueString(configs, configs, "avi", paramUrl);
		lastAnimation = getVarValueString(configs, configs, "anim", "0");
		// Only the exact value "yes" sets ah; any other value leaves it false.
		ah = getVarValueString(configs, configs, "ah", "no").equals("yes");
		// For a favourites screen ("lcst" is "favs"), the saved favourites replace the elements
		// parsed from the XML.
		if (getVarValueString(configs, configs, "lcst", "").equals("favs"))
			elements = loadFavourites();
		setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff")));
	}

	/**
	 * Adds the title bar and the child. It runs once the constructors are done, so the fields
	 * that subclasses initialise are set before initializeChild and configureChild see them.
	 */
	public void buildView() {
		MainActivity activity = parentActivity;
		navigationBarLayout = new RelativeLayout(activity);
		navigationBarLayout.setId(R.id.myTitleBarLayout);
		navigationBarLayout.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbc", "336699")));
		TextViewCustomFont title = new TextViewCustomFont(activity);
		title.setCustomText(getVarValueLocalizedString(configs, configs, "title", ""));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setTextColor(UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbc", "336699"))));
		title.setGravity(Gravity.CENTER);
		navigationBarLayout.addView(title, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The bar is 44 units high scaled by ratioForImages: a ratio of 1.5 gives 66 px.
		addView(navigationBarLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getIntegerRatio(44)));

		childView = initializeChild();
		if (childView != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// With "nbtl" set to "yes", the child is inserted at index 0 and fills the whole
			// screen, drawn beneath the bar; otherwise it is placed below the bar.
			if (getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
				addView(childView, 0, params);
			} else {
				params.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
				addView(childView, params);
			}
		}
		// configureChild runs even when initializeChild returned null; firstRun is still true
		// during this first call.
		configureChild();
		firstRun = false;
		GlobalSettings.activeViews.put(avi, this);
	}

	/**
	 * Builds the controller that the XML's "type" names, a class of this package.
	 */
	public static GenericViewController viewWithXml(MainActivity activity, String xml, String url) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		// nextTag moves to the root element's start tag, so "type" is read from the root.
		parser.nextTag();
		String type = parser.getAttributeValue(null, "type");
		Intent intent = new Intent();
		intent.putExtra("paramXml", xml);
		intent.putExtra("paramUrl", url);
		// "type" must name a class in com.minevel.GenericViews that has a public (MainActivity,
		// Intent) constructor; otherwise the exception reaches the caller. For example,
		// "ListViewController" loads com.minevel.GenericViews.ListViewController.
		GenericViewController view = (GenericViewController) Class.forName("com.minevel.GenericViews." + type).getConstructor(MainActivity.class, Intent.class).newInstance(activity, intent);
		view.buildView();
		return view;
	}

	public static String readAsset(String name) throws Exception {
		InputStream in = ACoreServices.getContext().getAssets().open(name);
		try {
			// The asset's bytes are decoded as UTF-8.
			return new String(ACoreServices.readAll(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	private void parseXml(String xml) {
		// New containers are created first, so a reparse drops earlier content, and a null or
		// broken XML leaves empty collections instead of nulls.
		configs = new HashMap<String, Object>();
		elements = new ArrayList<HashMap<String, Object>>();
		sections = new ArrayList<HashMap<String, Object>>();
		if (xml == null)
			return;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			// Every start tag is visited at any depth, so an "e" nested inside an "s" is still
			// added to elements; tags named neither "s" nor "e" below the root are ignored.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				HashMap<String, Object> map = new HashMap<String, Object>();
				for (int i = 0; i < parser.getAttributeCount(); i++)
					map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				if (parser.getDepth() == 1) {
					configs = map;
				} else if (parser.getName().equals("s")) {
					sections.add(map);
				} else if (parser.getName().equals("e")) {
					// listPosition is the element's index in elements, as a string: the third "e"
					// gets "2". select_ uses this index.
					map.put("listPosition", String.valueOf(elements.size()));
					elements.add(map);
				}
			}
		} catch (Exception ex) {
			// A parse error stops the loop, but whatever was read before it is kept.
			DebugClass.Log("xml: " + ex);
		}
	}

	// lookups: the local map first, then the global one, then the default

	public static String getVarValueString(HashMap<String, Object> local, HashMap<String, Object> global, String key, String defaultValue) {
		// A key that maps to null falls through to the global map; a value that is not a String is
		// returned through toString.
		if ((local != null) && (local.get(key) != null))
			return local.get(key).toString();
		if ((global != null) && (global.get(key) != null))
			return global.get(key).toString();
		return defaultValue;
	}

	public static int getVarValueInteger(HashMap<String, Object> local, HashMap<String, Object> global, String key, int defaultValue) {
		String value = getVarValueString(local, global, key, null);
		try {
			// The value is trimmed, so " 12 " gives 12, while "12px" or an empty string gives the
			// default.
			return (value == null) ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	public static int getVarValueIntegerRatio(HashMap<String, Object> local, HashMap<String, Object> global, String key, int defaultValue) {
		return getIntegerRatio(getVarValueInteger(local, global, key, defaultValue));
	}

	public static String getVarValueLocalizedString(HashMap<String, Object> local, HashMap<String, Object> global, String key, String defaultValue) {
		return localizedString(getVarValueString(local, global, key, defaultValue));
	}

	public static String getVarValueStringLandscape(HashMap<String, Object> local, HashMap<String, Object> global, String key, String defaultValue) {
		// In landscape, key + "_land" (for example "ch_land") is looked up in both maps first,
		// before the plain key.
		if (GlobalSettings.currentOrientationIsLandscape) {
			String value = getVarValueString(local, global, key + "_land", null);
			if (value != null)
				return value;
		}
		return getVarValueString(local, global, key, defaultValue);
	}

	public static String getVarArrayString(HashMap<String, Object> local, HashMap<String, Object> global, String key, String defaultValue) {
		return getVarValueString(local, global, key, defaultValue);
	}

	public static int getInteger(HashMap<String, Object> map, String key) {
		// The key must be present and hold an integer, because there is no default; otherwise this
		// throws.
		return Integer.parseInt(map.get(key).toString().trim());
	}

	public static int getIntegerRatio(int value) {
		// The product is truncated: 15 at a ratio of 1.5 gives 22, not 23.
		return (int) (value * GlobalSettings.ratioForImages);
	}

	public static String localizedString(String text) {
		// The text itself is the key into localeStrings; a text without a translation is returned
		// unchanged.
		if ((text != null) && (GlobalSettings.localeStrings != null) && (GlobalSettings.localeStrings.get(text) != null))
			return GlobalSettings.localeStrings.get(text).toString();
		return text;
	}

	/**
	 * On tablets each "_pad" key overrides the key without the suffix.
	 */
	public void replacePadSettings() {
		// The loop runs over a copy of the keys because configs is written to inside it;
		// "title_pad" overwrites "title", and the "_pad" entry stays.
		for (String key : new ArrayList<String>(configs.keySet()))
			if (key.endsWith("_pad"))
				configs.put(key.substring(0, key.length() - 4), configs.get(key));
	}

	/**
	 * A row of the favourites screen takes its "f"-prefixed value first.
	 */
	public String stringForKeyWithFavoriteAlternative(HashMap<String, Object> line, HashMap<String, Object> configs, String key, String defaultValue) {
		String value = getVarValueString(line, configs, key, defaultValue);
		if (getVarValueString(configs, configs, "lcst", "").equals("favs"))
			return getVarValueString(line, configs, "f" + key, value);
		return value;
	}

	/**
	 * Subclasses override this to supply the content view; null means buildView adds no child.
	 */
	public View initializeChild() {
		return null;
	}

	public void configureChild() {
	}

	public int contentHeight() {
		return height;
	}

	public void onResume() {
		GlobalSettings.currentView = this;
		// With "roa" set to "yes", each resume reloads the data (favourites, or a reparse of
		// paramXml) and then configures the child again.
		if (getVarValueString(configs, configs, "roa", "no").equals("yes")) {
			if (getVarValueString(configs, configs, "lcst", "").equals("favs"))
				elements = loadFavourites();
			else
				parseXml(paramXml);
			configureChild();
		}
	}

	public void onPause(boolean modal) {
	}

	public void onStop() {
	}

	public void widgetSizeChanged(GenericViewController child) {
		// The child must already have layout params; a contentHeight of 100 at a ratio of 2 sets
		// its height to 200 px.
		child.getLayoutParams().height = getIntegerRatio(child.contentHeight());
		child.requestLayout();
	}

	// actions, called by name from ActionManager

	public void p_(ArrayList<String> args) {
		open(args.get(0), PUSH);
	}

	/**
	 * Each "l" variant opens in the same mode as its plain form.
	 */
	public void pl_(ArrayList<String> args) {
		open(args.get(0), PUSH);
	}

	public void r_(ArrayList<String> args) {
		open(args.get(0), REPLACE);
	}

	public void rl_(ArrayList<String> args) {
		open(args.get(0), REPLACE);
	}

	public void ra_(ArrayList<String> args) {
		open(args.get(0), REPLACE_ALL);
	}

	public void ral_(ArrayList<String> args) {
		open(args.get(0), REPLACE_ALL);
	}

	public void m_(ArrayList<String> args) {
		open(args.get(0), MODAL);
	}

	public void ml_(ArrayList<String> args) {
		open(args.get(0), MODAL);
	}

	public void pv_(ArrayList<String> args) {
		// pv_ pushes only when shouldStartNavigation allows it, which this class always does.
		if (shouldStartNavigation())
			p_(args);
	}

	public boolean shouldStartNavigation() {
		return true;
	}

	public void alert_(ArrayList<String> args) {
		android.app.AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(parentActivity);
		alertDialog.setMessage(localizedString(args.get(0)));
		// With a null listener, the button only dismisses the dialog.
		alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, localizedString("OK"), (android.content.DialogInterface.OnClickListener) null);
		alertDialog.show();
	}

	public void select_(ArrayList<String> args) {
		ActionManager manager = new ActionManager();
		// args[0] is an index into elements, as listPosition holds it; an index out of range
		// throws.
		manager.performAction(manager.actionFromDictionary(elements.get(Integer.parseInt(args.get(0)))), this);
	}

	public void qrefresh(ArrayList<String> args) {
		// Reloads from paramUrl. On success, the new text replaces paramXml, is parsed again and
		// the child is configured again; a failed fetch shows the network alert, while a failed
		// asset read is only logged.
		load(paramUrl, new Loaded() {
			public void loaded(String xml) {
				paramXml = xml;
				parseXml(xml);
				if (getVarValueString(configs, configs, "lcst", "").equals("favs"))
					elements = loadFavourites();
				configureChild();
			}
		});
	}

	public void networkUnavailable() {
		ArrayList<String> message = new ArrayList<String>();
		// alert_ passes this text through localizedString.
		message.add("Network unavailable. Please try again later.");
		alert_(message);
	}

	/**
	 * Adds the element whose "id" is args[0] to the favourites, or removes it when it is there.
	 */
	public void fav_(ArrayList<String> args) {
		ArrayList<HashMap<String, Object>> favourites = loadFavourites();
		boolean removed = false;
		// Every favourite with a matching id is removed, including duplicates.
		for (Iterator<HashMap<String, Object>> it = favourites.iterator(); it.hasNext();) {
			if (args.get(0).equals(it.next().get("id"))) {
				it.remove();
				removed = true;
			}
		}
		// Only when nothing was removed, every element of this screen with that id is added; an
		// element without an id never matches.
		if (!removed)
			for (HashMap<String, Object> element : elements)
				if (args.get(0).equals(element.get("id")))
					favourites.add(element);
		JSONArray array = new JSONArray();
		for (HashMap<String, Object> favourite : favourites)
			array.put(new JSONObject(favourite));
		// commit writes the whole list synchronously, replacing the stored array.
		GlobalSettings.sharedPreferences.edit().putString("favs", array.toString()).commit();
	}

	public static ArrayList<HashMap<String, Object>> loadFavourites() {
		ArrayList<HashMap<String, Object>> favourites = new ArrayList<HashMap<String, Object>>();
		try {
			// With nothing stored, the default "[]" yields an empty list.
			JSONArray array = new JSONArray(GlobalSettings.sharedPreferences.getString("favs", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				HashMap<String, Object> favourite = new HashMap<String, Object>();
				for (Iterator<String> keys = object.keys(); keys.hasNext();) {
					String key = keys.next();
					// getString turns every stored value into a string.
					favourite.put(key, object.getString(key));
				}
				// listPosition is renumbered to the index in the saved array, so select_ indexes
				// correctly when this list becomes elements.
				favourite.put("listPosition", String.valueOf(i));
				favourites.add(favourite);
			}
		} catch (Exception ex) {
			// A malformed entry ends the reading; the favourites read before it are still
			// returned.
			DebugClass.Log("favs: " + ex);
		}
		return favourites;
	}

	private interface Loaded {
		void loaded(String xml);
	}

	/**
	 * Reads an asset at once; fetches an http(s) URL in the background and hands the text on on
	 * the main thread, or calls networkUnavailable when the fetch fails.
	 */
	private void load(final String url, final Loaded loaded) {
		// When ImageUtilities.checkIfImageLocal accepts url, the asset is read synchronously on
		// the calling thread, and a failure is only logged.
		if (ImageUtilities.checkIfImageLocal(url)) {
			try {
				loaded.loaded(readAsset(url));
			} catch (Exception ex) {
				DebugClass.Log("asset " + url + ": " + ex);
			}
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				byte[] data = ACoreServices.get(url);
				// The downloaded bytes are decoded with the platform's default charset.
				final String xml = (data == null) ? null : new String(data);
				// post hands the result back to the main thread, where the views are built and
				// changed.
				post(new Runnable() {
					public void run() {
						if (xml == null)
							networkUnavailable();
						else
							loaded.loaded(xml);
					}
				});
			}
		}).start();
	}

	private void open(final String url, final int mode) {
		load(url, new Loaded() {
			public void loaded(String xml) {
				try {
					show(xml, url, mode);
				} catch (Exception ex) {
					// Any failure while building the screen, such as an unknown "type", is logged
					// and nothing is shown.
					DebugClass.Log("open " + url + ": " + ex);
				}
			}
		});
	}

	private void show(String xml, String url, int mode) throws Exception {
		if (mode == REPLACE_ALL) {
			// The top screen is taken before the stack is cleared, so it can be animated out and
			// stopped once the new screen is the only entry.
			GenericViewController oldView = parentActivity.viewStack.get(parentActivity.viewStack.size() - 1);
			parentActivity.clearStack();
			GenericViewController newView = viewWithXml(parentActivity, xml, url);
			parentActivity.viewStack.add(newView);
			parentActivity.doAnimations(oldView, newView, true);
			oldView.onStop();
			return;
		}
		GenericViewController newView = viewWithXml(parentActivity, xml, url);
		if (mode == PUSH) {
			parentActivity.push(newView);
		} else if (mode == REPLACE) {
			// replace receives this screen's avi.
			parentActivity.replace(newView, avi);
		} else {
			newView.isModal = true;
			parentActivity.modal(newView, newView.avi);
		}
		// REPLACE_ALL returns earlier, so only the other three modes set currentView here.
		GlobalSettings.currentView = newView;
	}
}
