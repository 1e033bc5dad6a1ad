/*
 * Static helpers shared by the app. isTablet reads the screen-size bits, downloadUrl fetches a URL
 * body as text, and fastblur and changeBrightness each build a new bitmap from a copy of the
 * source's pixels. The source bitmap is only read, never changed.
 */
package com.velrinix.egil.xhedemo.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();
	/**
	 * The timeout used by the two-argument downloadUrl. It applies to both connecting and each
	 * read.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 15000;

	/**
	 * Large and extra-large screens count as tablets.
	 */
	public static boolean isTablet(Context context) {
		// The mask isolates the size class, which runs small 1, normal 2, large 3, xlarge 4. For
		// example, xlarge (4) is at least large (3), so it counts as a tablet.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String downloadUrl(Context context, String url) {
		return downloadUrl(context, url, DEFAULT_TIMEOUT_MS);
	}

	/**
	 * GETs the url and returns its body, or null without a context or a network, on a failure
	 * and on an answer outside 200-299.
	 */
	public static String downloadUrl(Context context, String url, int timeoutMs) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks connectivity first, so an offline device returns null without trying to connect.
		NetworkInfo network = (cm == null) ? null : cm.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			return null;
		}
		HttpURLConnection cn = null;
		try {
			cn = (HttpURLConnection) new URL(url).openConnection();
			cn.setConnectTimeout(timeoutMs);
			cn.setReadTimeout(timeoutMs);
			int code = cn.getResponseCode();
			// An error status returns null before getInputStream, which would throw for such
			// codes.
			if (code < 200 || code > 299) {
				Log.w(TAG, "Response " + code + " for " + url);
				return null;
			}
			InputStream is = cn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				// read returns -1 at the end of the stream. The condition also stops on 0, so it
				// never spins on an empty read.
				while ((n = is.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				// Always decoded as UTF-8, whatever charset the response declares.
				return out.toString("UTF-8");
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "Download failed: " + url, e);
			return null;
		} finally {
			// Runs on every path, including the early returns, so the connection is always
			// released.
			if (cn != null) {
				cn.disconnect();
			}
		}
	}

	/**
	 * A new bitmap in which each pixel is the average of the (2 * radius + 1) square around it,
	 * in two passes: rows, then columns.
	 */
	public static Bitmap fastblur(Bitmap source, int radius) {
		int w = source.getWidth();
		int h = source.getHeight();
		// A box blur done in two passes: rows first into a separate array, then columns back into
		// pixels. Each output pixel reads only the previous pass.
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] rows = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Along a row the pixels are consecutive: start y * w, step 1. Down a column they
				// are w apart: start x, step w.
				rows[y * w + x] = average(pixels, y * w, 1, x, w, radius);
			}
		}
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				pixels[y * w + x] = average(rows, x, w, y, h, radius);
			}
		}
		// Color.rgb gives every pixel full alpha, so any transparency in the source is lost.
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	private static int average(int[] p, int start, int step, int pos, int length, int radius) {
		int r = 0, g = 0, b = 0, n = 0;
		// The window is cut at the edges, so there are fewer samples there. With radius 2, x = 0
		// averages x 0 to 2, so n = 3. A radius of 0 copies each pixel's colour.
		for (int i = Math.max(0, pos - radius); i <= Math.min(length - 1, pos + radius); i++) {
			int c = p[start + i * step];
			r += Color.red(c);
			g += Color.green(c);
			b += Color.blue(c);
			n++;
		}
		// Integer division truncates. For example, reds 10, 11 and 11 give 32 / 3 = 10.
		return Color.rgb(r / n, g / n, b / n);
	}

	/**
	 * A new bitmap with value added to each colour channel, kept within 0-255.
	 */
	public static Bitmap changeBrightness(Bitmap source, int value) {
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// Alpha is kept and only the colour channels shift. For example, value 40 turns red
			// 230 into 270, which is clamped to 255. A negative value darkens.
			pixels[i] = Color.argb(Color.alpha(c), clamp(Color.red(c) + value),
					clamp(Color.green(c) + value), clamp(Color.blue(c) + value));
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	private static int clamp(int c) {
		return Math.max(0, Math.min(255, c));
	}
}
