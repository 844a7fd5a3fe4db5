/*
 * A single callback runs whenever the list comes to rest. setOnIdleScrollListener installs an
 * anonymous scroll listener for this. ListView holds one OnScrollListener, so each call replaces
 * any scroll listener set before it.
 */
package com.minevel.Views;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

import com.minevel.GenericViews.GenericViewController;

/**
 * A ListView that tells its listener when scrolling stops.
 */
public class ListViewWidget extends ListView {

	public interface OnIdleScrollListener {
		void onIdle();
	}

	private GenericViewController widgetParent;

	public ListViewWidget(Context context, GenericViewController widgetParent) {
		super(context);
		this.widgetParent = widgetParent;
	}

	public void setOnIdleScrollListener(final OnIdleScrollListener listener) {
		setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A null listener still takes the scroll-listener slot. Fling and touch-scroll
				// states are ignored.
				if (scrollState == SCROLL_STATE_IDLE && listener != null)
					listener.onIdle();
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}
}
