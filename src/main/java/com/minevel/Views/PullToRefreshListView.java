package com.minevel.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.minevel.GenericViews.GenericViewController;

/**
 * The list of a list screen, pulled down to refresh when its mode allows it. It keeps the
 * screen's section index column and tells when scrolling stops.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private GenericViewController widgetParent;
	private LinearLayout sectionIndex;

	public PullToRefreshListView(Context context, Mode mode, AnimationStyle style, GenericViewController widgetParent) {
		super(context, mode, style);
		this.widgetParent = widgetParent;
	}

	public PullToRefreshListView(Context context, Mode mode, GenericViewController widgetParent) {
		this(context, mode, AnimationStyle.FLIP, widgetParent);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	/**
	 * The listener's onIdle runs each time the list stops scrolling.
	 */
	public void setOnIdleScrollListener(final OnIdleScrollListener listener) {
		refreshableView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE)
					listener.onIdle();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public LinearLayout getSectionIndex() {
		return sectionIndex;
	}

	public void setSectionIndex(LinearLayout sectionIndex) {
		this.sectionIndex = sectionIndex;
	}

	/**
	 * The image of the refresh header, in place of the arrow.
	 */
	public void setLoadingImage(Bitmap bitmap) {
		if (bitmap != null)
			headerImage.setImageBitmap(bitmap);
	}

	/**
	 * Colours a part of the refresh header: "image", "name" (its text) or "description" (the
	 * last-updated label).
	 */
	public void setColor(String part, int color) {
		if (part.equals("image"))
			headerImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		else if (part.equals("name"))
			headerText.setTextColor(color);
		else if (part.equals("description"))
			headerSubText.setTextColor(color);
	}

	/**
	 * Ends the refresh; the header shows label under its text from now on.
	 */
	public void onRefreshComplete(String label) {
		headerSubText.setText(label);
		onRefreshComplete();
	}

	public void setAdapter(ListAdapter adapter) {
		refreshableView.setAdapter(adapter);
	}
}
