/*
 * Shows one cover image, loaded from a URL through the shared Universal Image Loader instance,
 * with a spinner and a placeholder drawable while it loads. The URL and a play time come in
 * through the arguments bundle that newInstance writes and onCreate reads back. The view is built
 * first, and the load starts once the activity is created. A finished load keeps the bitmap and
 * passes it, with the URL, to the attached activity, which onAttach requires to implement the
 * nested listener. setToTop and update later resend or replace that image.
 */
package com.velrinix.egil.xhedemo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velrinix.egil.xhedemo.utils.ImageLoaderSettings;
import com.velrinix.egil.xhedemo.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class CoverArtFragment extends Fragment {
    private final static String TAG = CoverArtFragment.class.getSimpleName();

    private static final String ARG_COVER_ART = "cover_art";
    private static final String ARG_COVER_TIME = "time_played";

    private String urlCoverArt;
    private long timePlayed;

    private ImageView image;
    private Bitmap loadedBitmap;
    private ProgressBar spinner;
    private DisplayImageOptions mOptions;
    private OnCoverArtFragmentInteractionListener mListener;

    public interface OnCoverArtFragmentInteractionListener {
        public void onImageSet(String loadedUrl, Bitmap loadedImage);
    }

    /**
     * The values go into the arguments bundle because a fragment the system re-creates keeps its
     * arguments but not its fields.
     */
    static CoverArtFragment newInstance(String urlCoverArt, long timePlayed) {
        CoverArtFragment f = new CoverArtFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COVER_ART, urlCoverArt);
        args.putLong(ARG_COVER_TIME, timePlayed);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the URL stays null and the play time is zero.
        if (args != null) {
            urlCoverArt = args.getString(ARG_COVER_ART);
            timePlayed = args.getLong(ARG_COVER_TIME);
        } else {
            urlCoverArt = null;
            timePlayed = 0L;
        }

        // Tablets get 32-bit ARGB_8888 bitmaps and phones 16-bit RGB_565, which takes half the
        // memory per pixel. Both downsample by powers of two and cache on disk only.
        if(Utils.isTablet(getActivity())) {
            mOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .cacheInMemory(false)
                    .cacheOnDisc(true)
                    .build();
        } else {
            mOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheInMemory(false)
                    .cacheOnDisc(true)
                    .build();
        }
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_fragment, container, false);
        image = (ImageView)v.findViewById(R.id.image);
        spinner = (ProgressBar)v.findViewById(R.id.loading);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The load starts here, not in onCreate, because its callbacks write to the image and
        // spinner fields that onCreateView sets.
        setBitmap();
    }

    public String getCoverArtUrl() {
        return urlCoverArt;
    }

    public long getTimePlayed() {
        return timePlayed;
    }

    /**
     * Each call starts a load into the same ImageView. The listener resets the view to the
     * placeholder on start, failure and cancellation, and hides the spinner whenever loading ends.
     */
    private void setBitmap() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(urlCoverArt, image, ImageLoaderSettings.getOptions(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ((ImageView) view).setImageResource(R.drawable.empty_cover);
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ((ImageView) view).setImageResource(R.drawable.empty_cover);
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);
                // Kept so that setToTop can resend the image without loading it again.
                loadedBitmap = loadedImage;
                if (mListener != null) {
                    // Sends the fragment's current URL field, not the imageUri the loader reports.
                    mListener.onImageSet(urlCoverArt, loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ((ImageView) view).setImageResource(R.drawable.empty_cover);
                spinner.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reloads only when the URL differs. A null current URL always reloads, and update("a") while
     * the URL is already "a" does nothing. The old image is dropped, as it is not the new URL's.
     */
    public void update(String urlCoverArt) {
        if (this.urlCoverArt == null || !this.urlCoverArt.equals(urlCoverArt)) {
            this.urlCoverArt = urlCoverArt;
            loadedBitmap = null;
            setBitmap();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity without the listener interface fails here, at attach time, instead of at the
        // first callback.
        try {
            mListener = (OnCoverArtFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTopFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that loads finishing after detach do not call into the old activity.
        mListener = null;
    }

    /**
     * Resends the last loaded image. Does nothing until the current URL's load has completed, or
     * while the fragment is detached.
     */
    public void setToTop() {
        if (loadedBitmap != null && mListener != null) {
            mListener.onImageSet(urlCoverArt, loadedBitmap);
        }
    }

    public String getUrl() {
        return urlCoverArt;
    }
}
