package com.minevel.Utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.minevel.CoreServices.ACoreServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Finds images: a local one (an asset, or a file when the name is an absolute path), one cached in
 * memory or in the app's cache directory, or one downloaded over http(s), which is then cached.
 * Width and height of a request are not used here: the callers size the views, and the content
 * mode fits the bitmap into them.
 */
public class ImageUtilities {

	/**
	 * Bitmaps by url (or url plus a slice suffix), up to an eighth of the heap; what falls out is
	 * read back from its file.
	 */
	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	public static boolean checkIfImageLocal(String url) {
		return !(url.startsWith("http://") || url.startsWith("https://"));
	}

	public static boolean checkIfImageIsInCache(String url) {
		return (memory.get(url) != null) || cacheFile(url).exists();
	}

	/**
	 * Whether the image is at hand without the network: a local one that exists, or a cached one.
	 * A name made from a local url plus a slice suffix is no asset, so it is looked up in the cache.
	 */
	public static boolean checkIfImageLocalOrCache(String url) {
		if (checkIfImageLocal(url)) {
			try {
				openLocal(url).close();
				return true;
			} catch (Exception ex) {
				// not there: try the cache
			}
		}
		return checkIfImageIsInCache(url);
	}

	public static Bitmap getCache(String key) {
		Bitmap bitmap = memory.get(key);
		if ((bitmap == null) && cacheFile(key).exists()) {
			bitmap = decode(cacheFile(key).getPath());
			if (bitmap != null)
				memory.put(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * Keeps the bitmap in memory and writes it as a PNG into the cache directory, so a later run
	 * finds it there. The file is written under a temporary name first, so a reader never sees
	 * half of it.
	 */
	public static void insertImage(String key, Bitmap bitmap) {
		if (bitmap == null)
			return;
		memory.put(key, bitmap);
		File file = cacheFile(key);
		File part = new File(file.getPath() + "." + Thread.currentThread().getId());
		try {
			FileOutputStream out = new FileOutputStream(part);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			part.renameTo(file);
		} catch (Exception ex) {
			DebugClass.Log("cache " + key + ": " + ex);
			part.delete();
		}
	}

	/**
	 * The local image, else the cached one, else the download (then cached); null when none is
	 * found.
	 */
	public static Bitmap imageNamed(ImageManager.ImageRequest imageRequest) {
		if (checkIfImageLocal(imageRequest.url))
			return getBitmap(imageRequest);
		Bitmap bitmap = getCache(imageRequest.url);
		return (bitmap != null) ? bitmap : download(imageRequest.url);
	}

	/**
	 * Looks only where checkLocation says the image is: 0 local, 1 cache, 2 remote.
	 */
	public static Bitmap imageNamedWithCheck(ImageManager.ImageRequest imageRequest) {
		switch (imageRequest.checkLocation) {
		case 0:
			return getBitmap(imageRequest);
		case 1:
			return getCache(imageRequest.url);
		case 2:
			return download(imageRequest.url);
		default:
			return imageNamed(imageRequest);
		}
	}

	/**
	 * The local image (asset, or file for an absolute path), or the cached copy of a remote one;
	 * never downloads.
	 */
	public static Bitmap getBitmap(ImageManager.ImageRequest imageRequest) {
		if (!checkIfImageLocal(imageRequest.url))
			return getCache(imageRequest.url);
		return decode(imageRequest.url);
	}

	/**
	 * A display of twice the base density or more, whose images carry two pixels per point.
	 */
	public static boolean hasRetina() {
		return ACoreServices.getContext().getResources().getDisplayMetrics().density >= 2;
	}

	/**
	 * "afl" aspect fill (cropped), "stf" stretch to fill, anything else ("aft") aspect fit.
	 */
	public static void setContentMode(String contentMode, ImageView imageView, int width, int height) {
		if ("afl".equals(contentMode))
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		else if ("stf".equals(contentMode))
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		else
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	/**
	 * A copy of the same size whose corners outside a rounded rectangle of the given radius are
	 * transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	private static Bitmap download(String url) {
		byte[] data = ACoreServices.get(url);
		Bitmap bitmap = (data == null) ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		insertImage(url, bitmap);
		return bitmap;
	}

	/**
	 * Decodes an asset, or the file at an absolute path; null when it is missing or no image.
	 */
	private static Bitmap decode(String name) {
		try {
			InputStream in = openLocal(name);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			DebugClass.Log("image " + name + ": " + ex);
			return null;
		}
	}

	/**
	 * Opens a local image: the file at an absolute path, else the asset of that name.
	 */
	private static InputStream openLocal(String name) throws IOException {
		return name.startsWith("/") ? new FileInputStream(name) : ACoreServices.getContext().getAssets().open(name);
	}

	private static File cacheFile(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			return new File(ACoreServices.getContext().getCacheDir(), "img" + String.format("%032x", new BigInteger(1, digest)));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public class imageNamed extends AsyncTask<ImageManager.ImageRequest, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(ImageManager.ImageRequest... imageRequests) {
			return ImageUtilities.imageNamed(imageRequests[0]);
		}
	}
}
