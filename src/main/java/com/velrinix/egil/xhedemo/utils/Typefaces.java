package com.velrinix.egil.xhedemo.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Asset fonts, each loaded once and kept by its path.
 */
public class Typefaces {
	private static final String TAG = Typefaces.class.getSimpleName();
	private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

	/**
	 * A font that can't be loaded leaves the view's font as it was.
	 */
	public static void setCustomFont(Context context, TextView view, String assetPath) {
		Typeface typeface;
		synchronized (cache) {
			typeface = cache.get(assetPath);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
					cache.put(assetPath, typeface);
				} catch (Exception e) {
					Log.w(TAG, "Can't load font " + assetPath, e);
				}
			}
		}
		if (typeface != null && view != null) {
			view.setTypeface(typeface);
		}
	}
}
