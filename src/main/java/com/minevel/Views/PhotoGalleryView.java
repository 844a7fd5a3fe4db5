package com.minevel.Views;

import android.widget.GridView;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.PhotoGalleryViewController;

public class PhotoGalleryView extends GridView {

	public interface OnIdleScrollListener {
		boolean onIdle(int first, int last);
	}

	public PhotoGalleryView(PhotoGalleryViewController photoGallery, GenericViewController widgetParent, int verticalSize, boolean pagination) {
		super(photoGallery.getContext());
	}

	public void setOnIdleScrollListener(OnIdleScrollListener listener) {
	}
}
