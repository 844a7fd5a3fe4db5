package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A horizontal gallery of pages as large as itself: with "pagination" = "yes" each page is a grid
 * of "cols" x "rows" elements, otherwise each element is a page of its own. A tap runs the
 * element's action, or the gallery's own "a"/"ap" when the element has none.
 */
public class PhotoGalleryViewController extends GenericViewController {

	public int photoGalleryVerticalSize;
	public boolean pagination;
	public int ish;
	public int isw;
	public boolean zoom;
	public int selectedItem = -1;
	public Action genericAction;
	public int cols = 3;
	public boolean sl;

	private int rows = 3;
	private int pageWidth;
	private LinearLayout pages = null;

	public PhotoGalleryViewController(Context context) {
		super(context);
	}

	public PhotoGalleryViewController(MainActivity activity, Intent data) {
		super(activity, data);
	}

	public View initializeChild() {
		if (GlobalSettings.deviceIsTablet)
			replacePadSettings();

		pagination = getVarValueString(configs, configs, "pagination", "no").equals("yes");
		cols = Integer.parseInt(getVarValueStringLandscape(configs, configs, "cols", "3"));
		rows = Integer.parseInt(getVarValueStringLandscape(configs, configs, "rows", "3"));
		sl = getVarValueString(configs, configs, "sl", "no").equals("yes");
		zoom = getVarValueString(configs, configs, "zoom", "no").equals("yes");
		genericAction = new ActionManager().actionFromDictionary(configs);

		pages = new LinearLayout(parentActivity);
		HorizontalScrollView gallery = new HorizontalScrollView(parentActivity) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				// A page is as large as the gallery: the pages are laid out again for its size.
				pageWidth = w;
				photoGalleryVerticalSize = h;
				post(new Runnable() {
					public void run() {
						configureChild();
					}
				});
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				boolean handled = super.onTouchEvent(event);
				// A released swipe settles on the nearest page.
				if ((event.getAction() == MotionEvent.ACTION_UP) && (pageWidth > 0))
					smoothScrollTo(Math.round((float) getScrollX() / pageWidth) * pageWidth, 0);
				return handled;
			}
		};
		gallery.setHorizontalScrollBarEnabled(false);
		gallery.addView(pages, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return gallery;
	}

	public void configureChild() {
		pages.removeAllViews();
		// The pages are made once the gallery has its size.
		if (pageWidth == 0)
			return;

		// Images default to a whole page, or to one cell of the grid.
		isw = getIntegerRatio(Integer.parseInt(getVarValueStringLandscape(configs, configs, "isw", "0")));
		ish = getIntegerRatio(Integer.parseInt(getVarValueStringLandscape(configs, configs, "ish", "0")));
		if (isw == 0)
			isw = pagination ? pageWidth / cols : pageWidth;
		if (ish == 0)
			ish = pagination ? photoGalleryVerticalSize / rows : photoGalleryVerticalSize;

		PhotoGalleryCustomAdapter adapter;
		if (pagination) {
			ArrayList<List<HashMap<String, Object>>> itemLists = new ArrayList<List<HashMap<String, Object>>>();
			for (int i = 0; i < elements.size(); i += cols * rows)
				itemLists.add(elements.subList(i, Math.min(i + cols * rows, elements.size())));
			adapter = new PhotoGalleryCustomAdapter(this, elements, itemLists, configs);
		} else {
			adapter = new PhotoGalleryCustomAdapter(this, elements, configs);
		}

		for (int i = 0; i < adapter.getCount(); i++)
			pages.addView(adapter.getView(i, null, pages), new LinearLayout.LayoutParams(pageWidth, photoGalleryVerticalSize));
	}
}
