package com.minevel.Utilities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

public class ImageUtilities {

	public static boolean checkIfImageLocal(String url) {
		return !(url.startsWith("http://") || url.startsWith("https://"));
	}

	public static boolean checkIfImageIsInCache(String url) {
		return false;
	}

	public static boolean checkIfImageLocalOrCache(String url) {
		return false;
	}

	public static Bitmap getCache(String key) {
		return null;
	}

	public static void insertImage(String key, Bitmap bitmap) {
	}

	public static Bitmap imageNamed(ImageManager.ImageRequest imageRequest) {
		return null;
	}

	public static Bitmap imageNamedWithCheck(ImageManager.ImageRequest imageRequest) {
		return null;
	}

	public static Bitmap getBitmap(ImageManager.ImageRequest imageRequest) {
		return null;
	}

	public static boolean hasRetina() {
		return false;
	}

	public static void setContentMode(String contentMode, ImageView imageView, int width, int height) {
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		return bitmap;
	}

	public class imageNamed extends AsyncTask<ImageManager.ImageRequest, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(ImageManager.ImageRequest... imageRequests) {
			return ImageUtilities.imageNamed(imageRequests[0]);
		}
	}
}
