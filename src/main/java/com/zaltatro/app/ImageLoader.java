package com.zaltatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zaltatro.app.imagezoom.ImageViewTouchBase;
import com.zaltatro.utils.MemoryCache;
import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.StatsException;
import com.zaltatro.utils.UploadProgressListener;
import com.zaltatro.utils.UserAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class ImageLoader.
 */
public class ImageLoader {
	
	/** The memory cache. */
	public final MemoryCache memoryCache = new MemoryCache();
	
	/** The image views. */
	public final Map<View, String> imageViews = Collections.synchronizedMap(new WeakHashMap<View, String>());
	
	/** The base dir. */
	public File baseDir;
	
	/** The download_images. */
	public boolean download_images = true;
	
	/** The cache dir. */
	public File cacheDir;
	
	/** The paused. */
	public final boolean paused = false;
	
	/** The context. */
	public final Context context;
	
	/** The handler. */
	public Handler handler;
	
	/** The rgb565. */
	public boolean rgb565 = false;
	
	/** The test mode. */
	public boolean testMode = false;
	
	/** The tries. */
	public int tries = 0;
	
	/** The hits. */
	public int hits = 0;

	/** The access. */
	public final Map<String, long[]> access = new ConcurrentHashMap<>();

	/**
	 * Instantiates a new image loader.
	 *
	 * @param context the context
	 */
	public ImageLoader(Context context) {
		this.context = context.getApplicationContext();
		// Heaps under 49 MB decode as RGB_565, which uses 2 bytes per pixel instead of 4.
		if (Runtime.getRuntime().maxMemory() < 49 * 1024 * 1024)
			rgb565 = true;
		double vv = Runtime.getRuntime().maxMemory();
		Log.i("Kate.ImageLoader", "Heap: " + (vv / 1024D / 1024D) + " low quality=" + rgb565);
	}

	/**
	 * Pause.
	 */
	public void pause() {
	}

	/**
	 * Resume.
	 */
	public void resume() {
	}

	/**
	 * The Class SimplePhotoToLoad.
	 */
	public class SimplePhotoToLoad extends PhotoToLoad {
		
		/** The stub_id. */
		public final int stub_id;
		
		/** The url. */
		public final String url;
		
		/** The image view. */
		public WeakReference<ImageView> imageView;
		
		/** The put_to_memory_cache. */
		public final boolean put_to_memory_cache;
		
		/** The resample_width. */
		public final int resample_width;
		
		/** The resample_height. */
		public final int resample_height;
		
		/** The fit_all. */
		public final boolean fit_all;
		
		public final boolean round;

		/**
		 * Instantiates a new simple photo to load.
		 *
		 * @param u
		 *            the u
		 * @param i
		 *            the i
		 * @param cache
		 *            the cache
		 * @param width1
		 *            the width1
		 * @param height
		 *            the height
		 * @param stub
		 *            the stub
		 * @param fitAll
		 *            the fit all
		 */
		public SimplePhotoToLoad(String u, ImageView i, boolean cache, int width1, int height, int stub, boolean fitAll, boolean round) {
			super(u, 0);
			stub_id = stub;
			url = u;
			imageView = new WeakReference<>(i);
			put_to_memory_cache = cache;
			resample_width = width1;
			resample_height = height;
			fit_all = fitAll;
			this.round = round;
		}

		/* (non-Javadoc)
		 * @see com.zaltatro.app.ImageLoader.PhotoToLoad#clear()
		 */
		@Override
		public void clear() {
			super.clear();
			imageView.clear();
		}

		/* (non-Javadoc)
		 * @see com.zaltatro.app.ImageLoader.PhotoToLoad#display()
		 */
		@Override
		public void display() {
			ImageView imageViewLoc = imageView.get();
			if (imageViewLoc == null)
				return;
			displayBitmap(imageViewLoc, bmp, stub_id);
		}

		/* (non-Javadoc)
		 * @see com.zaltatro.app.ImageLoader.PhotoToLoad#getView()
		 */
		@Override
		public View getView() {
			return imageView.get();
		}

		/* (non-Javadoc)
		 * @see com.zaltatro.app.ImageLoader.PhotoToLoad#load()
		 */
		@Override
		public void load() {
			bmp = getBitmap(url, resample_width, resample_height, fit_all, null, false);
			if(round && roundAvatarsEnabled())
				bmp=getRoundedBitmap(bmp);
			if (put_to_memory_cache)
				putToMemoryCache(url, bmp);
		}

		/* (non-Javadoc)
		 * @see com.zaltatro.app.ImageLoader.PhotoToLoad#setView(android.view.View)
		 */
		@Override
		public void setView(View view) {
			imageView = new WeakReference<>((ImageView) view);
		}
	}
	
	public static boolean roundAvatarsEnabled(){
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return prefs.getBoolean("key_round_ava", true);
	}
	public static Bitmap getRoundedBitmap(Bitmap bitmap){
        if(bitmap==null)
        	return null;
        try{
			// Source and destination share one square rect, so the top-left square is used. A
			// 120x80 bitmap keeps its left 80x80.
			int diameter=Math.min(bitmap.getWidth(),bitmap.getHeight());//we need square
			Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			Rect rect=new Rect(0, 0, diameter, diameter);//create square both for src and dest bitmaps
		    RectF rectF = new RectF(rect);
		    paint.setAntiAlias(true);
		    canvas.drawARGB(0, 0, 0, 0);//clear with transparent color
		    paint.setColor(Color.RED);//opaque color for the circle mask
		    canvas.drawOval(rectF, paint);//and now draw circle
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));//we need SRC_IN mode to keep source (user avatar) instead of destination (already drawn shape)
		    canvas.drawBitmap(bitmap, rect, rect, paint);//now draw the avatar
		    // The input is recycled on success, so callers must use only the returned bitmap.
		    bitmap.recycle();//dont forget recycle to free up memory earlier than GC does it
		    return output;
        } catch(OutOfMemoryError e) {
			KApplication.getImageLoader().clearMemoryCache();
			e.printStackTrace();
			Helper.reportError(e);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        // On failure the input is returned unrecycled and unrounded.
        return bitmap;
	}

	/**
	 * Display image.
	 *
	 * @param url
	 *            the url
	 * @param imageView
	 *            the image view
	 * @param cache
	 *            the cache
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param placeholder
	 *            the placeholder
	 * @param fit_all
	 *            the fit_all
	 * @param force_load
	 *            the force_load
	 */
	public void DisplayImage(String url, ImageView imageView, boolean cache, // put to cache
			int width, int height, int placeholder, boolean fit_all,
			boolean force_load, boolean round) {
		try {
			// The view is bound to the URL before anything else, so tasks already in flight for
			// this view treat it as reused.
			imageViews.put(imageView, url);
			if (url == null || url.isEmpty() || url.equals("/images/question_100.gif") || url.equals("/images/m_null.gif")
					|| url.equals("/images/question_c.gif") || url.equals("/images/x_null.gif"))
				imageView.setImageResource(placeholder);
			else{
				// force_load skips the memory cache and always queues a load.
				if (!force_load && isCachedInMemory(url)){
					displayBitmap(imageView, getFromMemoryCache(url), placeholder);
				}
				else{
					queuePhoto(new SimplePhotoToLoad(url, imageView, cache, width, height, placeholder, fit_all, round));
					imageView.setImageResource(placeholder);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
			if (e instanceof OutOfMemoryError)
				clearMemoryCache();
		}

	}

	/**
	 * Display image.
	 *
	 * @param url
	 *            the url
	 * @param imageView
	 *            the image view
	 * @param cache
	 *            the cache
	 * @param size
	 *            the size
	 * @param placeholder
	 *            the placeholder
	 * @param force_load
	 *            the force_load
	 */
	public void DisplayImage(String url, ImageView imageView, boolean cache, int size, int placeholder, boolean force_load) {
		DisplayImage(url, imageView, cache, size, size, placeholder, false, false, force_load);
	}

	public void DisplayMultiImage(ArrayList<String> urlsList, ImageView imageView, int width, int height, int placeholder) {
		if (urlsList.isEmpty())
			imageView.setImageResource(placeholder);
		else if (urlsList.size() == 1)
			DisplayImage(urlsList.get(0), imageView, true, width, height, placeholder, false, false,true);
		else {
			try {
				String key = makeKey(urlsList);
				imageViews.put(imageView, key);
				if (isCachedInMemory(key))
					displayBitmap(imageView, getFromMemoryCache(key), placeholder);
				else {
					MultiPhotoToLoad p = new MultiPhotoToLoad(urlsList, imageView, width, height, placeholder, key);
					queuePhoto(p);
					imageView.setImageResource(placeholder);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				Helper.reportError(e);
			}
		}

	}

	/**
	 * Display bitmap.
	 *
	 * @param imageView the image view
	 * @param bitmapToDisplay the bitmap to display
	 */
	public void displayBitmap(ImageView imageView, Bitmap bitmapToDisplay) {
		if (imageView instanceof ImageViewTouchBase)
			((ImageViewTouchBase) imageView).setImageBitmapReset(bitmapToDisplay, true);
		else
			imageView.setImageBitmap(bitmapToDisplay);
	}

	/**
	 * Display bitmap.
	 *
	 * @param imageView the image view
	 * @param bitmapToDisplay the bitmap to display
	 * @param resource_id the resource shown when there is no bitmap
	 */
	public void displayBitmap(ImageView imageView, Bitmap bitmapToDisplay, int resource_id) {
		if (bitmapToDisplay != null)
			displayBitmap(imageView, bitmapToDisplay);
		else
			imageView.setImageResource(resource_id);

	}

	/**
	 * Display image.
	 *
	 * @param pp the pp
	 */
	public void displayImage(PhotoToLoad pp) {
		imageViews.put(pp.getView(), pp.key);
		queuePhoto(pp);
	}

	/**
	 * Queue photo.
	 *
	 * @param p the p
	 */
	public final void queuePhoto(PhotoToLoad p) {
		tryCreateHandler();
		try {
			// If a task with the same key and type is already loading and the new task is
			// mergeable, the running task is pointed at the new view instead of loading the image
			// twice.
			synchronized (running_tasks) {
				for (PhotoToLoad photo : running_tasks) {
					if (p.mergeable && photo.key.equals(p.key) && photo.type == p.type) {
						photo.setView(p.getView());
						return;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
		// Drops pending tasks for this view, so a recycled view only loads its latest request.
		photosQueue.Clean(p.getView());
		synchronized (photosQueue.photosToLoad) {
			// Stack order loads the most recently queued task first. notify wakes a single waiting
			// loader.
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notify();

		}

		// start thread if it's not started yet
		if (photoLoaderThreads.isEmpty()) {
			// Five loader threads are started once, on the first queued task.
			for (int i = 0; i < 5; i++) {
				Thread t = new PhotosLoader("ImageLoaderThread" + i);
				photoLoaderThreads.add(t);
				t.setPriority(Thread.NORM_PRIORITY - 1);
				t.start();
			}
		}
	}

	/**
	 * Key-safe implementation.
	 *
	 * @param files the files
	 * @return the string
	 */
	public static String makeKey(List<String> files) {
		// The key is the first four entries joined with no separator, e.g. a,b,c,d,e gives "abcd".
		// A null entry appends "null".
		List<String> l = files.size() > 4 ? files.subList(0, 4) : files;
		StringBuilder sb = new StringBuilder();
		for (String s : l)
			sb.append(s);
		return sb.toString();
	}

	/**
	 * The Class MultiPhotoToLoad.
	 */
	public class MultiPhotoToLoad extends PhotoToLoad {
		
		/** The stub_id. */
		public final int stub_id;
		
		/** The urls. */
		public List<String> urls;
		
		/** The image view. */
		public WeakReference<ImageView> imageView;
		
		/** The resample_width. */
		public final int resample_width;
		
		/** The resample_height. */
		public final int resample_height;

		/**
		 * Instantiates a new multi photo to load.
		 *
		 * @param u the u
		 * @param i the i
		 * @param width1 the width1
		 * @param height the height
		 * @param stub the stub
		 * @param key the key
		 */
		public MultiPhotoToLoad(ArrayList<String> u, ImageView i, int width1, int height, int stub, String key) {
			// Type 4 keeps composite tasks from ever merging with single-image tasks, which are
			// type 0.
			super(key, 4);
			stub_id = stub;
			urls = u;
			imageView = new WeakReference<>(i);
			resample_width = width1;
			resample_height = height;
		}

		/* (non-Javadoc)
		 * @see com.zaltatro.app.ImageLoader.PhotoToLoad#clear()
		 */
		@Override
		public void clear() {
			super.clear();
			imageView.clear();
		}

		/* (non-Javadoc)
		 * @see com.zaltatro.app.ImageLoader.PhotoToLoad#display()
		 */
		@Override
		public void display() {
			ImageView imageViewLoc = imageView.get();
			if (imageViewLoc == null)
				return;
			displayBitmap(imageViewLoc, bmp, stub_id);
		}

		/**
		 * Resource id to bitmap.
		 *
		 * @param resId the res id
		 * @return the bitmap
		 */
		public final Bitmap drawableToBitmap(int resId) {
			Drawable drawable = KApplication.current.getResources().getDrawable(resId);
			if (drawable instanceof BitmapDrawable)
				return ((BitmapDrawable) drawable).getBitmap();
			// Drawables that are not bitmaps are rendered at a fixed 100x100.
			Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		}

		/* (non-Javadoc)
		 * @see com.zaltatro.app.ImageLoader.PhotoToLoad#getView()
		 */
		@Override
		public View getView() {
			return imageView.get();
		}

		/* (non-Javadoc)
		 * @see com.zaltatro.app.ImageLoader.PhotoToLoad#load()
		 */
		@Override
		public void load() {
			try {
				if (imageView.get() == null)
					return;
				// try to get from cache
				File f = getCacheFile(key);
				if (f.exists())
					bmp = decodeFile(f, resample_width, resample_height, false, false);
				if (bmp == null) {
					// construct images
					int sz = urls.size();
					// Only four tiles fit the layout, matching makeKey.
					if (sz > 4) {
						urls = urls.subList(0, 4);
						sz = 4;
					}
					ArrayList<Bitmap> bitmaps = new ArrayList<>(sz);
					boolean store = true;
					for (String url : urls) {
						if (url == null)
							bitmaps.add(drawableToBitmap(stub_id));
						else {
							Bitmap bmap = getBitmap(url, resample_width, resample_height, false, null, false);
							// Checked after each download so work stops as soon as the view is
							// collected.
							if (imageView.get() == null)
								return;
							if (bmap == null) {
								bitmaps.add(drawableToBitmap(stub_id));
								// A composite with a placeholder tile is not written to disk, so
								// it is rebuilt on a later request.
								store = false;
							} else
								bitmaps.add(bmap);
						}
					}
					Bitmap mergedBitmap = mergeBitmaps(bitmaps);
					bmp = mergedBitmap;
					if (store && bmp != null)
						storeToCache(mergedBitmap, f);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				Helper.reportError(e);
			}
			putToMemoryCache(key, bmp);
		}

		/**
		 * Merge bitmaps.
		 *
		 * @param images the images
		 * @return the bitmap
		 */
		public final Bitmap mergeBitmaps(ArrayList<Bitmap> images) {
			try {
				// Tiles go on a 100x100 canvas with a 2 px gap at 49 to 51. With four or more
				// images the order is top-left, bottom-left, top-right, bottom-right. Fewer than
				// two images leave the canvas transparent.
				Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				if (images.size() == 2) {
					Bitmap first = images.get(0);
					int wh = first.getWidth();
					int hh = first.getHeight();
					// Only the middle half of the width is drawn into a half-width slot; for a
					// 200-wide source that is x 50 to 150.
					canvas.drawBitmap(first, new Rect(wh / 4, 0, wh * 3 / 4, hh), new Rect(0, 0, 49, 100), paint);
					first = images.get(1);
					wh = first.getWidth();
					hh = first.getHeight();
					canvas.drawBitmap(first, new Rect(wh / 4, 0, wh * 3 / 4, hh), new Rect(51, 0, 100, 100), paint);
				}
				if (images.size() == 3) {
					Bitmap first = images.get(0);
					int wh = first.getWidth();
					int hh = first.getHeight();
					canvas.drawBitmap(first, new Rect(wh / 4, 0, wh * 3 / 4, hh), new Rect(0, 0, 49, 100), paint);
					first = images.get(1);
					wh = first.getWidth();
					hh = first.getHeight();
					canvas.drawBitmap(first, new Rect(0, 0, wh, hh), new Rect(51, 0, 100, 49), paint);
					first = images.get(2);
					wh = first.getWidth();
					hh = first.getHeight();
					canvas.drawBitmap(first, new Rect(0, 0, wh, hh), new Rect(51, 51, 100, 100), paint);
				}
				if (images.size() >= 4) {
					Bitmap first = images.get(0);
					int wh = first.getWidth();
					int hh = first.getHeight();
					canvas.drawBitmap(first, new Rect(0, 0, wh, hh), new Rect(0, 0, 49, 49), paint);
					first = images.get(1);
					wh = first.getWidth();
					hh = first.getHeight();
					canvas.drawBitmap(first, new Rect(0, 0, wh, hh), new Rect(0, 51, 49, 100), paint);
					first = images.get(2);
					wh = first.getWidth();
					hh = first.getHeight();
					canvas.drawBitmap(first, new Rect(0, 0, wh, hh), new Rect(51, 0, 100, 49), paint);
					first = images.get(3);
					wh = first.getWidth();
					hh = first.getHeight();
					canvas.drawBitmap(first, new Rect(0, 0, wh, hh), new Rect(51, 51, 100, 100), paint);

				}
				return bitmap;
			} catch (OutOfMemoryError e) {
				Helper.reportError(e);
				e.printStackTrace();
				memoryCache.clear();
				return null;
			}

		}

		/**
		 * Store to cache.
		 *
		 * @param bmap the bmap
		 * @param file the file
		 */
		public final void storeToCache(Bitmap bmap, File file) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				// PNG is lossless, so the quality value has no effect.
				bmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				increaseFileCount();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				Helper.closeStream(out);
			}

		}

		/* (non-Javadoc)
		 * @see com.zaltatro.app.ImageLoader.PhotoToLoad#setView(android.view.View)
		 */
		@Override
		public void setView(View view) {
			imageView = new WeakReference<>((ImageView) view);
		}

	}

	/**
	 * The Class PhotosQueue.
	 */
	public static class PhotosQueue {
		
		/** The photos to load. */
		public final Stack<PhotoToLoad> photosToLoad = new Stack<>();

		/**
		 * Clean.
		 *
		 * @param image_view the image view
		 */
		public void Clean(View image_view) {
			synchronized (photosToLoad) {
				for (int j = 0; j < photosToLoad.size();) {
					if (photosToLoad.get(j).getView() == image_view) {
						photosToLoad.get(j).clear();
						photosToLoad.remove(j);
					} else
						++j;

				}
			}
		}

	}

	/**
	 * The Class PhotosLoader.
	 */
	public class PhotosLoader extends Thread {
		
		/**
		 * Instantiates a new photos loader.
		 *
		 * @param name the name
		 */
		public PhotosLoader(String name) {
			super(name);
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			try {
				do {
					PhotoToLoad photoToLoad = null;
					// thread waits until there are images in the
					// queue to be loaded
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.isEmpty())
							photosQueue.photosToLoad.wait();
						// The queue is checked again after waking, because another loader may have
						// taken the task; with none left the loop simply repeats.
						if (!photosQueue.photosToLoad.isEmpty())
							photoToLoad = photosQueue.photosToLoad.pop();
					}
					if (photoToLoad != null) {
						// Listing the task while it loads is what lets queuePhoto merge duplicates
						// into it.
						running_tasks.add(photoToLoad);
						photoToLoad.load();
						running_tasks.remove(photoToLoad);
						// A view that now wants another key gets nothing. The display runs on the
						// handler thread, or inline in test mode.
						if (!imageViewReused(photoToLoad)){
							if (!testMode)
								handler.post(new BitmapDisplayer(photoToLoad));
							else{
								BitmapDisplayer display = new BitmapDisplayer(photoToLoad);
								display.run();
							}
						} else
							photoToLoad.clear();
						if (running_tasks.size() >= 10)
							Helper.reportError(new Exception("running_tasks," + "size()=" + running_tasks.size()));
					}

				} while (!Thread.interrupted());
			} catch (InterruptedException e) {
				// allow thread to exit
			}
		}
	}

	/** The photos queue. */
	public final PhotosQueue photosQueue = new PhotosQueue();
	
	/** The running_tasks. */
	public final List<PhotoToLoad> running_tasks = Collections.synchronizedList(new ArrayList<PhotoToLoad>());
	
	/** The photo loader threads. */
	public final ArrayList<Thread> photoLoaderThreads = new ArrayList<Thread>();

	/** The Constant doc_pattern. */
	public final static Pattern doc_pattern = Pattern.compile("vk.com\\/doc.*(&dl=[0-9a-zA-Z:]*)&");
	
	/** The server_pattern. */
	public static Pattern server_pattern;
	public volatile boolean clean_running=false;

	/**
	 * Removes server name from url to main cache stable.
	 *
	 * @param url the url
	 * @return the string
	 */
	public static String removeServerName(String url) {
		if (url == null)
			return null;
		if (server_pattern == null)
			server_pattern = Pattern.compile("sun\\d{1,3}-\\d{1,2}");
		return server_pattern.matcher(url).replaceAll("");
	}

	/**
	 * Gets the bitmap.
	 *
	 * @param link the link
	 * @param w the w
	 * @param h the h
	 * @param fitAll the fit all
	 * @param prog the prog
	 * @param decodeInSampleSize the decode in sample size
	 * @return the bitmap
	 */
	public Bitmap getBitmap(String link, int w, int h, boolean fitAll, UploadProgressListener prog, boolean decodeInSampleSize){
		return getBitmap(link,w,h,fitAll,prog,decodeInSampleSize,false);
	}
	public Bitmap getBitmap(String link, int w, int h, boolean fitAll, UploadProgressListener prog, boolean decodeInSampleSize, boolean always_load) {
		if(link==null)
			return null;
		File f = getCacheFile(link);
		tries++;
		long coeff=getCoeff();
		// A file that exists but fails to decode is downloaded again over it.
		if (f.exists()) {
			hits++;
			if (lastModifiedSupported()) {
				long date = System.currentTimeMillis();
				if (coeff != 0) {
					long count = extractCount(f.lastModified());
					// The cap of 99 keeps count * 100,000 below 10,000,000, so makeFakeDate never
					// carries into the date part.
					if (count < 99)
						++count;
					date = makeFakeDate(count);
				}
				long t = System.nanoTime();
				reportSetLastModified(f.setLastModified(date), (System.nanoTime() - t) / 1000);
			}
			Bitmap bmap = decodeFile(f, w, h, fitAll, decodeInSampleSize);
			if (bmap != null)
				return bmap;
			Log.i("Kate.ImageLoader", "failed to decode from cache. url=" + link);
		}
		// always_load overrides a disabled download setting.
		if (!download_images && !always_load)
			return null;
		try {
			downloadImage(link, f, prog);
			if (lastModifiedSupported() && coeff != 0)
				f.setLastModified(makeFakeDate(1));
			return decodeFile(f, w, h, fitAll, decodeInSampleSize);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Network failures return null without a second attempt. Other I/O errors, including a
			// failed rename, fall through to decoding straight from the network without caching.
			if (e instanceof SocketException || e instanceof SocketTimeoutException || e instanceof UnknownHostException)
				return null;
		} catch (Throwable e) {
			if(!Helper.isNoiseException(e))
				Helper.reportError(e);
			e.printStackTrace();
			return null;
		}
		return decodeFromNetwork(link);
	}

	/**
	 * Decode from network.
	 *
	 * @param link the link
	 * @return the bitmap
	 */
	public final Bitmap decodeFromNetwork(String link) {
		Log.i("Kate.ImageLoader", "parsing from network directly");
		HttpURLConnection conn = null;
		try {
			conn = makeConnection(link);
			final BufferedInputStream in = new BufferedInputStream(conn.getInputStream(), 8192);
			final Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap;
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return null;

	}

	/**
	 * Extract date.
	 *
	 * @param v the v
	 * @return the long
	 */
	public final long extractDate(long v) {
		// Rounds down to a 10,000,000 ms boundary, e.g. 1,700,012,345,678 becomes
		// 1,700,010,000,000.
		return v / 10_000_000 * 10_000_000;
	}

	/**
	 * Make fake date.
	 *
	 * @param count the count
	 * @return the long
	 */
	// Fake date logic
	public final long makeFakeDate(long count) {
		// A fake date keeps the current time rounded down to a 10,000,000 ms boundary and stores
		// an access count in 100,000 ms steps above it. Example: now 1,700,012,345,678 with count
		// 3 gives 1,700,010,000,000 + 300,000 = 1,700,010,300,000. The caller caps count at 99, so
		// the count never reaches the next 10,000,000 boundary.
		return extractDate(System.currentTimeMillis()) + count * 100_000;
	}

	/**
	 * Extract count.
	 *
	 * @param v the v
	 * @return the long
	 */
	public final long extractCount(long v) {
		// A fake date ends in five zeros, so the thousands digit is zero. The count is then read
		// back from the 100,000 steps, which gives 3 for the example above. Any other time counts
		// as a single access.
		if (v % 100_000 / 1_000 == 0) //timestamp in fake date
			return v % 10_000_000 / 100_000;
		return 1;
	}

	/**
	 * Get cache coefficient.
	 *
	 * @return the long
	 */
	public static long getCoeff() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		long c = 0;
		if(settings.contains("coeff3"))
			c = settings.getLong("coeff3", 4);
		else{
			// On first use one of seven values is picked from the clock and stored under "coeff3",
			// so later calls return the same value. The result is hours in milliseconds, e.g. 6
			// gives 21,600,000. A value of 0 turns off the count weighting.
			int r = (int) (System.currentTimeMillis() % 7);
			long[] vals={0, 1, 2, 3, 4, 6, 8};
			c = vals[r];
			settings.edit().putLong("coeff3", c).apply();
		}
		return c * 3_600_000;
	}

	/**
	 * Download image.
	 *
	 * @param url the url
	 * @param f the f
	 * @param prog the prog
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void downloadImage(String url, File f, UploadProgressListener prog) throws IOException {
		File temp = getTempFile(url);
		HttpURLConnection conn=null;
		BufferedInputStream in = null;
		FileOutputStream out = null;
		try {
			Log.i("Kate.ImageLoader", "downloading " + url + " to temp file " + temp.getAbsolutePath());
			conn = makeConnection(url);
			if (prog != null)
				prog.setTotalAmount(conn.getContentLength());
			in = new BufferedInputStream(conn.getInputStream(), 8192);
			out = new FileOutputStream(temp);
			Helper.CopyStream(in, out, prog);
			Helper.closeStream(out);
			Helper.closeStream(in);
			// Data goes to a temp file first and is renamed into place only once complete, so the
			// cache never holds a partial image. The temp directory sits outside image_cache, so
			// it is not counted or trimmed with it.
			if (!temp.renameTo(f)) {
				Log.i("Kate.ImageLoader", "Failed to rename file " + temp + " " + f);
				throw new FileNotFoundException("Failed to rename");
			}
			increaseFileCount();
		} finally {
			Helper.closeStream(in);
			if(conn!=null)
				conn.disconnect();
			Helper.closeStream(out);
			// After a successful rename the temp path no longer exists; on failure this removes
			// the partial file.
			temp.delete();
		}
	}

	/**
	 * Make connection.
	 *
	 * @param url the url
	 * @return the http url connection
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public final HttpURLConnection makeConnection(String url) throws IOException {
		HttpURLConnection conn = ProxyManager.getConnection(new URL(url));
		conn.setConnectTimeout(20_000);
		conn.setReadTimeout(20_000);
		UserAgent.set(conn);
		return conn;
	}

	/**
	 * Gets cache file from url.
	 *
	 * @param url the url
	 * @return the cache file
	 */
	public File getCacheFile(String url) {
		File dir = getCacheDir();
		if (!dir.exists())
			dir.mkdir();
		// The &dl= parameter is removed before hashing, so one document maps to one file whatever
		// the value of that parameter.
		if (url.contains("vk.com/doc")) {
			Matcher m = doc_pattern.matcher(url);
			if (m.find())
				url = url.replace(m.group(1), "");
		}
		// Server prefixes such as sun9-12 are stripped, so the same image served from different
		// servers shares one file. Memory cache keys go through the same step.
		url = removeServerName(url);
		int colesoslona = url.length() / 2;
		// The name joins the 32-bit hashes of the two halves of the URL; a 9-char URL hashes its
		// first 4 and its last 5 chars. Changing this scheme renames every entry, and existing
		// files are no longer found.
		String fileName = url.substring(0, colesoslona).hashCode() + "_" + url.substring(colesoslona).hashCode();
		// Every lookup counts as an access, including a lookup that is followed by a download.
		if (!lastModifiedSupported())
			addToAccess(fileName, System.currentTimeMillis(), 1);
		return new File(dir, fileName);
	}

	/**
	 * Add to access.
	 *
	 * @param fileName the file name
	 * @param time the time
	 * @param count the count
	 */
	public final void addToAccess(String fileName, long time, long count) {
		long[] vals = access.get(fileName);
		if (vals == null)
			access.put(fileName, new long[] { time, count });
		else {
			// Merging keeps the latest time and sums the counts.
			vals[0] = Math.max(vals[0], time);
			vals[1] = vals[1] + count;
		}
	}

	/**
	 * Gets the temp file.
	 *
	 * @param url the url
	 * @return the temp file
	 */
	public File getTempFile(String url) {
		File tmpdir = new File(getCacheDir().getParentFile(), "tmp");
		tmpdir.mkdirs();
		String fileName = System.currentTimeMillis() + "_" + url.hashCode();
		return new File(tmpdir, fileName);
	}

	/**
	 * Decodes image and scales it to reduce memory consumption.
	 *
	 * @param f the f
	 * @param width the width
	 * @param height the height
	 * @param fitAll the fit all
	 * @param decodeInSampleSize the decode in sample size
	 * @return the bitmap
	 */
	public Bitmap decodeFile(File f, int width, int height, boolean fitAll, boolean decodeInSampleSize) {
		FileInputStream fis = null;
		FileInputStream in = null;
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			in = new FileInputStream(f);

			BitmapFactory.decodeStream(in, null, o);
			Helper.closeStream(in);

			int scale;
			// Precondition: width and height are positive; a zero throws ArithmeticException,
			// which the catch below reports, and the method returns null. Example: a 1000x600
			// image for 200x200 gives 5 and 3. fitAll takes 5, so the whole image fits inside the
			// box; otherwise 3 is used, so the box is filled.
			int scale1 = o.outWidth / width;
			int scale2 = o.outHeight / height;
			if (fitAll)
				scale = Math.max(scale1, scale2);
			else
				scale = Math.min(scale1, scale2);
			// decode with inSampleSize
			fis = new FileInputStream(f);
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// BitmapFactory rounds inSampleSize down to a power of two and treats values of 1 or
			// less as no subsampling, so 5 decodes at 1/4 and 3 at 1/2.
			o2.inSampleSize = scale;
			if (rgb565)
				o2.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bmap = BitmapFactory.decodeStream(fis, null, o2);
			// Marking the bitmap with the screen density means it is not rescaled between
			// densities when drawn.
			if (bmap != null)
				bmap.setDensity(KApplication.current.getResources().getDisplayMetrics().densityDpi);
			return bmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Helper.reportError(e);
			e.printStackTrace();
			memoryCache.clear();
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		} finally {
			Helper.closeStream(fis);
			Helper.closeStream(in);
		}
		return null;
	}

	/**
	 * Encapsulate photo loading task.
	 */
	public abstract static class PhotoToLoad {
		
		/** The key. */
		public final String key;
		
		/** The bmp. */
		public Bitmap bmp;
		
		/** The type. */
		public final int type;
		
		/**
		 * Instantiates a new photo to load.
		 *
		 * @param ss the ss
		 * @param t the t
		 */
		public PhotoToLoad(String ss, int t) {
			key = ss;
			type = t;
		}

		/** The mergeable. */
		public boolean mergeable = false;

		/**
		 * Load.
		 */
		public abstract void load();

		/**
		 * Display.
		 */
		public abstract void display();

		/**
		 * Gets the view.
		 *
		 * @return the view
		 */
		public abstract View getView();

		/**
		 * Sets the view.
		 *
		 * @param view the new view
		 */
		public abstract void setView(View view);

		/**
		 * Clear.
		 */
		public void clear() {
			bmp = null;
		}
	}

	/**
	 * Task for the queue.
	 */
	public class BitmapDisplayer implements Runnable {
		
		/** The photo to load. */
		public final PhotoToLoad photoToLoad;

		/**
		 * Instantiates a new bitmap displayer.
		 *
		 * @param p the p
		 */
		public BitmapDisplayer(PhotoToLoad p) {
			photoToLoad = p;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			try {
				// Checked again because the view can be rebound between post and run.
				if (imageViewReused(photoToLoad)) {
					photoToLoad.clear();
					return;
				}
				photoToLoad.display();
			} catch (OutOfMemoryError e) {
				Helper.reportError(e);
				e.printStackTrace();
				memoryCache.clear();
			} catch (Throwable e) {
				Helper.reportError(e);
				e.printStackTrace();
			} finally {
				// Drops the bitmap reference once it is shown or skipped.
				photoToLoad.clear();
			}

		}
	}

	/**
	 * Image view reused.
	 *
	 * @param photoToLoad the photo to load
	 * @return true, if successful
	 */
	public boolean imageViewReused(PhotoToLoad photoToLoad) {
		View imageView = photoToLoad.getView();
		if (imageView == null)
			return true;
		// imageViews maps each view to the key most recently requested for it. A task is stale
		// once its view is gone, unmapped, or mapped to another key.
		String tag = imageViews.get(imageView);
		if (tag == null)
			return true;
		return !tag.equals(photoToLoad.key);
	}

	/**
	 * Checks if is cached in memory.
	 *
	 * @param url the url
	 * @return true, if is cached in memory
	 */
	public boolean isCachedInMemory(String url) {
		return memoryCache.isCached(removeServerName(url));
	}

	/**
	 * Clear memory cache.
	 */
	public void clearMemoryCache() {
		memoryCache.clear();
	}

	/**
	 * Clear file cache.
	 */
	public void clearFileCache() {
		File f = getCacheDir();
		removeDir(f);
	}

	/**
	 * Removes the dir.
	 *
	 * @param f the f
	 */
	public static void removeDir(File f) {
		long t = System.nanoTime();
		try {
			if (f.exists())
				deleteRecursive(f);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e, f.getAbsolutePath());
		}
		Log.i("Kate.ImageLoader", "deleteRecursive " + (System.nanoTime() - t) / 1_000_000 + " ms");
	}

	/**
	 * Delete recursive.
	 *
	 * @param fileOrDirectory the file or directory
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		}

		fileOrDirectory.delete();
	}

	/**
	 * Gets the cache dir.
	 *
	 * @return the cache dir
	 */
	public File getCacheDir() {
		if (cacheDir != null)
			return cacheDir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// From API 23 the internal cache is used even when external storage is mounted. The
			// result is kept in cacheDir and reused.
			if (Build.VERSION.SDK_INT >= 23)
				baseDir = context.getCacheDir();
			else
				baseDir = new File(Environment.getExternalStorageDirectory(), ".Kate");
		} else
			baseDir = context.getCacheDir();
		cacheDir = new File(baseDir, "image_cache");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		// .nomedia keeps the media scanner from indexing cached images.
		ensureNomedia();
		return cacheDir;
	}

	/**
	 * Ensure .nomedia present in cache dir.
	 */
	public final void ensureNomedia() {
		File nomedia = new File(cacheDir, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Store to memory cache.
	 *
	 * @param url the url
	 * @param bmap the bmap
	 */
	public void putToMemoryCache(String url, Bitmap bmap) {
		memoryCache.put(removeServerName(url), bmap);
	}

	/**
	 * Gets the from memory cache.
	 *
	 * @param url the url
	 * @return the from memory cache
	 */
	public Bitmap getFromMemoryCache(String url) {
		return memoryCache.get(removeServerName(url));
	}

	/**
	 * Tries to create handler.
	 */
	public final void tryCreateHandler() {
		// Handler() binds to the calling thread's Looper and throws if that thread has none. The
		// first successful call must come from the thread that displays images. On failure handler
		// stays null and the next queuePhoto tries again.
		if (handler == null) {
			try {
				handler = new Handler();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/** The file_count. */
	public Integer file_count = null;

	/**
	 * Checks the amount of files in cache dir if it's too much clear it to
	 * configured level.
	 */
	public final void checkFileCount() {
		if (!clean_running) {
			// Cleaning starts at 1.2 times the limit and checkCacheSize trims back to the limit.
			// With the default 499 files it starts at 599 and removes down to 499.
			if (file_count >= getMaxFiles() * 1.2) {
				new Thread(this::cleanFileCount).start();
			}
		}
	}
	public final void cleanFileCount(){
		try {
			if(clean_running)
				return;
			clean_running = true;
			checkCacheSize();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
			settings.edit().putLong("last_cache_check_1", System.currentTimeMillis()).apply();
		} catch(Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		} finally{
			clean_running = false;
		}
	}

	/**
	 * Gets the max files.
	 *
	 * @return the max files
	 */
	public final int getMaxFiles() {
		int cache_size = getCacheSizeFromPreferences();
		// Sizes are in megabytes: 20 MB gives 20 * 1024 / 41 = 499 files, 30 gives 749, and 150
		// gives 3746.
		return cache_size * 1024 / 41; // images count. Average image --> 41
										// kilobytes
	}

	/**
	 * Gets the cache size from preferences.
	 *
	 * @return the cache size from preferences
	 */
	public final int getCacheSizeFromPreferences() {
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		String cache_size_str = sPref.getString("image_cache_size_2", "1");
		if (cache_size_str.equals("0"))
			return 30;
		else if (cache_size_str.equals("1"))
			return 20;
		return 150;
	}

	/**
	 * Remove files from dir.
	 *
	 * @param filesToRemove the files to remove
	 * @param files the files
	 */
	public final void removeFilesFromDir(int filesToRemove, File[] files) {
		long t = System.nanoTime();
		Log.i("Kate.ImageLoader", "Removing " + filesToRemove + " files");
		if (!lastModifiedSupported())
			Log.i("Kate.ImageLoader", "Access: " + access.size() + " items");
		// Arrays.asList is backed by the array, so sorting fileList also reorders files;
		// files.length is unaffected.
		List<File> fileList = Arrays.asList(files);
		long coeff = getCoeff();
		long ts = System.nanoTime();
		if (lastModifiedSupported()) {
			long tt = System.nanoTime();
			// calculate dates only once
			final Map<File, Long> datesMap = new HashMap<>();
			for (File file : fileList) {
				long time = file.lastModified();
				if (coeff != 0) {
					long count = extractCount(time);
					// Each recorded access moves the file later in removal order by coeff. With
					// coeff for 4 hours, a file dated D with count 3 sorts as D + 12 hours.
					time = extractDate(time) + count * coeff;
				}
				datesMap.put(file, time);
			}
			reportGetLastModified((System.nanoTime() - tt) / 1000_000);
			Collections.sort(fileList, (o1, o2) -> {
				long a1;
				long a2;
				a1 = datesMap.get(o1);
				a2 = datesMap.get(o2);
				return a1 < a2 ? -1 : a1 == a2 ? 0 : 1;
			});
		} else {
			// Persisted stats are merged into the in-memory map before scoring; addToAccess keeps
			// the later time and adds the counts.
			loadFileCacheStats();
			Set<String> airFileNames = new HashSet<>(fileList.size());
			for (File f : fileList)
				airFileNames.add(f.getName());
			// ConcurrentHashMap allows removal while iterating. This drops stats for files no
			// longer in the directory.
			for (final Map.Entry<String, long[]> entry : access.entrySet()) // clear statistics
				if (!airFileNames.contains(entry.getKey()))
					access.remove(entry.getKey());
			Log.i("Kate.ImageLoader", "access after clean " + access.size());
			final Map<String, Long> posterity = new HashMap<>();
			for (final Map.Entry<String, long[]> entry : access.entrySet()) {
				// Score is the last access time plus the access count times coeff. With coeff for
				// 4 hours, count 3 adds 12 hours; counts above 100 add nothing more.
				long post = entry.getValue()[0] + Math.min(100, entry.getValue()[1]) * coeff;
				posterity.put(entry.getKey(), post);
			}
			// Ascending order puts the lowest scores first. A file with no stats entry scores 0,
			// so it is removed before any tracked file.
			Collections.sort(fileList, (o1, o2) -> {
				Long p1 = posterity.get(o1.getName());
				Long p2 = posterity.get(o2.getName());
				if (p1 == null)
					p1 = 0l;
				if (p2 == null)
					p2 = 0l;
				return p1.compareTo(p2);
			});
		}
		Log.i("Kate.ImageLoader", "Sort took " + (System.nanoTime() - ts) / 1_000_000 + " ms");
		// Files are taken from the front of the sorted list. A skipped .nomedia still uses one of
		// the filesToRemove slots. The count set below is files.length minus filesToRemove,
		// whatever the deletes returned.
		for (int i = 0; i < filesToRemove; ++i) {
			if (fileList.get(i).getPath().endsWith(".nomedia"))
				continue;
			if (!fileList.get(i).delete())
				Log.i("Kate.ImageLoader", "File was not deleted " + fileList.get(i).getAbsolutePath());
			else
				access.remove(fileList.get(i).getName());
		}
		// Overwrites the stats file with the current map, and saveFileCacheStats then empties the
		// map.
		saveFileCacheStats(false);
		Log.i("Kate.ImageLoader", "removeFilesFromDir took " + (System.nanoTime() - t) / 1_000_000 + " ms. Removed " + filesToRemove + " files.");
		setFileCount(files.length - filesToRemove);
	}

	/**
	 * Holds file cache statistics in memory to quickly sort files.
	 */
	public void loadFileCacheStats() {
		long t = System.nanoTime();
		DataInputStream os = null;
		try {
			final File fp = new File(KApplication.current.getFilesDir(), "cachestats2.bin");
			os = new DataInputStream(new BufferedInputStream(new FileInputStream(fp)));
			// Records are a UTF name and two longs. EOFException is the normal end of the file.
			while (true) {
				String name = os.readUTF();
				long length = os.readLong();
				long count = os.readLong();
				addToAccess(name, length, count);
			}
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (EOFException e) {
			Log.i("Kate.ImageLoader", "Stats read took " + (System.nanoTime() - t) / 1_000_000 + " ms. " + access.size() + " items in memory");
		} catch (final Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		} finally {
			Helper.closeStream(os);
		}
	}

	/** Whether file modification time is used to track access. */
	public static boolean lastModifiedSupported() {
		return false;
	}

	/**
	 * Save file cache stats.
	 *
	 * @param dispose the dispose
	 */
	public synchronized void saveFileCacheStats(boolean dispose) {
		if (access.isEmpty())
			return;
		try {
			long t = System.nanoTime();
			int max = getMaxFiles();
			File fp = new File(KApplication.current.getFilesDir(), "cachestats2.bin");
			// dispose set means append; otherwise the file is replaced.
			FileOutputStream fos = new FileOutputStream(fp, dispose);
			// The buffer is sized from the file limit; with 499 files it is 499 * 36 * 1.1 =
			// 19,760 bytes.
			BufferedOutputStream oout = new BufferedOutputStream(fos, (int) (max * 36 * 1.1));
			DataOutputStream os = new DataOutputStream(oout);
			int counter = 0;
			for (final Map.Entry<String, long[]> entry : access.entrySet()) {
				os.writeUTF(entry.getKey());
				os.writeLong(entry.getValue()[0]);
				os.writeLong(entry.getValue()[1]);
				++counter;
				// Writing continues past the threshold, and every further entry sends another
				// report.
				if (counter >= max * 1.5) {
					Exception ex = new Exception();
					ex.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "statsCountLimitExceed", "FakeClass.java", 1) });
					Helper.reportError(ex);
				}
			}
			os.close();
			Log.i("Kate.ImageLoader", "Stats save took " + (System.nanoTime() - t) / 1_000 + " mks");
			access.clear();
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	/**
	 * Check cache size.
	 */
	public synchronized void checkCacheSize() {
		Log.i("Kate.ImageLoader", "checkCacheSize");
		File dir = getCacheDir();
		if (dir == null){
			Log.i("Kate.ImageLoader", "cacheDir==null");
			return;
		}
		long t = System.currentTimeMillis();
		File[] files = dir.listFiles();
		if (files != null) {
			Log.i("Kate.ImageLoader", "Number of files in images cache: " + files.length);
			setFileCount(files.length);
			long freeMegs = getFreeSpace();
			Log.i("Kate.ImageLoader", "Megs available: " + freeMegs);
			int maxFiles = getMaxFiles();
			// The count limit takes priority. Example: 620 files with a limit of 499 removes 121.
			// The free-space rule applies only when the count is within the limit.
			if (files.length > maxFiles) {
				Log.i("Kate.ImageLoader", "Cache file count limit exceeded");
				removeFilesFromDir(files.length - maxFiles, files);
			} else if (freeMegs < 10) {
				Log.i("Kate.ImageLoader", "Too little free space on SD");
				removeFilesFromDir(Math.min(1_000, files.length), files);
			}
			if (Build.VERSION.SDK_INT >= 17) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
				settings.edit().putLong("succ_clean", System.currentTimeMillis()).apply();
			}
		}
		Log.i("Kate.ImageLoader", "checkCacheSize=" + (System.currentTimeMillis() - t));
	}

	/**
	 * Gets the free space.
	 *
	 * @return the free space
	 */
	public static long getFreeSpace() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
			long megAvailable = bytesAvailable / (1024 * 1024);
			return megAvailable;
		} catch (Throwable e) {
			// When the free space cannot be read the result is treated as unlimited, so no
			// space-based trim happens.
			return Long.MAX_VALUE;
		}

	}

	/**
	 * Gets the image bytes.
	 *
	 * @param url the url
	 * @return the image bytes
	 */
	public byte[] getImageBytes(String url) {
		BufferedInputStream is = null;
		try {
			File f = getCacheFile(url);
			if (!f.exists())
				downloadImage(url, f, null);
			is = new BufferedInputStream(new FileInputStream(f), 512);
			final ByteArrayOutputStream bo = new ByteArrayOutputStream();
			Helper.CopyStream(is, bo);
			return bo.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.closeStream(is);
		}
		// Failure returns an empty array, never null.
		return new byte[0];
	}

	/**
	 * Save file count.
	 */
	public void saveFileCount() {
		if (file_count == null)
			return;
		SharedPreferences settings = KApplication.current.getSharedPreferences("cache_file_count", Context.MODE_PRIVATE);
		settings.edit().putInt("cache_file_count", file_count).apply();
	}

	/**
	 * Inits the file count.
	 */
	public final void initFileCount() {
		SharedPreferences settings=KApplication.current.getSharedPreferences("cache_file_count", Context.MODE_PRIVATE);
		file_count = settings.getInt("cache_file_count", 0);
	}

	/**
	 * Increase file count.
	 */
	public final void increaseFileCount() {
		if (file_count == null)
			initFileCount();
		++file_count;
		checkFileCount();
	}

	/**
	 * Sets the file count.
	 *
	 * @param i the new file count
	 */
	public final void setFileCount(int i) {
		file_count = i;
		saveFileCount();
	}

	/**
	 * Report file cache efficiency.
	 */
	public void reportFileCacheEfficiency() {
		double el = Math.random();
		// Sends a report on about 4 in 100,000 calls, with the hit ratio, and resets the counters.
		if (el > 0.00004)
			return;
		String label = Long.toString(getCoeff());
		if (tries > 0) {
			Throwable ex = new StatsException(label);
			ex.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "reportFileCacheEff_" + getCacheSizeFromPreferences(), "FakeClass.java", 1) });
			Helper.reportError(ex, String.valueOf((float) hits / tries), true);
			tries = 0;
			hits = 0;
		}

	}

	/**
	 * Report set last modified.
	 *
	 * @param ok the ok
	 * @param elapsed the elapsed
	 */
	public final void reportSetLastModified(boolean ok, long elapsed) {
		// Sampled on 2 ms out of every 1,000,000; elapsed is in microseconds.
		if (System.currentTimeMillis() % 1_000_000 < 2){
			Throwable e = new StatsException(getCacheDir().getAbsolutePath());
			e.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "setLastModified_"+ok, "FakeClass.java", 1) });
			Helper.reportError(e, String.valueOf(elapsed), true);
		}
	}

	/**
	 * Report get last modified.
	 *
	 * @param elapsed the elapsed
	 */
	public final void reportGetLastModified(long elapsed) {
		// Sampled on 1 ms out of every 10,000; elapsed is in milliseconds.
		if (System.currentTimeMillis() % 10_000 < 1){
			Throwable e = new StatsException(getCacheDir().getAbsolutePath());
			e.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "getLastModified", "FakeClass.java", 1) });
			Helper.reportError(e, String.valueOf(elapsed), true);
		}
	}
}
