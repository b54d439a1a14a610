/*
 * Callers use loadBitmapSync for a blocking result, or the display methods for an ImageView. Both
 * check the memory cache first. Otherwise load runs on one of three daemon threads, or on the
 * caller's thread if that is not the UI thread. It tries memory, then the disk cache or the local
 * source, and stores any result in memory. For views, m_views holds the URL each view last asked
 * for, and the main-thread handler sets a result only while that URL still matches.
 */
package com.zalledor.upmove.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

/**
 * Loads images from http(s) URLs and from local files (a path, file: or content: URI) on
 * background threads and keeps them in a memory cache and, for downloaded images, in a disk cache
 * below the context's cache folder. Results are set on the ImageViews on the UI thread.
 */
public class ImageLoader
{
	private static final String TAG = ImageLoader.class.getSimpleName();

	/**
	 * At most three loads run at once; further ones wait in the executor's queue.
	 */
	private static final int THREADS = 3;
	/**
	 * Milliseconds: 10 s to connect and 20 s without data while reading.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	// members
	private final Context m_ctx;
	/**
	 * Null when disk caching is off or there is no cache folder; loadRemote then decodes straight
	 * from the network.
	 */
	private final File m_cacheDir;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final ExecutorService m_executor;

	/** the URL each ImageView waits for; a recycled view only takes its latest URL */
	private final Map<ImageView, String> m_views = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/** memory cache, least recently used first */
	private final LinkedHashMap<String, Bitmap> m_memory = new LinkedHashMap<String, Bitmap>(16,
			0.75f, true);
	/**
	 * Sum of size() over all cached bitmaps; changed only while the m_memory lock is held.
	 */
	private long m_memoryBytes = 0;
	/**
	 * An eighth of the heap limit, e.g. a 256 MB maximum heap gives 32 MB.
	 */
	private final long m_memoryLimit = Runtime.getRuntime().maxMemory() / 8;

	/**
	 * 
	 * @param _ctx
	 *            context whose cache folder holds the disk cache
	 * @param _memoryOnly
	 *            true keeps downloaded images in memory only, false also on disk
	 */
	public ImageLoader(Context _ctx, boolean _memoryOnly)
	{
		m_ctx = _ctx.getApplicationContext() != null ? _ctx.getApplicationContext() : _ctx;
		if (_memoryOnly || m_ctx.getCacheDir() == null) {
			m_cacheDir = null;
		} else {
			m_cacheDir = new File(m_ctx.getCacheDir(), "images");
			// If the folder cannot be made, createTempFile in loadRemote throws, and load logs it
			// and returns null.
			m_cacheDir.mkdirs();
		}
		m_executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable _r)
			{
				Thread t = new Thread(_r, "ImageLoader");
				// Daemon threads do not keep the process alive on their own.
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * Loads an image and waits for it. Cached images come from memory or disk; others are
	 * loaded, on a worker thread if this is the UI thread.
	 * 
	 * @param _url
	 *            http(s) URL or local file
	 * @return the image, or null if it can't be had
	 */
	public Bitmap loadBitmapSync(final String _url)
	{
		if (_url == null) {
			return null;
		}
		Bitmap bm = getFromMemory(_url);
		if (bm != null) {
			return bm;
		}
		// Off the UI thread the load runs right here and blocks the caller.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return load(_url);
		}
		// no network access on the UI thread
		try {
			// The UI thread waits on get() until a worker finishes; an exception or interrupt is
			// logged and gives null.
			return m_executor.submit(new Callable<Bitmap>() {
				@Override
				public Bitmap call()
				{
					return load(_url);
				}
			}).get();
		} catch (Exception e) {
			Log.w(TAG, "loadBitmapSync - " + _url + ": " + e);
			return null;
		}
	}

	/**
	 * Shows an image in an ImageView when it is loaded. The view keeps what it shows until then.
	 * 
	 * @param _url
	 *            http(s) URL or local file
	 * @param _imageView
	 *            target imageview
	 */
	public void displayImageWOdefault(String _url, ImageView _imageView)
	{
		// A placeholder of 0 makes display skip setImageResource, so the view keeps its old image.
		display(_url, _imageView, 0, null);
	}

	/**
	 * Shows a placeholder in an ImageView and replaces it with the image when it is loaded. The
	 * placeholder stays if the image can't be had.
	 * 
	 * @param _url
	 *            http(s) URL or local file
	 * @param _imageView
	 *            target imageview
	 * @param _defaultPic
	 *            placeholder resource id
	 * @param _scaleType
	 *            scaletype for the loaded image, null keeps the view's own
	 */
	public void displayImage(String _url, ImageView _imageView, int _defaultPic,
			ImageView.ScaleType _scaleType)
	{
		display(_url, _imageView, _defaultPic, _scaleType);
	}

	private void display(final String _url, final ImageView _imageView, int _defaultPic,
			final ImageView.ScaleType _scaleType)
	{
		if (_imageView == null) {
			return;
		}
		// A memory hit is shown at once on the calling thread and clears any pending request, so a
		// late load for an older URL does not overwrite it.
		Bitmap bm = _url != null ? getFromMemory(_url) : null;
		if (bm != null) {
			m_views.remove(_imageView);
			show(_imageView, bm, _scaleType);
			return;
		}
		if (_defaultPic != 0) {
			_imageView.setImageResource(_defaultPic);
		}
		// A null URL cancels any pending request for the view and leaves the placeholder.
		if (_url == null) {
			m_views.remove(_imageView);
			return;
		}
		// Overwrites any earlier URL for the same view, so only the latest request gets shown.
		m_views.put(_imageView, _url);
		m_executor.execute(new Runnable() {
			@Override
			public void run()
			{
				// Runs on a worker; the result is posted to the main thread because views may only
				// be changed there.
				final Bitmap loaded = load(_url);
				m_handler.post(new Runnable() {
					@Override
					public void run()
					{
						// a recycled view may wait for another image by now
						if (_url.equals(m_views.get(_imageView))) {
							// Removed before showing; a failed load (null) still clears the
							// request and leaves the placeholder.
							m_views.remove(_imageView);
							if (loaded != null) {
								show(_imageView, loaded, _scaleType);
							}
						}
					}
				});
			}
		});
	}

	private static void show(ImageView _imageView, Bitmap _bm, ImageView.ScaleType _scaleType)
	{
		if (_scaleType != null) {
			_imageView.setScaleType(_scaleType);
		}
		_imageView.setImageBitmap(_bm);
	}

	/**
	 * Memory, then disk, then the source. Runs on the calling thread.
	 */
	private Bitmap load(String _url)
	{
		// Checked again because another thread may have loaded the same URL meanwhile; two threads
		// can still both load it.
		Bitmap bm = getFromMemory(_url);
		if (bm != null) {
			return bm;
		}
		try {
			if (_url.startsWith("http://") || _url.startsWith("https://")) {
				bm = loadRemote(_url);
			} else {
				bm = loadLocal(_url);
			}
		} catch (Exception e) {
			Log.w(TAG, "load - " + _url + ": " + e);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "load - out of memory: " + _url);
		}
		// Only successful loads are cached; a failed one is tried again on the next request.
		if (bm != null) {
			putInMemory(_url, bm);
		}
		return bm;
	}

	private Bitmap loadRemote(String _url) throws IOException
	{
		// The file name comes from hash(url), so the same URL always maps to the same file.
		File file = m_cacheDir != null ? new File(m_cacheDir, hash(_url)) : null;
		if (file != null && file.exists()) {
			Bitmap bm = decodeFile(file);
			if (bm != null) {
				return bm;
			}
			// An undecodable cache file is deleted and the image is downloaded again.
			file.delete();
		}

		HttpURLConnection con = (HttpURLConnection) new URL(_url).openConnection();
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		try {
			// Any final status other than 200 gives null, and nothing is written to disk.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "loadRemote - HTTP " + con.getResponseCode() + ": " + _url);
				return null;
			}
			InputStream in = con.getInputStream();
			try {
				// Without a disk cache the stream is decoded straight away.
				if (file == null) {
					return decode(in);
				}
				// The body goes to a temp file in the same folder and is then renamed, so the
				// cache name only ever points to a complete download.
				File tmp = File.createTempFile("img", ".tmp", m_cacheDir);
				OutputStream out = new FileOutputStream(tmp);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
				if (!tmp.renameTo(file)) {
					// another thread may have stored it first
					tmp.delete();
					// When the rename failed and no other copy exists, the download is dropped.
					if (!file.exists()) {
						return null;
					}
				}
			} finally {
				in.close();
			}
		} finally {
			con.disconnect();
		}
		// Decoded after the connection is closed; a body that is not an image is deleted so it
		// does not stay cached.
		Bitmap bm = decodeFile(file);
		if (bm == null) {
			file.delete();
		}
		return bm;
	}

	private Bitmap loadLocal(String _url) throws IOException
	{
		// content: URIs go through the ContentResolver, whose stream may be null.
		if (_url.startsWith("content:")) {
			InputStream in = m_ctx.getContentResolver().openInputStream(Uri.parse(_url));
			if (in == null) {
				return null;
			}
			try {
				return decode(in);
			} finally {
				in.close();
			}
		}
		// file: URIs give their path; any other string is taken as a plain path, e.g.
		// "/sdcard/a.jpg".
		String path = _url.startsWith("file:") ? Uri.parse(_url).getPath() : _url;
		// A missing path, or one that is a folder, gives null without an exception.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return decodeFile(new File(path));
	}

	private static Bitmap decodeFile(File _file) throws IOException
	{
		InputStream in = new FileInputStream(_file);
		try {
			return decode(in);
		} finally {
			in.close();
		}
	}

	/** reads the whole stream, then decodes the bytes */
	private static Bitmap decode(InputStream _in) throws IOException
	{
		// The whole stream is buffered, so decodeByteArray gets a complete image; both the bytes
		// and the bitmap are held in memory for a moment.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(_in, out);
		byte[] bytes = out.toByteArray();
		// Gives null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private static void copy(InputStream _in, OutputStream _out) throws IOException
	{
		// Reads until -1, the end of the stream; any read may return fewer bytes than the buffer
		// holds.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = _in.read(buffer)) != -1) {
			_out.write(buffer, 0, n);
		}
	}

	/** file name for a URL in the disk cache */
	private static String hash(String _url)
	{
		try {
			// The MD5 digest written as 32 lowercase hex digits; b & 0xff turns a negative byte
			// into 0 to 255, so each byte gives two digits, e.g. 10 becomes "0a".
			byte[] digest = MessageDigest.getInstance("MD5").digest(_url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// If hashing fails, the hex form of String.hashCode() is used, at most 8 digits.
			return Integer.toHexString(_url.hashCode());
		}
	}

	private Bitmap getFromMemory(String _url)
	{
		// get on an access-ordered LinkedHashMap moves the entry to the end, so even a read
		// changes the map and needs the lock.
		synchronized (m_memory) {
			return m_memory.get(_url);
		}
	}

	private void putInMemory(String _url, Bitmap _bm)
	{
		synchronized (m_memory) {
			// When a URL is replaced, the old bitmap's size is taken off first, so each URL is
			// counted once in the total.
			Bitmap old = m_memory.put(_url, _bm);
			if (old != null) {
				m_memoryBytes -= size(old);
			}
			m_memoryBytes += size(_bm);
			Iterator<Map.Entry<String, Bitmap>> it = m_memory.entrySet().iterator();
			// Evicts from the least recently used end until the total is under the limit. The new
			// bitmap was just put, so it sits last and reaching it stops the loop; a single bitmap
			// larger than the limit therefore stays cached alone.
			while (m_memoryBytes > m_memoryLimit && it.hasNext()) {
				Map.Entry<String, Bitmap> eldest = it.next();
				if (eldest.getValue() == _bm) {
					break;
				}
				m_memoryBytes -= size(eldest.getValue());
				it.remove();
			}
		}
	}

	private static long size(Bitmap _bm)
	{
		// Bytes of pixel data. Example: an ARGB_8888 bitmap 1000 wide and 800 high has 4000 row
		// bytes, which gives 3,200,000.
		return (long) _bm.getRowBytes() * _bm.getHeight();
	}
}
