/*
 * Loads bitmaps for ImageViews on a background thread pool and shows them on the UI thread. It can
 * round corners, add a mirrored reflection, draw an overlay image, show a loading spinner and run
 * fade or pan-zoom animations. The public getImage works out whether the image is local, cached or
 * remote, records the view's url in a shared weak map and calls queueJob. queueJob's worker
 * fetches the bitmap and posts it to a Handler, which shows it only if the map still holds that
 * url for the view. Requests with a nonzero leftCap instead cut the image into nine cached slices
 * and lay them out as a stretchable background inside backgroundLayout, and clearPending swaps in
 * a fresh pool and empties the map so that results still in flight are dropped.
 */
package com.minevel.Utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Dolphin.R;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Singleton holding the per-view pending map. The thread pool is static and is created on the
 * first getInstance call, so getInstance must run before getImage or clearPending use the pool.
 */
public class ImageManager {
	private static ImageManager instance = null;
	/**
	 * Maps each view to the url it is currently loading. Weak keys let a discarded view drop out
	 * without an explicit remove, and the synchronized wrapper makes each single get, put or
	 * remove atomic between the caller's thread and the UI-thread handler.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Replaced as a whole by clearPending, so each worker goes to whichever pool is current when
	 * it is queued.
	 */
	private static ExecutorService mThreadPool;

	public static ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
			mThreadPool = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					// Workers run at NORM_PRIORITY - 2, which is 3 on the 1 to 10 scale, so image
					// loading yields to the UI thread.
					t.setPriority(Thread.NORM_PRIORITY - 2);
					return t;
				}
			});
		}
		return instance;
	}

	public void clearPending() {
		// Kept so it can be shut down once the replacement pool is in place. shutdown refuses new
		// work but lets running fetches finish, and their results are then discarded by the
		// handler because the map is emptied below, leaving no matching url for their views.
		ExecutorService oldThreadPool = mThreadPool;

		mThreadPool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(Thread.NORM_PRIORITY - 2);
				return t;
			}

		});

		oldThreadPool.shutdown();
		imageViews.clear();

	}

	/**
	 * Entry point for a load. A view that already has a pending url is skipped unless
	 * loadOnlyLocal is set, so a second request for a busy view is ignored until the first is
	 * delivered; a null or empty url does nothing. checkLocation records where the image was found
	 * (0 local, 1 cache, 2 remote), and local or cached hits turn off the spinner and the fade-in.
	 */
	public void getImage(final ImageRequest imageRequest, final boolean async) {
		if ((!imageViews.containsKey(imageRequest.imageView)) || imageRequest.loadOnlyLocal) {
			if ((imageRequest.url != null) && !imageRequest.url.equals("")) {
				if ((imageRequest.imageView != null)) {

					// clean up to cleanly accept new image
					if (imageRequest.imageView.getBackground() != null) {
						// Detaching the callback stops the old background drawable from
						// invalidating this view after it has been removed.
						imageRequest.imageView.getBackground().setCallback(null);
						imageRequest.imageView.setBackgroundDrawable(null);
					}

					// The view is blanked before loading so the previous image is not shown while
					// the new one is fetched.
					imageRequest.imageView.setImageBitmap(null);
				}

				// When the top-left slice of a nine-slice image is already local or cached, the
				// grid is built at once on the calling thread, without a worker or a map entry.
				if ((imageRequest.leftCap != 0) && ImageUtilities.checkIfImageLocalOrCache(imageRequest.url + "_slice_tl")) {
					processImageRequest(imageRequest, null);
				} else {
					// loadOnlyLocal never goes to the network. A miss in both the local store and
					// the cache returns without queuing the job or recording the view.
					if (imageRequest.loadOnlyLocal) {
						imageRequest.activity = false;
						imageRequest.fadein = false;
						if (ImageUtilities.checkIfImageLocal(imageRequest.url)) {
							imageRequest.checkLocation = 0;
						} else if (ImageUtilities.checkIfImageIsInCache(imageRequest.url)) {
							imageRequest.checkLocation = 1;
						} else {
							return;
						}
					} else if (imageRequest.loadOnlyRemote) {
						if (imageRequest.activity) {
							addProgressBar(imageRequest);
						}

						imageRequest.checkLocation = 2;
					} else if (ImageUtilities.checkIfImageLocal(imageRequest.url)) {
						imageRequest.activity = false;
						imageRequest.fadein = false;
						imageRequest.checkLocation = 0;
					} else if (ImageUtilities.checkIfImageIsInCache(imageRequest.url)) {
						imageRequest.activity = false;
						imageRequest.fadein = false;
						imageRequest.checkLocation = 1;
					} else {
						if (imageRequest.activity) {
							addProgressBar(imageRequest);
						}
						imageRequest.checkLocation = 2;
					}

					// The url is recorded before the job is submitted so the handler can match it
					// when the bitmap arrives. A later loadOnlyLocal request for the same view
					// overwrites it and makes this delivery stale.
					imageViews.put(imageRequest.imageView, imageRequest.url);
					queueJob(imageRequest);
				}
			}
		}
	}

	/**
	 * Submits the fetch to the pool and shows the result through a Handler. The Handler is built
	 * with the no-argument constructor, so it binds to the Looper of the calling thread; getImage
	 * must therefore be called from a thread with a Looper, normally the UI thread, where the view
	 * updates then run.
	 */
	@SuppressLint("HandlerLeak")
	private void queueJob(final ImageRequest imageRequest) {
		/* Create handler in UI thread. */
		final Handler handler = new Handler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				// Only the latest url recorded for this view may be shown. If the view was given
				// another url after this job was queued, or clearPending emptied the map, the tag
				// differs or is null and the bitmap is dropped.
				String tag = imageViews.get(imageRequest.imageView);
				if ((tag != null) && tag.equals(imageRequest.url)) {

					Bitmap bitmap = (Bitmap) msg.obj;

					// In the slice path the message bitmap is not used; the nine slices are read
					// back from the cache where the worker stored them.
					if (imageRequest.leftCap != 0) {
						if (imageRequest.backgroundLayout != null) {

							LayoutInflater inflater = (LayoutInflater) ACoreServices.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// Each slice goes into its own cell of the inflated tablelayout, tl to
							// br in row order.
							final View convertView = inflater.inflate(R.layout.tablelayout, null);

							((ImageView) convertView.findViewById(R.id.tlimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_tl"));
							((ImageView) convertView.findViewById(R.id.tcimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_tc"));
							((ImageView) convertView.findViewById(R.id.trimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_tr"));
							((ImageView) convertView.findViewById(R.id.climg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_cl"));
							((ImageView) convertView.findViewById(R.id.ccimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_cc"));
							((ImageView) convertView.findViewById(R.id.crimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_cr"));
							((ImageView) convertView.findViewById(R.id.blimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_bl"));
							((ImageView) convertView.findViewById(R.id.bcimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_bc"));
							((ImageView) convertView.findViewById(R.id.brimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_br"));

							// The grid is added one second later, and the layout's height is read
							// only when the runnable runs, so the center row is sized from the
							// height the layout has by then.
							imageRequest.backgroundLayout.postDelayed(new Runnable() {
								public void run() {

									// A grid from an earlier delivery sits at index 0, and
									// removing it keeps repeated loads from stacking grids.
									if (imageRequest.backgroundLayout.getChildAt(0) instanceof TableLayout) {
										imageRequest.backgroundLayout.removeViewAt(0);
									}
									// The center row height is the layout height minus the top and
									// bottom caps: for a layout 100 pixels tall with topCap 10
									// this is 80. For a labelPrimitive without fade-in on a retina
									// screen the caps count twice, giving 60, which corresponds to
									// the doubled caps used when slicing on retina.
									if (imageRequest.labelPrimitive) {
										if (imageRequest.fadein || !ImageUtilities.hasRetina()) {
											((ImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 2;
											((ImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 2;
											((ImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 2;
										} else {
											((ImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 4;
											((ImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 4;
											((ImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 4;
										}
									} else {
										((ImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 2;
										((ImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 2;
										((ImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 2;
									}
									convertView.invalidate();
									// Index 0 puts the grid first among the layout's children, and
									// the imageProcessed tag marks the layout as done.
									imageRequest.backgroundLayout.addView(convertView, 0);
									imageRequest.backgroundLayout.setTag(R.id.imageProcessed, "1");
								}
							}, 1000);
						}
					} else {
						// show on view
						if (imageRequest.radius != 0 && bitmap != null) {
							if (imageRequest.imageView != null) {
								bitmap = roundCorners(bitmap, imageRequest.imageView, imageRequest.radius);
							} else {
								bitmap = ImageUtilities.getRoundedCornerBitmap(bitmap, imageRequest.radius);
							}
						}

						if (imageRequest.imageView != null) {
							// clean up to cleanly accept new image
							if (imageRequest.imageView.getBackground() != null) {
								imageRequest.imageView.getBackground().setCallback(null);
								imageRequest.imageView.setBackgroundDrawable(null);
							}
							imageRequest.imageView.setImageBitmap(null);
						}

						if (bitmap == null) {
							// A failed fetch leaves the view blank and tagged "0" so other code
							// can tell it was not loaded; the animations below still run.
							imageRequest.imageView.setTag(R.id.imageProcessed, "0");
						} else {
							// With an overlay, the fetched bitmap becomes the background drawable
							// and the overlay image, loaded by ImageUtilities.imageNamed, is drawn
							// over it as the foreground.
							if (imageRequest.overlayurl != null) {
								if (imageRequest.reflection) {
									imageRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(), getReflection(bitmap)));
								} else {
									imageRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(), bitmap));
								}

								imageRequest.imageView.setImageBitmap(ImageUtilities.imageNamed(new ImageRequest(imageRequest.overlayurl)));
							} else {
								if (imageRequest.reflection) {
									imageRequest.imageView.setImageBitmap(getReflection(bitmap));
								} else {
									imageRequest.imageView.setImageBitmap(bitmap);
								}
							}

							// Content mode is applied with the fetched bitmap's size, not the
							// reflected one, which is half again as tall.
							ImageUtilities.setContentMode(imageRequest.contentMode, imageRequest.imageView, bitmap.getWidth(), bitmap.getHeight());
							imageRequest.imageView.setTag(R.id.imageProcessed, "1");
						}

						// fade ins
						Animation ai = null;
						// Fade-in together with pan-zoom uses the combined animation; otherwise
						// either one runs alone, or neither runs.
						if (imageRequest.fadein && imageRequest.panzoom) {
							ai = AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.fadeinpanzoom);
							imageRequest.imageView.startAnimation(ai);
						} else if (imageRequest.fadein) {
							ai = AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.fadeinanimation);
							imageRequest.imageView.startAnimation(ai);
						} else if (imageRequest.panzoom) {
							ai = AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.panzoom);
							imageRequest.imageView.startAnimation(ai);
						}
					}
				}
				// The entry is removed after the delivery of the url it holds, so the view accepts
				// new requests again; a newer request's entry stays for its own delivery.
				imageViews.remove(imageRequest.imageView, imageRequest.url);
			}

		};

		// The worker does only the fetch, or the slicing, off the UI thread. The bitmap, which may
		// be null, goes to the handler in the message's obj field.
		mThreadPool.submit(new Runnable() {
			public void run() {
				Bitmap bitmap = getImage(imageRequest);
				Message message = Message.obtain();
				message.obj = bitmap;
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * Runs on a pool thread. For nine-slice requests it stores the slices in the cache and returns
	 * null. Otherwise it loads through imageNamedWithCheck when getImage recorded a location, or
	 * through plain imageNamed when checkLocation is still the -1 default.
	 */
	private Bitmap getImage(ImageRequest imageRequest) {
		Bitmap ret = null;

		if (imageRequest.leftCap != 0) {
			// slice the image into nine parts cached under the url plus a slice suffix
			if (!ImageUtilities.checkIfImageLocalOrCache(imageRequest.url + "_slice_tl")) {
				// If the slices are already cached, or the source image fails to load, nothing is
				// cut and the handler builds the grid from whatever the cache holds.
				Bitmap temp = ImageUtilities.imageNamed(imageRequest);

				if (temp != null) {
					// The caps are changed on the shared request while cutting and restored
					// afterwards, because the handler later sizes the center row from the unscaled
					// topCap.
					int origCapLeft = imageRequest.leftCap;
					int origCapTop = imageRequest.topCap;

					// scale
					if (ImageUtilities.hasRetina()) {
						// On a retina screen the caps are doubled in pixels.
						imageRequest.leftCap = imageRequest.leftCap * 2;
						imageRequest.topCap = imageRequest.topCap * 2;
					}

					int innerCapLeft = temp.getWidth() - imageRequest.leftCap * 2;
					int innerCapTop = temp.getHeight() - imageRequest.topCap * 2;

					// If the doubled caps are wider than the image, they are halved back. For an
					// image 40 wide with leftCap 15 on retina, the cap becomes 30 and the inner
					// width 40 - 60 = -20, so the cap returns to 15 and the inner width to 10.
					if (innerCapLeft < 0) {
						imageRequest.leftCap = imageRequest.leftCap / 2;
						innerCapLeft = temp.getWidth() - imageRequest.leftCap * 2;
					}

					if (innerCapTop < 0) {
						imageRequest.topCap = imageRequest.topCap / 2;
						innerCapTop = temp.getHeight() - imageRequest.topCap * 2;
					}

					// Slices are cut row by row: the top row at y 0 with height topCap, the center
					// row at y topCap with height innerCapTop, and the bottom row at y topCap +
					// innerCapTop. The columns start at 0, leftCap and width - leftCap. Top and
					// bottom slices need a positive topCap and center slices a positive inner
					// height, since createBitmap rejects a zero height.
					if (imageRequest.topCap > 0)
						ImageUtilities.insertImage(imageRequest.url + "_slice_tl", Bitmap.createBitmap(temp, 0, 0, imageRequest.leftCap, imageRequest.topCap));

					if (imageRequest.topCap > 0)
						ImageUtilities.insertImage(imageRequest.url + "_slice_tc", Bitmap.createBitmap(temp, imageRequest.leftCap, 0, innerCapLeft, imageRequest.topCap));

					if (imageRequest.topCap > 0)
						ImageUtilities.insertImage(imageRequest.url + "_slice_tr", Bitmap.createBitmap(temp, temp.getWidth() - imageRequest.leftCap, 0, imageRequest.leftCap, imageRequest.topCap));

					if (innerCapTop > 0)
						ImageUtilities.insertImage(imageRequest.url + "_slice_cl", Bitmap.createBitmap(temp, 0, imageRequest.topCap, imageRequest.leftCap, innerCapTop));

					if (innerCapTop > 0)
						ImageUtilities.insertImage(imageRequest.url + "_slice_cc", Bitmap.createBitmap(temp, imageRequest.leftCap, imageRequest.topCap, innerCapLeft, innerCapTop));

					if (innerCapTop > 0)
						ImageUtilities.insertImage(imageRequest.url + "_slice_cr", Bitmap.createBitmap(temp, temp.getWidth() - imageRequest.leftCap, imageRequest.topCap, imageRequest.leftCap, innerCapTop));

					if (imageRequest.topCap > 0)
						ImageUtilities.insertImage(imageRequest.url + "_slice_bl", Bitmap.createBitmap(temp, 0, imageRequest.topCap + innerCapTop, imageRequest.leftCap, imageRequest.topCap));

					if (imageRequest.topCap > 0)
						ImageUtilities.insertImage(imageRequest.url + "_slice_bc", Bitmap.createBitmap(temp, imageRequest.leftCap, imageRequest.topCap + innerCapTop, innerCapLeft, imageRequest.topCap));

					if (imageRequest.topCap > 0)
						ImageUtilities.insertImage(imageRequest.url + "_slice_br", Bitmap.createBitmap(temp, temp.getWidth() - imageRequest.leftCap, imageRequest.topCap + innerCapTop, imageRequest.leftCap, imageRequest.topCap));

					imageRequest.leftCap = origCapLeft;
					imageRequest.topCap = origCapTop;
				}
			}
		} else if (imageRequest.checkLocation != -1){
			
			// checkLocation carries the 0, 1 or 2 found by getImage into the load.
			ret = ImageUtilities.imageNamedWithCheck(imageRequest);
			
		} else {

			ret = ImageUtilities.imageNamed(imageRequest);
		}
		return ret;
	}

	/**
	 * Shows a result on the calling thread without the staleness check of the queued handler;
	 * getImage uses it with a null bitmap for nine-slice images whose slices are already cached.
	 * It does nothing when the request has no view, and it ends by removing the view's pending
	 * entry whatever url that entry holds.
	 */
	@SuppressWarnings("deprecation")
	public void processImageRequest(final ImageRequest imageRequest, Bitmap bitmap) {

		if (imageRequest.imageView != null) {

			if (imageRequest.leftCap != 0) {
				if (imageRequest.backgroundLayout != null) {

					LayoutInflater inflater = (LayoutInflater) ACoreServices.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View convertView = inflater.inflate(R.layout.tablelayout, null);

					((ImageView) convertView.findViewById(R.id.tlimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_tl"));
					((ImageView) convertView.findViewById(R.id.tcimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_tc"));
					((ImageView) convertView.findViewById(R.id.trimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_tr"));

					((ImageView) convertView.findViewById(R.id.climg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_cl"));
					((ImageView) convertView.findViewById(R.id.ccimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_cc"));
					((ImageView) convertView.findViewById(R.id.crimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_cr"));

					((ImageView) convertView.findViewById(R.id.blimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_bl"));
					((ImageView) convertView.findViewById(R.id.bcimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_bc"));
					((ImageView) convertView.findViewById(R.id.brimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_br"));

					// Same delayed grid build as in queueJob's handler: after one second the old
					// grid at index 0 is removed and the center row is sized from the layout's
					// height at that moment.
					imageRequest.backgroundLayout.postDelayed(new Runnable() {
						public void run() {

							if (imageRequest.backgroundLayout.getChildAt(0) instanceof TableLayout) {
								imageRequest.backgroundLayout.removeViewAt(0);
							}
							if (imageRequest.labelPrimitive) {
								if (imageRequest.fadein || !ImageUtilities.hasRetina()) {
									((ImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 2;
									((ImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 2;
									((ImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 2;
								} else {
									((ImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 4;
									((ImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 4;
									((ImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 4;
								}
							} else {
								((ImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 2;
								((ImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 2;
								((ImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight() - imageRequest.topCap * 2;
							}

							convertView.invalidate();
							imageRequest.backgroundLayout.addView(convertView, 0);
							imageRequest.backgroundLayout.setTag(R.id.imageProcessed, "1");
						}
					}, 1000);
				}
			} else {
				// show on view
				if (imageRequest.radius != 0 && bitmap != null) {
					if (imageRequest.imageView != null) {
						bitmap = roundCorners(bitmap, imageRequest.imageView, imageRequest.radius);
					} else {
						bitmap = ImageUtilities.getRoundedCornerBitmap(bitmap, imageRequest.radius);
					}
				}

				if (imageRequest.imageView != null) {
					// clean up to cleanly accept new image
					if (imageRequest.imageView.getBackground() != null) {
						imageRequest.imageView.getBackground().setCallback(null);
						imageRequest.imageView.setBackgroundDrawable(null);
					}
					imageRequest.imageView.setImageBitmap(null);
				}

				// A null bitmap leaves the view blank and tagged "0".
				if (bitmap == null) {
					imageRequest.imageView.setTag(R.id.imageProcessed, "0");
				} else {
					if (imageRequest.overlayurl != null) {
						if (imageRequest.reflection) {
							imageRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(), getReflection(bitmap)));
						} else {
							imageRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(), bitmap));
						}
						imageRequest.imageView.setImageBitmap(ImageUtilities.imageNamed(new ImageRequest(imageRequest.overlayurl)));
					} else {
						if (imageRequest.reflection) {
							imageRequest.imageView.setImageBitmap(getReflection(bitmap));
						} else {
							imageRequest.imageView.setImageBitmap(bitmap);
						}
					}

					ImageUtilities.setContentMode(imageRequest.contentMode, imageRequest.imageView, bitmap.getWidth(), bitmap.getHeight());
					imageRequest.imageView.setTag(R.id.imageProcessed, "1");
				}

				// fade ins
				Animation ai = null;
				if (imageRequest.fadein && imageRequest.panzoom) {
					ai = AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.fadeinpanzoom);
					imageRequest.imageView.startAnimation(ai);
				} else if (imageRequest.fadein) {
					ai = AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.fadeinanimation);
					imageRequest.imageView.startAnimation(ai);
				} else if (imageRequest.panzoom) {
					ai = AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.panzoom);
					imageRequest.imageView.startAnimation(ai);
				}

			}

			// Removing by key alone clears the entry even if a newer url was recorded for this
			// view.
			imageViews.remove(imageRequest.imageView);
		}

	}

	/**
	 * Loads the url and waits for it: execute(...).get() blocks the caller until the task
	 * finishes. Only the url is copied into the task's request, so the other options of the
	 * caller's request are not passed to the load.
	 */
	public void getImageAndPlace(final ImageRequest imageRequest) {
		Bitmap bmp = null;

		try {
			bmp = new ImageUtilities().new imageNamed().execute(new ImageRequest(imageRequest.url)).get();

		} catch (Exception ex) {
			// Any failure, including running out of memory, yields null, which clears the view's
			// image below.
			bmp = null;
		}

		catch (OutOfMemoryError e) {
			bmp = null;
		}

		// show on view
		if (imageRequest.radius != 0 && bmp != null) {
			if (imageRequest.imageView != null) {
				bmp = roundCorners(bmp, imageRequest.imageView, imageRequest.radius);
			} else {
				bmp = ImageUtilities.getRoundedCornerBitmap(bmp, imageRequest.radius);
			}
		}

		// Unlike the other paths, this one requires a view on the request.
		imageRequest.imageView.setImageBitmap(bmp);
		if (bmp != null) {
			ImageUtilities.setContentMode(imageRequest.contentMode, imageRequest.imageView, bmp.getWidth(), bmp.getHeight());
		}
	}

	/**
	 * Rounds a bitmap so it matches what the view will show. For each scale type it picks the
	 * source region of the bitmap, where that region lands in the output and the output size, then
	 * masks the corners. A view not yet laid out, with width or height 0, is treated as having the
	 * bitmap's size, and if memory runs out the original bitmap is returned unrounded.
	 */
	public static Bitmap roundCorners(Bitmap bitmap, ImageView imageView, int roundPixels) {
		Rect srcRect;
		Rect destRect;
		Bitmap roundBitmap;

		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		int vw = imageView.getWidth();
		int vh = imageView.getHeight();

		if (vw <= 0)
			vw = bw;
		if (vh <= 0)
			vh = bh;

		int width;
		int height;
		float viewRatio;
		float bitmapRatio;
		int sw;
		int sh;
		int x;
		int y;
		int dw;
		int dh;

		switch (imageView.getScaleType()) {
		// CENTER and MATRIX show the unscaled middle of the bitmap. A 100x100 view with a 200x50
		// bitmap gives sw 100, sh 50, x 50 and y 0: the source runs from 50,0 to 150,50 in a
		// 100x50 output.
		case CENTER:
		case MATRIX:
			sw = Math.min(vw, bw);
			sh = Math.min(vh, bh);
			x = (bw - sw) / 2;
			y = (bh - sh) / 2;
			srcRect = new Rect(x, y, x + sw, y + sh);
			destRect = new Rect(0, 0, sw, sh);
			width = sw;
			height = sh;
			break;
		// CENTER_CROP takes the centered part of the bitmap that has the view's aspect ratio. A
		// 100x100 view (ratio 1) with a 200x100 bitmap (ratio 2) takes the else branch: sw = 100 *
		// 100/100 = 100, sh 100, x 50, so the middle 100x100 is drawn into a 100x100 output.
		case CENTER_CROP:
			viewRatio = (float) vw / vh;
			bitmapRatio = (float) bw / bh;

			if (viewRatio > bitmapRatio) {
				sw = bw;
				sh = (int) (vh * ((float) bw / vw));
				x = 0;
				y = (bh - sh) / 2;
			} else {
				sw = (int) (vw * ((float) bh / vh));
				sh = bh;
				x = (bw - sw) / 2;
				y = 0;
			}

			width = Math.min(vw, bw);
			height = Math.min(vh, bh);
			srcRect = new Rect(x, y, x + sw, y + sh);
			destRect = new Rect(0, 0, width, height);
			break;
		// CENTER_INSIDE fits the whole bitmap, never enlarged, centered in a view-sized output. A
		// 100x100 view with a 200x100 bitmap gives dw = min(100, 200) = 100, dh = 100 / (200/100)
		// = 50, x 0 and y 25, so the image fills a 50 pixel band in the middle and the rest stays
		// transparent.
		case CENTER_INSIDE:
			viewRatio = (float) vw / vh;
			bitmapRatio = (float) bw / bh;

			if (viewRatio > bitmapRatio) {
				dh = Math.min(vh, bh);
				dw = (int) (bw / ((float) bh / dh));
			} else {
				dw = Math.min(vw, bw);
				dh = (int) (bh / ((float) bw / dw));
			}

			x = (vw - dw) / 2;
			y = (vh - dh) / 2;

			srcRect = new Rect(0, 0, bw, bh);
			destRect = new Rect(x, y, x + dw, y + dh);
			width = vw;
			height = vh;
			break;
		// FIT_XY stretches the whole bitmap over the view size, ignoring its aspect ratio.
		case FIT_XY:
			width = vw;
			height = vh;
			srcRect = new Rect(0, 0, bw, bh);
			destRect = new Rect(0, 0, width, height);
			break;
		// The other scale types scale the whole bitmap to fit the view, keeping its aspect ratio,
		// and draw it at the top-left of an output of exactly that size. A 100x100 view with a
		// 200x100 bitmap gives width 100 and height 100 / (200/100) = 50.
		default:
			viewRatio = (float) vw / vh;
			bitmapRatio = (float) bw / bh;

			if (viewRatio > bitmapRatio) {
				width = (int) (bw / ((float) bh / vh));
				height = vh;
			} else {
				width = vw;
				height = (int) (bh / ((float) bw / vw));
			}
			srcRect = new Rect(0, 0, bw, bh);
			destRect = new Rect(0, 0, width, height);
			break;
		}

		try {
			roundBitmap = getRoundedCornerBitmap(bitmap, roundPixels, srcRect, destRect, width, height);
		} catch (OutOfMemoryError e) {
			roundBitmap = bitmap;
		}
		return roundBitmap;
	}

	/**
	 * Clears the output to transparent, paints an opaque rounded rectangle over destRect as a
	 * mask, then draws the bitmap with SRC_IN so it appears only where the mask is; pixels outside
	 * the rounded rectangle stay transparent. roundPixels is the corner radius in both directions.
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundPixels, Rect srcRect, Rect destRect, int width, int height) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final RectF destRectF = new RectF(destRect);

		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(0xff000000);
		canvas.drawRoundRect(destRectF, roundPixels, roundPixels, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, srcRect, destRectF, paint);

		return output;
	}

	/**
	 * Returns the image with its lower half mirrored below it and fading out. For a 100x80 image
	 * the bottom 40 rows are flipped and drawn at y 80, giving a 100x120 result; with an odd
	 * height such as 81, height / 2 is 40 and the result is 121 tall.
	 */
	public static Bitmap getReflection(Bitmap originalImage) {
		// The gap we want between the reflection and the original image

		final int reflectionGap = 0;

		int width = originalImage.getWidth();

		int height = originalImage.getHeight();

		// This will not scale but will flip on the Y axis

		Matrix matrix = new Matrix();

		// A vertical scale of -1 flips the rows when the bottom half is copied.
		matrix.preScale(1, -1);

		// Create a Bitmap with the flip matrix applied to it.
		// We only want the bottom half of the image.

		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width, height / 2, matrix, false);

		// Create a new bitmap with same width but taller to fit reflection

		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height / 2) + height, Bitmap.Config.ARGB_8888);

		// Create a new Canvas with the bitmap that's big enough for
		// the image plus gap plus reflection

		Canvas canvas = new Canvas(bitmapWithReflection);
		// Draw in the original image
		canvas.drawBitmap(originalImage, 0, 0, null);
		// Draw in the reflection
		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
		// Create a shader that is a linear gradient that covers the reflection
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// DST_IN keeps the reflection already drawn, scaled by the gradient's alpha, which runs
		// from 0x70 at the top of the reflection to 0 at the bottom; the gradient's color does not
		// matter.
		LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight() + reflectionGap, 0x70FFFFFF,

		0x00FFFFFF, Shader.TileMode.CLAMP);

		// Set the paint to use this shader (linear gradient)

		paint.setShader(shader);

		// Set the Transfer mode to be porter duff and destination in

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		// Draw a rectangle using the paint with our linear gradient

		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);

		return bitmapWithReflection;

	}

	/**
	 * Shows the loading drawable centered in the view and, if it is an AnimationDrawable, starts
	 * it in a runnable posted to the view. Running out of memory while setting it leaves the view
	 * without the spinner. The CENTER scale type stays set, and roundCorners reads it if the
	 * loaded bitmap is later rounded.
	 */
	public void addProgressBar(final ImageRequest imageRequest) {
		if (imageRequest.activity) {
			try {
				imageRequest.imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageRequest.imageView.setImageResource(R.drawable.loading);

				imageRequest.imageView.post(new Runnable() {
					public void run() {
						if (imageRequest.imageView.getDrawable() instanceof AnimationDrawable)
							((AnimationDrawable) imageRequest.imageView.getDrawable()).start();
					}
				});

			} catch (OutOfMemoryError e) {
			}
		}
	}

	/**
	 * Mutable options for one load, filled in by the caller and also changed by ImageManager:
	 * getImage may clear activity and fadein and sets checkLocation, and slicing alters the caps
	 * for a short time.
	 */
	public static class ImageRequest {
		public String url;
		/**
		 * Passed unchanged to ImageUtilities.setContentMode.
		 */
		public String contentMode = "aft";

		public String overlayurl;

		/**
		 * Parent that receives the nine-slice grid when leftCap is nonzero; a slice request
		 * without it caches the slices but shows nothing.
		 */
		public ViewGroup backgroundLayout;
		public ImageView imageView;
		/**
		 * activity shows the loading spinner for remote loads, and fadein starts a fade animation
		 * on delivery; both default to on.
		 */
		public boolean activity = true;
		public boolean fadein = true;
		public boolean reflection = false;
		public boolean panzoom = false;
		public boolean loadOnlyLocal = false;
		public boolean loadOnlyRemote = false;
		public int radius = 0;
		/**
		 * Set only by the three-argument constructor; ImageManager itself never reads them.
		 */
		public int width = -1;
		public int height = -1;
		/**
		 * A nonzero leftCap selects the nine-slice path. leftCap and topCap are the corner widths
		 * and heights in unscaled pixels.
		 */
		public int leftCap = 0;
		public int topCap = 0;
		/**
		 * Stays -1 until getImage records 0 local, 1 cache or 2 remote.
		 */
		public int checkLocation = -1;
		/**
		 * Changes the center row height only on retina and without fade-in.
		 */
		public boolean labelPrimitive = false;
		/**
		 * Set by the constructor that takes a view and a flag; ImageManager does not read it.
		 */
		public boolean screenRatio = false;
		public String aviOfView = "";

		public ImageRequest(String str) {
			url = str;
		}

		public ImageRequest(String u, int isw, int ish) {
			url = u;
			width = isw;
			height = ish;
		}

		public ImageRequest(String str, ImageView iv) {
			url = str;
			imageView = iv;
		}

		/**
		 * Builds a request that shows no spinner and no fade-in.
		 */
		public ImageRequest(String str, ImageView iv, boolean screenConstraint) {
			url = str;
			imageView = iv;
			screenRatio = screenConstraint;
			activity = false;
			fadein = false;
		}

		public ImageRequest() {
		}

	}

}
