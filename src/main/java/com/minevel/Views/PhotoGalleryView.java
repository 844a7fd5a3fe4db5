/*
 * The grid gets its context from the gallery controller, and the constructor installs its scroll
 * listener once. The idle callback is read from a field at each stop, so it can be set, changed or
 * cleared later without touching the scroll listener.
 */
package com.minevel.Views;

import android.widget.AbsListView;
import android.widget.GridView;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.PhotoGalleryViewController;

/**
 * The grid of one gallery page; it tells its listener which cells are shown once scrolling stops.
 */
public class PhotoGalleryView extends GridView {

	public interface OnIdleScrollListener {
		/**
		 * first and last are the adapter positions of the cells on screen, from
		 * getFirstVisiblePosition and getLastVisiblePosition. The returned boolean is ignored.
		 */
		boolean onIdle(int first, int last);
	}

	private OnIdleScrollListener onIdleScrollListener = null;

	public PhotoGalleryView(PhotoGalleryViewController photoGallery, GenericViewController widgetParent, int verticalSize, boolean pagination) {
		super(photoGallery.getContext());
		setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if ((scrollState == SCROLL_STATE_IDLE) && (onIdleScrollListener != null))
					onIdleScrollListener.onIdle(getFirstVisiblePosition(), getLastVisiblePosition());
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setOnIdleScrollListener(OnIdleScrollListener listener) {
		onIdleScrollListener = listener;
	}
}
