/*
 * Loads images from URLs in the background and puts them into views. fetchDrawableOnThread appends
 * a request to the shared data list and starts a polling ServiceThread if none is running. That
 * thread submits a Worker per request to a fixed thread pool, at most poolSize at a time, and
 * passes each finished result to a static Handler that sets it on the ImageView. Workers go
 * through fetchDrawable, which tries a soft-reference memory cache, then a file in the external
 * cache directory, then the network. In ordered mode, results reach views in the order the
 * requests were queued.
 */
package ru.quasatec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PooledDrawableManager {

	/**
	 * Payload of a handler message: the target view and the drawable to show, or null when nothing
	 * should be shown.
	 */
	private class DrawableAndView {

		public Drawable drawable = null;
		public View view = null;

		public DrawableAndView(View view, Drawable drawable) {
			this.view = view;
			this.drawable = drawable;
		}
	}

	/**
	 * One queued request. future stays null until ServiceThread submits a Worker for it. An entry
	 * whose view is null is cancelled and removed on the next pass.
	 */
	private class LinkedData {

		public String urlString = null;
		public View view = null;
		public Future<Drawable> future = null;

		public LinkedData(String urlString, View view) {
			this.urlString = urlString;
			this.view = view;
		}
	}

	/**
	 * ORDERED holds a finished result back while any earlier entry is still unfinished; UNORDERED
	 * delivers each result as soon as its download ends.
	 */
	private static enum Mode {
		ORDERED, UNORDERED
	}

	private class ServiceThread implements Runnable {

		/**
		 * Counts submitted futures not yet removed from data. It is capped at poolSize, so no more
		 * than that many downloads run at once. Each new ServiceThread starts it at zero.
		 */
		int runningThreads = 0;

		public void run() {

			// Loops until the queue drains. Each pass is one scan of data followed by a sleep of
			// serviceThreadSleepTime milliseconds, 50 by default.
			while (data.size() > 0) {

				// Iterating a synchronized list needs the lock on the list itself. Holding it also
				// keeps fetchDrawableOnThread, retryHandler and stopDownloading out during the
				// scan.
				synchronized (data) {
					boolean inOrder = true;
					Iterator<LinkedData> linkedDataIter = data.iterator();
					while (linkedDataIter.hasNext()) {
						LinkedData linkedData = linkedDataIter.next();

						if (linkedData.view == null) {
							if (linkedData.future != null) {
								if (!linkedData.future.isDone() && !linkedData.future.isCancelled()) {
									linkedData.future.cancel(true);
								}
								runningThreads--;
							}
							linkedDataIter.remove();
							continue;
						}

						if (linkedData.future != null) {
							if (linkedData.future.isDone()) {
								// Example in ordered mode: with entries A (running) then B (done),
								// inOrder turns false at A, so B stays queued until A is done and
								// has been delivered first.
								if (inOrder) {
									sendHandlerMessage(linkedData);
									linkedDataIter.remove();
									runningThreads--;
								}
							} else if (linkedData.future.isCancelled()) {
								linkedDataIter.remove();
								runningThreads--;
							} else {
								// In unordered mode inOrder stays true, so every done entry is
								// delivered in the same pass.
								if (inOrder && mode == Mode.ORDERED) {
									inOrder = false;
								}
							}
						} else {
							// Entries without a future wait here until a pool slot frees. The scan
							// runs front to back, so earlier entries get slots first.
							if (runningThreads < poolSize) {
								linkedData.future = executor
										.submit(new Worker(linkedData.urlString, linkedData.view));
								runningThreads++;
							}
						}
					}
				}
				try {
					Thread.sleep(serviceThreadSleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Cleared so that the next fetchDrawableOnThread call starts a fresh service thread.
			isServiceThreadRunning = false;
			return;
		}
	}

	/**
	 * Downloads one URL, making at most retryCount attempts in all. It returns null when every
	 * attempt fails, or when retryCount is zero or less.
	 */
	private class Worker implements Callable<Drawable> {

		private String urlString;
		private int retries = 0;

		public Worker(String urlString, View view) {
			this.urlString = urlString;
		}

		public Drawable call() {
			Drawable bitmap = null;
			while (retries < retryCount) {
				try {
					bitmap = fetchDrawable(urlString);
					break;
				} catch (IOException e) {
					// Each failure moves this URL's entries to the end of the queue before the
					// next attempt, so in ordered mode the requests that were behind it are not
					// held back by it.
					retries++;
					retryHandler(urlString);
				}
			}
			return bitmap;
		}
	}

	private Thread serviceThread;
	private volatile boolean isServiceThreadRunning = false;
	/**
	 * Memory cache keyed by URL. Soft references let the collector reclaim drawables, in which
	 * case fetchDrawable loads them again. The map is concurrent because several workers write to
	 * it at once.
	 */
	private final Map<String, SoftReference<Drawable>> drawableMap = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	private List<LinkedData> data = Collections.synchronizedList(new ArrayList<LinkedData>());
	private ExecutorService executor;
	/**
	 * Shared instance, created lazily by getInstance. The public constructor makes separate
	 * instances, which still share the static handler.
	 */
	private static PooledDrawableManager instance = null;
	private volatile Mode mode = Mode.ORDERED;
	/**
	 * Defaults: 30 concurrent downloads, and 1000 ms connect and 2000 ms read timeouts used by
	 * fetch.
	 */
	private int poolSize = 30;
	private int connectionTimeout = 1000;
	private int socketTimeout = 2000;
	private long serviceThreadSleepTime = 50;
	private int retryCount = 5;
	private Context context;

	/**
	 * Message codes. The handler acts only on GOT_DRAWABLE, so NO_DRAWABLE leaves the view as it
	 * was.
	 */
	private final static int GOT_DRAWABLE = 1;
	private final static int NO_DRAWABLE = 2;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that loads
	 * this class. That thread must have a looper, and it is where setImageDrawable runs.
	 */
	@SuppressLint("HandlerLeak")
	private static Handler handler = new Handler() {

		public void handleMessage(Message message) {

			DrawableAndView drawableAndView = (DrawableAndView) message.obj;

			switch (message.what) {
			case GOT_DRAWABLE:
				// The view is cast to ImageView, so only ImageViews may be passed to
				// fetchDrawableOnThread.
				if (drawableAndView.view != null)
					((ImageView) drawableAndView.view).setImageDrawable(drawableAndView.drawable);

				break;
			default:
				break;
			}

		}
	};

	/**
	 * Creating the pool goes through stopDownloading, which at this point finds an empty queue and
	 * a null executor.
	 */
	private PooledDrawableManager() {
		createPoolExecutor();
	}

	public static PooledDrawableManager getInstance() {
		if (instance == null) {
			instance = new PooledDrawableManager();
		}

		return instance;
	}

	/**
	 * Replaces the context of the shared instance on every call. The context decides whether disk
	 * caching is used.
	 */
	public static PooledDrawableManager getInstance(Context context) {
		PooledDrawableManager instance = getInstance();
		instance.setContext(context);
		return instance;
	}

	public PooledDrawableManager(Context context) {
		this();
		setContext(context);
	}

	public void setOrderedMode() {
		this.mode = Mode.ORDERED;
	}

	public void setUnorderedMode() {
		this.mode = Mode.UNORDERED;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public int getPoolSize() {
		return poolSize;
	}

	/**
	 * Recreating the pool first stops all downloads and clears the queue, so pending requests are
	 * dropped.
	 */
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
		createPoolExecutor();
	}

	public void setServiceThreadSleepTime(long servicetThreadSleepTime) {
		this.serviceThreadSleepTime = servicetThreadSleepTime;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Moves every entry for urlString to the end of data, keeping their relative order. For
	 * example, [A, B, A2, C], where A and A2 share the URL, becomes [B, C, A, A2].
	 */
	public void retryHandler(String urlString) {

		ArrayList<LinkedData> toEnd = new ArrayList<PooledDrawableManager.LinkedData>();

		synchronized (data) {
			Iterator<LinkedData> linkedDataIter = data.iterator();
			while (linkedDataIter.hasNext()) {
				LinkedData linkedData = linkedDataIter.next();
				if (linkedData.urlString.equals(urlString)) {
					toEnd.add(linkedData);
					linkedDataIter.remove();
				}
			}
			data.addAll(toEnd);
		}
	}

	public Drawable fetchDrawable(String urlString) throws IOException {
		Drawable drawable = null;
		// A cleared soft reference falls through to the disk cache and the network, just as a
		// missing key does.
		if (drawableMap.containsKey(urlString)) {
			SoftReference<Drawable> ref = drawableMap.get(urlString);
			drawable = ref.get();
			if (drawable != null) {
				return drawable;
			}
		}

		File file = null;
		try {

			// Without a context or an external cache directory, file stays null and the image is
			// decoded straight from the network with no disk copy.
			if (context != null) {
				File cacheDir = context.getExternalCacheDir();
				if (cacheDir != null) {
					// An empty .nomedia file keeps media scanners from indexing the cached images.
					File nomedia = new File(cacheDir, ".nomedia");
					if (!nomedia.exists()) {
						nomedia.createNewFile();
					}
					// The cache file is named after the last path segment of the URL, so a URL
					// ending in /img/42.jpg gives 42.jpg. A file that already exists is reused
					// without a request.
					String[] paths = urlString.split("/");
					String fileName = paths[paths.length - 1];
					file = new File(cacheDir, fileName);
					if (!file.exists()) {
						InputStream in = fetch(urlString);
						if (in == null) {
							throw new IOException("can't get inputStream");
						}
						// The whole body is buffered in memory and written to disk only after a
						// complete read, so an interrupted or failed read leaves no partial cache
						// file.
						byte[] buf = new byte[1024 * 4];
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						while (true) {
							int count = in.read(buf);
							if (count > -1) {
								out.write(buf, 0, count);
							} else {
								break;
							}
							// Checked after each chunk of up to 4 KB. cancel(true) from the
							// service thread interrupts the worker, and the download then ends
							// with null.
							if (Thread.currentThread().isInterrupted()) {
								in.close();
								out.close();
								file.delete();
								return null;
							}
						}
						out.flush();
						in.close();
						file.createNewFile();
						OutputStream fos = new FileOutputStream(file);
						try {
							out.writeTo(fos);
				
							fos.flush();
						} finally {
							fos.close();
						}
						out.close();
					}
				}
			}
			if (file != null) {
				drawable = Drawable.createFromPath(file.getAbsolutePath());
			} else {
				InputStream in = fetch(urlString);
				if (in == null) {
					throw new IOException("can't get inputStream");
				}
				drawable = Drawable.createFromStream(in, null);
				in.close();
			}
			// A file that fails to decode is deleted, so the next request downloads it again
			// instead of reusing it.
			if (drawable != null) {
				drawableMap.put(urlString, new SoftReference<Drawable>(drawable));
			} 
			else if (file != null) {
				file.delete();
			}
		} catch (MalformedURLException e) {
		}
		// A MalformedURLException is caught above and ends in null. Since it is an IOException
		// caught here, the worker does not retry it.
		return drawable;
	}

	/**
	 * Skips the request when the first queued entry with the same URL targets an equal view. A
	 * different view gets its own entry and its own download.
	 */
	public void fetchDrawableOnThread(String urlString, View view) {
		synchronized (data) {
			LinkedData otherLinkedData = null;
			for (LinkedData i : data) {
				if (urlString.equals(i.urlString)) {
					otherLinkedData = i;
					break;
				}
			}
			if (otherLinkedData == null || !otherLinkedData.view.equals(view)) {
				LinkedData linkedData = new LinkedData(urlString, view);
				// stopDownloading shuts the pool down, so a new pool is made before the next
				// request is queued.
				if (executor.isShutdown()) {
					executor = Executors.newFixedThreadPool(poolSize);
				}
				data.add(linkedData);
				// The flag is set inside the lock right after start. The service thread clears it
				// when it finds the queue empty.
				if (!isServiceThreadRunning) {
					serviceThread = new Thread(new ServiceThread());
					serviceThread.start();
					isServiceThreadRunning = true;
				}
			}
		}
	}

	/**
	 * Cancels running downloads with interruption, drops every queued request and shuts the pool
	 * down. fetchDrawableOnThread recreates the pool on its next use.
	 */
	public void stopDownloading() {
		synchronized (data) {
			for (LinkedData linkedData : data) {
				if (linkedData.future != null && !linkedData.future.isDone()
						&& !linkedData.future.isCancelled()) {
					linkedData.future.cancel(true);
				}
			}
			data.clear();
			// executor is null when this is reached from the constructor's first
			// createPoolExecutor call.
			if (executor != null)
				executor.shutdownNow();
		}
	}

	private void createPoolExecutor() {
		stopDownloading();
		executor = Executors.newFixedThreadPool(poolSize);
	}

	/**
	 * Connect and read timeouts yield null instead of an exception, which fetchDrawable turns into
	 * an IOException and therefore a retry. Other IOExceptions propagate directly.
	 */
	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		InputStream stream = null;
			HttpGet request = new HttpGet(urlString);
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
			HttpConnectionParams.setSoTimeout(params, socketTimeout);
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient(params);
				HttpResponse response = httpClient.execute(request);
				stream = response.getEntity().getContent();
			} catch (ConnectTimeoutException e) {

			} catch (SocketTimeoutException e) {

			}
			return stream;
	}

	private void sendHandlerMessage(LinkedData linkedData) {

		Message message;

		try {
			// Called only for done futures, so the zero timeout never waits.
			BitmapDrawable drawable = (BitmapDrawable) linkedData.future.get(0,
					TimeUnit.MILLISECONDS);
			// Only bitmaps taller than 120 pixels are shown. A 100-pixel-high image or a null
			// result sends NO_DRAWABLE, which the handler ignores.
			if (drawable != null && drawable.getBitmap().getHeight() > 120) {
				message = handler.obtainMessage(GOT_DRAWABLE, new DrawableAndView(linkedData.view,
						drawable));
			} else {
				message = handler.obtainMessage(NO_DRAWABLE, new DrawableAndView(linkedData.view,
						null));
			}

			handler.sendMessage(message);
		} catch (InterruptedException e) {

		} catch (ExecutionException e) {

		} catch (TimeoutException e) {

		}
	}
}
