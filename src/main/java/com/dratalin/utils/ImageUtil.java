/*
 * Loads an image from an absolute path, from a cache file or by an HTTP(S) download, and keeps
 * decoded drawables in a shared cache keyed by the Crypto.MD5 value of the path. LoadImage passes
 * the result to a callback. The constructor instead sets it on an ImageView through
 * dispatchOnImageLoadeds. Both try, in this order, the drawable cache, a path starting with "/",
 * the file under ImageCache, and then a download that writes that file. OnLoadingList marks keys
 * whose download is running, and all three static maps are accessed while holding the DrawbleCache
 * lock.
 */
package com.dratalin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dratalin.framework2.nativemodule.Crypto;
import com.dratalin.framework2.nativemodule.NetWorkManager;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ImageUtil {

	/**
	 * Maps each cached drawable to its key. Keys are weak, so an entry can vanish once nothing
	 * else holds the drawable, and a later lookup by key then misses and reloads from the file.
	 */
	static WeakHashMap<Drawable, String> DrawbleCache = new WeakHashMap<Drawable, String>();
	/**
	 * Holds the stateless drawable last set on each view, which becomes the default layer when a
	 * state-specific image arrives later.
	 */
	static WeakHashMap<View, Drawable> ViewToDrawableTable = new WeakHashMap<View, Drawable>();
	/**
	 * Keys with a download in flight. A true value blocks a second request for the same key until
	 * clearLoadingMark removes it.
	 */
	static Map<String, Boolean> OnLoadingList =new HashMap<String, Boolean>();
	private String image_path;
	private int[] state;
	private String md5;
	private Drawable drawable = null;

	private WeakReference<View> viewWeakReference = null;

	enum Type {
		Local, Remote,
	}

	static void updateDrawableCache(Drawable d, String id) {
		synchronized (DrawbleCache) {
			DrawbleCache.put(d, id);
		}
	}

	/** Ends a download's in-progress mark, whether it succeeded or failed. */
	static void clearLoadingMark(String id) {
		synchronized (DrawbleCache) {
			OnLoadingList.remove(id);
		}
	}

	/**
	 * containsValue and findDrawable both scan every entry, because the map is keyed by drawable
	 * rather than by id.
	 */
	static Boolean hasCacheDrawable(String id) {
		synchronized (DrawbleCache) {
			return DrawbleCache.containsValue(id);
		}
	}

	static Drawable findDrawable(String id) {
		synchronized (DrawbleCache) {
			Set<Drawable> keys = DrawbleCache.keySet();
			Drawable key = null;
			Iterator<Drawable> it = keys.iterator();
			while (it.hasNext()) {
				key = it.next();
				if (DrawbleCache.get(key).equals(id)) {
					return key;
				}
			}
			return null;
		}
	}

	public interface OnImageLoaded {

		/**
		 * on Image loaded action.
		 */
		void action(String imagePath, Drawable drawable);
	}

	/**
	 * Runs the callback at once for a cache hit, a local file or a cache file, and from the HTTP
	 * handler after a download. It runs nothing for a null path, a missing local file, a non-HTTP
	 * remote path or a key that is already downloading.
	 */
	public static void LoadImage(final Context context, final String image_path, final OnImageLoaded onImageLoaded) {
		if (image_path != null) {
			synchronized (DrawbleCache) {
				final String md5 = Crypto.MD5(image_path);
				final File cache_file;
				final String cache_path;
				// hasCacheDrawable and findDrawable take the DrawbleCache lock again, which Java
				// monitors allow because they are reentrant.
				if (hasCacheDrawable(md5)) {
					onImageLoaded.action(image_path, findDrawable(md5));
				} else if (image_path.startsWith("/")) {
					File image_file = ImageFile(image_path);
					if (image_file != null) {
						Drawable drawable = drawableFromFile(image_file, context);
						updateDrawableCache(drawable, md5);
						onImageLoaded.action(image_path, drawable);
					}
				} else {
					// The download is saved as cacheDir/ImageCache/<key>, so the next load of the
					// same URL reads this file instead of the network.
					cache_path = checkCacheDir(context.getCacheDir() + "/ImageCache/") + md5;
					cache_file = new File(cache_path);
					if (cache_file.exists()) {
						Drawable drawable = drawableFromFile(cache_file, context);
						updateDrawableCache(drawable, md5);
						onImageLoaded.action(image_path, drawable);
					} else {
						Log.i("Image", "Load image from: " + image_path);
						if (image_path.startsWith("http://") || image_path.startsWith("https://")) {
							// If two calls for one URL arrive before the first download ends, the
							// second returns here without starting a request or calling its
							// callback.
							if (OnLoadingList.get(md5) == null || !OnLoadingList.get(md5).booleanValue()) {
								OnLoadingList.put(md5, true);
								NetWorkManager.asyncHttpClient.get(image_path, new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
										try {
											FileOutputStream fos = new FileOutputStream(cache_path);
											try {
												fos.write(responseBody);
											} finally {
												fos.close();
											}
											Drawable drawable = drawableFromFile(cache_file, context);
											onImageLoaded.action(image_path, drawable);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
										// Reached after success and after a caught I/O error
										// alike, so the key can be requested again.
										clearLoadingMark(md5);
									}

									@Override
									public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
										clearLoadingMark(md5);
									}
								});
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Holds the view weakly so a pending download does not keep it alive. A non-empty forState
	 * makes the image show only for that state, over the view's earlier stateless image.
	 */
	public ImageUtil(String image_path, final View view, int[] forState) {
		this.viewWeakReference = new WeakReference<View>(view);
		if (image_path == null) {
			dispatchOnImageLoadeds();
		} else {
			this.image_path = image_path;
			this.state = forState;
			final File cache_file;
			final String cache_path;
			synchronized (DrawbleCache) {
				md5 = Crypto.MD5(image_path);
				if (hasCacheDrawable(md5)) {
					dispatchOnImageLoadeds();
				} else if (image_path.startsWith("/")) {
					File image_file = ImageFile(image_path);
					if (image_file != null) {
						drawable = drawableFromFile(image_file, view.getContext());
						updateDrawableCache(drawable, md5);
						dispatchOnImageLoadeds();
					}
				} else {
					cache_path = checkCacheDir(view.getContext().getCacheDir() + "/ImageCache/") + md5;
					cache_file = new File(cache_path);
					if (cache_file.exists()) {
						drawable = drawableFromFile(cache_file, view.getContext());
						updateDrawableCache(drawable, md5);
						dispatchOnImageLoadeds();
					} else {
						Log.i("Image", "Load image from: " + image_path);
						if (image_path.startsWith("http://") || image_path.startsWith("https://")) {
							if (OnLoadingList.get(md5) == null || !OnLoadingList.get(md5).booleanValue()) {
								OnLoadingList.put(md5, true);
								// The handler keeps the application context, not the view.
								final Context appContext = view.getContext().getApplicationContext();
								NetWorkManager.asyncHttpClient.get(image_path, new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
										try {
											FileOutputStream fos = new FileOutputStream(cache_path);
											try {
												fos.write(responseBody);
											} finally {
												fos.close();
											}
											drawable = drawableFromFile(cache_file, appContext);
											// Adding the drawable and dropping the loading mark
											// under one lock means another loader sees either an
											// in-flight key or a cached drawable.
											synchronized (DrawbleCache) {
												updateDrawableCache(drawable, md5);
												OnLoadingList.remove(md5);
											}
											dispatchOnImageLoadeds();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
										clearLoadingMark(md5);
									}

									@Override
									public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
										clearLoadingMark(md5);
										dispatchOnImageLoadeds();
									}
								});
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the drawable from the cache by key rather than from the field, and sets it through
	 * setImageDrawable found by reflection. It does nothing when the view has been collected or is
	 * not an ImageView, and it swallows every error.
	 */
	private void dispatchOnImageLoadeds() {
		try {
			View view = viewWeakReference.get();
			if (view != null)
				if (ImageView.class.isAssignableFrom(view.getClass())) {
					Method setimage = ImageView.class.getDeclaredMethod("setImageDrawable", Drawable.class);
					drawable = findDrawable(md5);
					// The view gets a new drawable from the constant state, so views showing the
					// same image do not share one mutable drawable. A load for a state (pressed)
					// goes into a state list over the view's normal image.
					Drawable shown = drawable.getConstantState().newDrawable();
					// For example, with forState {state_pressed} the pressed view shows the new
					// image and otherwise shows the drawable recorded by an earlier stateless
					// load. Only stateless loads update ViewToDrawableTable.
					if (state.length > 0) {
						StateListDrawable states = new StateListDrawable();
						states.addState(state, shown);
						states.addState(new int[0], ViewToDrawableTable.get(view).getConstantState().newDrawable());
						shown = states;
					} else {
						ViewToDrawableTable.put(view, drawable);
					}
					setimage.invoke(view, shown);
					view.requestLayout();
				}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Throwable e) {
		}
	}

	/**
	 * Creates only the last directory level with mkdir and returns the same string, so callers
	 * append a file name directly. The argument therefore needs its trailing slash.
	 */
	static String checkCacheDir(String cache_dir) {
		File file = new File(cache_dir);
		file.deleteOnExit();
		if (!file.exists()) {
			file.mkdir();
		}
		return cache_dir;
	}

	static File ImageFile(String image_path) {
		File file = new File(image_path);
		if (!file.exists()) {
			String[] components = image_path.split("\\.");
			String retina_image_path = "";
			if (components.length >= 2) {
				components[components.length - 2] += "@2x";
				for (int i = 0; i < components.length - 1; i++) {
					retina_image_path += components[i] + ".";
				}
				retina_image_path += components[components.length - 1];
				file = new File(retina_image_path);
				// Neither the file nor its @2x variant exists.
				if (!file.exists()) file = null;
			} else {
				file = null;
			}
		}
		return file;
	}

	/**
	 * Decodes the file and scales bitmaps narrower than 480 px by density() + 1 on both axes. For
	 * example, a density of 2.0 gives 3x, so a 200 px wide image becomes 600 px. Wider bitmaps are
	 * copied unscaled. Any failure, such as an undecodable file, returns null.
	 */
	static Drawable drawableFromFile(File file, Context context) {
		BitmapDrawable drawable = null;
		try {
			DensityUtil densityDpi = new DensityUtil(context);
			BitmapFactory.Options ops = new BitmapFactory.Options();
			Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
			Matrix matrix = new Matrix();
			float w = densityDpi.density();
			float h = densityDpi.density();
			if (bm.getWidth() < 480) {
				matrix.postScale(w + 1.0f, h + 1.0f);
			}
			Bitmap newbmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			drawable = new BitmapDrawable(newbmp);
		} catch (Throwable e) {
		}
		return drawable;
	}

}
