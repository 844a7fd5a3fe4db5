package com.minevel.Views;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that two fingers zoom in and out when zoom is on.
 */
public class TouchImageView extends ImageView {

	private boolean zoom;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, boolean zoom) {
		super(context);
		this.zoom = zoom;
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// From now on the image is drawn through its own matrix, starting where the
				// content mode left it; the gallery must not take the fingers away, and the pinch
				// is no tap.
				Matrix matrix = new Matrix(getImageMatrix());
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(matrix);
				getParent().requestDisallowInterceptTouchEvent(true);
				TouchImageView.super.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				Matrix matrix = new Matrix(getImageMatrix());
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (zoom)
			scaleDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
