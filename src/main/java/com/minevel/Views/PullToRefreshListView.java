package com.minevel.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.minevel.GenericViews.GenericViewController;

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

	public void setOnIdleScrollListener(OnIdleScrollListener listener) {
	}

	public LinearLayout getSectionIndex() {
		return sectionIndex;
	}

	public void setSectionIndex(LinearLayout sectionIndex) {
		this.sectionIndex = sectionIndex;
	}

	public void setLoadingImage(Bitmap bitmap) {
	}

	public void setColor(String part, int color) {
	}

	public void onRefreshComplete(String label) {
		onRefreshComplete();
	}

	public void setAdapter(ListAdapter adapter) {
		refreshableView.setAdapter(adapter);
	}
}
