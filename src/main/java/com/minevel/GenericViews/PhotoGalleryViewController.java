package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;

import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;

public class PhotoGalleryViewController extends GenericViewController {

	public int photoGalleryVerticalSize;
	public boolean pagination;
	public int ish;
	public int isw;
	public boolean zoom;
	public int selectedItem = -1;
	public Action genericAction;
	public int cols = 1;
	public boolean sl;

	public PhotoGalleryViewController(Context context) {
		super(context);
	}

	public PhotoGalleryViewController(MainActivity activity, Intent data) {
		super(activity, data);
	}
}
