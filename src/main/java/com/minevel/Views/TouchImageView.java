package com.minevel.Views;

import android.content.Context;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

	private boolean zoom;

	public TouchImageView(Context context, boolean zoom) {
		super(context);
		this.zoom = zoom;
	}
}
