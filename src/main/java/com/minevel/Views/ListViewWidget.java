package com.minevel.Views;

import android.content.Context;
import android.widget.ListView;

import com.minevel.GenericViews.GenericViewController;

public class ListViewWidget extends ListView {

	public interface OnIdleScrollListener {
		void onIdle();
	}

	private GenericViewController widgetParent;

	public ListViewWidget(Context context, GenericViewController widgetParent) {
		super(context);
		this.widgetParent = widgetParent;
	}

	public void setOnIdleScrollListener(OnIdleScrollListener listener) {
	}
}
