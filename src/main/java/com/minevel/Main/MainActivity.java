/*
 * On creation the activity records the display's size, orientation, image scale ratios and tablet
 * flag in GlobalSettings, then loads the translated strings for the device language. It then
 * builds the root screen from main.xml, keeps it as the first entry of viewStack and shows it
 * inside a plain RelativeLayout holder. A failure to read main.xml is only logged and leaves the
 * holder empty.
 */
package com.minevel.Main;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Xml;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Utilities.DebugClass;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The one activity: it shows the start screen assets/main.xml and keeps the stack of screens.
 */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalSettings.display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		GlobalSettings.mainWidth = metrics.widthPixels;
		GlobalSettings.mainHeight = metrics.heightPixels;
		GlobalSettings.currentOrientationIsLandscape = metrics.widthPixels > metrics.heightPixels;
		// The ratios scale against a 320-wide portrait and 480-wide landscape base: on a 1080x1920
		// display they are 1080/320 = 3.375 and 1920/480 = 4.0.
		GlobalSettings.ratioForImages = Math.min(metrics.widthPixels, metrics.heightPixels) / 320f;
		GlobalSettings.ratioForImagesLandscape = Math.max(metrics.widthPixels, metrics.heightPixels) / 480f;
		// The tablet test uses the smallest width, so it gives the same answer in either
		// orientation.
		GlobalSettings.deviceIsTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
		GlobalSettings.hasMultitouch = true;
		loadLocaleStrings();

		// These globals are set before viewWithXml runs, so they already exist while the root
		// screen is built.
		GlobalSettings.mainActivity = this;
		GlobalSettings.activeViews = new HashMap<String, GenericViewController>();
		viewStack = new ArrayList<GenericViewController>();
		holder = new android.widget.RelativeLayout(this);
		setContentView(holder);
		try {
			GenericViewController root = GenericViewController.viewWithXml(this, GenericViewController.readAsset("main.xml"), "main.xml");
			viewStack.add(root);
			holder.addView(root);
			// The root's configs become shareParams only when main.xml loads; otherwise
			// shareParams is left unchanged.
			GlobalSettings.shareParams = root.configs;
		} catch (Exception ex) {
			DebugClass.Log("main.xml: " + ex);
		}
	}

	/**
	 * Loads assets/strings-language.xml, entries of the form s k="text" v="translation".
	 */
	private void loadLocaleStrings() {
		GlobalSettings.locale = Locale.getDefault().getLanguage();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(GenericViewController.readAsset("strings-" + GlobalSettings.locale + ".xml")));
			// The map is made only after the asset opens, so a missing strings file leaves
			// localeStrings unchanged.
			GlobalSettings.localeStrings = new HashMap<String, Object>();
			// Only start tags named s are read; a key that appears twice keeps its last v value.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				if ((event == XmlPullParser.START_TAG) && parser.getName().equals("s"))
					GlobalSettings.localeStrings.put(parser.getAttributeValue(null, "k"), parser.getAttributeValue(null, "v"));
		} catch (Exception ex) {
			DebugClass.Log("no strings for " + GlobalSettings.locale);
		}
	}
}
