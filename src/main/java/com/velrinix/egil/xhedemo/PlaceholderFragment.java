/*
 * Builds the main screen: a blurred cover image behind two child panels, a top one and a bottom
 * one. The host calls the public methods, and each one forwards its call to whichever panel
 * currently sits in its container; when a panel is missing the call is dropped and boolean methods
 * return false. Cover loading is two-step: setPrimaryUrl names the wanted image, and updateCover
 * later accepts only a bitmap loaded from that URL. The accepted bitmap is shrunk, blurred and
 * brightened before it is shown.
 */
package com.velrinix.egil.xhedemo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velrinix.egil.xhedemo.RadioListenerService.ListenerState;
import com.velrinix.egil.xhedemo.utils.Utils;
import com.velrinix.egil.xhelib.xHEPlayer;

public class PlaceholderFragment extends Fragment {

	private static final String TAG = PlaceholderFragment.class.getSimpleName();

	private FragmentManager mFm;
	private ImageView       background;
	/**
	 * Set by setPrimaryUrl; while it is null, every call to updateCover is ignored.
	 */
	private        String  primaryUrl = null;
	/**
	 * URL of the cover now shown, so that a second load of the same image is not blurred again.
	 */
	private        String  currentUrl;

	public PlaceholderFragment() {
	}


	public static Fragment newInstance() {
		return new PlaceholderFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		background = (ImageView) rootView.findViewById(R.id.cover);
		// The two panels go to the child manager that the delegates below search.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction()
					.replace(R.id.fragment_top, new TopFragment())
					.replace(R.id.fragment_bottom, BottomFragment.newInstance())
					.commit();
		}
		return rootView;
	}

	/**
	 * Both panels get the state: the top one updates its play button and the bottom one its sign.
	 */
	public void updatePlayButton(final ListenerState listenerState) {
		TopFragment fragment = ((TopFragment) getChildFragmentManager()
				.findFragmentById(R.id.fragment_top));
		if (fragment != null) {
			fragment.updatePlayButton(listenerState);
		}
		BottomFragment fragmentB = ((BottomFragment) getChildFragmentManager()
				.findFragmentById(R.id.fragment_bottom));
		if (fragmentB != null) {
			fragmentB.updateHESign(listenerState);
		}
	}

	public void openMainMenu() {
		TopFragment fragment = ((TopFragment) getChildFragmentManager()
				.findFragmentById(R.id.fragment_top));
		if (fragment != null) {
			fragment.openMainMenu();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		TopFragment fragment = ((TopFragment) getChildFragmentManager()
				.findFragmentById(R.id.fragment_top));
		// False when there is no top panel, so the host can go on with its own handling.
		return fragment != null && fragment.onMenuItemClick(item);
	}

	public void closeOpenedFragment() {
		TopFragment fragment = ((TopFragment) getChildFragmentManager()
				.findFragmentById(R.id.fragment_top));
		if (fragment != null) {
			fragment.closeOpenedFragment();
		}
	}

	public boolean onBackPressed() {
		final TopFragment fragment = ((TopFragment) getChildFragmentManager()
				.findFragmentById(R.id.fragment_top));
		return fragment != null && fragment.onBackPressed();

	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		final TopFragment fragment = ((TopFragment) getChildFragmentManager()
				.findFragmentById(R.id.fragment_top));
		return fragment != null && fragment.dispatchTouchEvent(ev);
	}

	public void startYoutube(String youtubeId) {
		TopFragment fragment = ((TopFragment) getChildFragmentManager()
				.findFragmentById(R.id.fragment_top));
		if (fragment != null) {
			fragment.startYoutube(youtubeId);
		}
	}

	public void setLiked(int id, int liked) {
		TopFragment fragment = ((TopFragment) getChildFragmentManager()
				.findFragmentById(R.id.fragment_top));
		if (fragment != null) {
			fragment.setLiked(id, liked);
		}
	}


	public void updateInfo(xHEPlayer.Info info) {
		BottomFragment fragment = ((BottomFragment) getChildFragmentManager()
				.findFragmentById(R.id.fragment_bottom));
		if (fragment != null) {
			fragment.updateInfo(info);
		}

	}

	public void updateCover(final String loadedUrl, final Bitmap loadedImage) {
		if (background != null) {
			// URLs are compared ignoring case. For example, with primaryUrl "A.jpg" and currentUrl
			// null, loading "a.jpg" blurs it and stores it, and a later "a.jpg" is skipped;
			// "b.jpg" is never shown until it becomes the primary URL.
			if (primaryUrl != null && primaryUrl.equalsIgnoreCase(loadedUrl)) {
				if (currentUrl == null || (!currentUrl.equalsIgnoreCase(loadedUrl))) {
					blur(loadedImage, background);
					currentUrl = loadedUrl;
				}
			}
		}
	}

	public void setPrimaryUrl(String url) {
		primaryUrl = url;
	}


	private void blur(Bitmap bkg, ImageView view) {
		// Drawing through a canvas scaled by 1/20 shrinks a 1000x600 source to 50x30, so the
		// radius-2 blur spreads far wider once the view stretches it back. Sources under 20 px on
		// a side truncate to a size of 0.
		float scaleFactor = 20;

		int radius = 2;

		Bitmap overlay = Bitmap.createBitmap((int) (bkg.getWidth() / scaleFactor),
		                                     (int) (bkg.getHeight() / scaleFactor), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(overlay);
		canvas.scale(1 / scaleFactor, 1 / scaleFactor);
		Paint paint = new Paint();
		// Bitmap filtering smooths the downscale instead of picking single pixels.
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bkg, 0, 0, paint);

		Bitmap blured = Utils.fastblur(overlay, radius);

		Bitmap brighted = Utils.changeBrightness(blured, 65);
		// The blurred bitmap is recycled once the brightened one exists, and the overlay only
		// after the view has its result.
		blured.recycle();
		view.setImageBitmap(brighted);
		overlay.recycle();
	}
}
