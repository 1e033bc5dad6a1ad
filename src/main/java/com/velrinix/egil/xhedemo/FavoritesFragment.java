/*
 * Lists the songs a user has liked, fetched as JSON on a background task and shown in a ListView.
 * Each row has a cover, title, artist, a video button and a like toggle. onCreateView builds the
 * adapter and starts the download. On success the JSON is parsed and replaces the list. On failure
 * a handler posts another download after a delay, and onDestroyView cancels both. The attached
 * activity must implement this fragment's listener and WikiFragment's info listener. Row clicks go
 * through the info listener to play a video or change a like, and destroying the fragment calls
 * its onFragmentClose.
 */
package com.velrinix.egil.xhedemo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrinix.egil.xhedemo.json.JSONParser;
import com.velrinix.egil.xhedemo.model.LikesAnswer;
import com.velrinix.egil.xhedemo.model.Song;
import com.velrinix.egil.xhedemo.utils.ImageLoaderSettings;
import com.velrinix.egil.xhedemo.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONException;

public class FavoritesFragment extends Fragment {
    private final static String TAG = "FavrotitesFragment";

    private static final String ARG_FACEBOOK_ID = "facebook_id";

    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Starts empty from the constructor and is replaced whole by each parsed answer. The adapter
     * reads it directly, so it changes only in update, which runs from onPostExecute on the UI
     * thread.
     */
    private ArrayList<Song> items;
    private ListView favorites;
    private ProgressBar spinner;
    private FavoritesAdapter adapter;
    private String facebookId;
    private OnFavoritesFragmentInteractionListener mListener;
    private WikiFragment.OnInfoFragmentInteractionListener mIListener;
    /**
     * Holds the delayed retry posts so that onDestroyView can drop them all at once with
     * removeCallbacksAndMessages(null).
     */
    private final Handler retryHandler = new Handler();
    /**
     * Only the latest task is kept; each retry replaces it, so onDestroyView cancels the current
     * one.
     */
    private FavoritesDownloadTask downloadTask;

    public interface OnFavoritesFragmentInteractionListener {
    }

    public static FavoritesFragment newInstance(String facebookId) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FACEBOOK_ID, facebookId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Filling items here gives the adapter a list before any download ends. The public no-argument
     * constructor is also what the system uses to re-create the fragment.
     */
    public FavoritesFragment() {
        items = new ArrayList<Song>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            facebookId = getArguments().getString(ARG_FACEBOOK_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        spinner = (ProgressBar)rootView.findViewById(R.id.loading);
        favorites = (ListView)rootView.findViewById(R.id.list_favorites);

        adapter = new FavoritesAdapter(getActivity());
        favorites.setAdapter(adapter);

        // Runs every time the view is created, so a view rebuilt from the back stack downloads the
        // list again.
        downloadItems();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts must succeed; if either interface is missing, attach ends with a
        // ClassCastException.
        try {
            mIListener = (WikiFragment.OnInfoFragmentInteractionListener) activity;
            mListener = (OnFavoritesFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void downloadItems() {
        // The spinner shows for every attempt, including retries, and onPostExecute hides it
        // whatever the result.
        spinner.setVisibility(View.VISIBLE);
        downloadTask = new FavoritesDownloadTask();
        downloadTask.execute();
    }

    private class FavoritesAdapter extends BaseAdapter {
        Context context;


        public FavoritesAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end gives null instead of throwing; for example, position 5 of a
            // 5-item list returns null.
            return (items != null) && (position < items.size())
                    ? items.get(position)
                    : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (items == null) {
                row = null;
            } else {
                // Recycled rows keep their holder in the view tag, so the five child lookups
                // happen only when a row is first inflated.
                row = convertView;
                FavoritesHolder holder;
                if (row == null) {
                    row = ((Activity) context).getLayoutInflater().
                            inflate(R.layout.favorites_item, parent, false);
                    holder = new FavoritesHolder();
                    holder.cover = (ImageView) row.findViewById(R.id.cover);
                    holder.title = (TextView) row.findViewById(R.id.title);
                    holder.artist = (TextView) row.findViewById(R.id.artist);
                    holder.youtube = (ImageButton) row.findViewById(R.id.youtube);
                    holder.like = (ImageButton) row.findViewById(R.id.like);
                    row.setTag(holder);
                } else {
                    holder = (FavoritesHolder)row.getTag();
                }

                final Song item = items.get(position);
                Log.d(TAG, "Item: " + item.getArtistName() + ", " + item.getLikedByUser());

                ImageLoader imageLoader = ImageLoader.getInstance();
                // Setting the placeholder on start, failure and cancel keeps a recycled row from
                // showing the previous song's cover while the new one loads.
                imageLoader.displayImage(item.getCoverArtUrl(), holder.cover, ImageLoaderSettings.getOptions(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        ((ImageView) view).setImageResource(R.drawable.empty_cover);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ((ImageView) view).setImageResource(R.drawable.empty_cover);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        ((ImageView) view).setImageResource(R.drawable.empty_cover);
                    }
                });

                holder.artist.setText(item.getArtistName());
                holder.title.setText(item.getTitle());

                final String youtubeId = item.getYoutubeId();
                // The button shows only for a non-empty video id. Rows without one hide it,
                // because a recycled row still carries the visibility and listener of an earlier
                // song.
                if (youtubeId != null && youtubeId.length() != 0) {
                    holder.youtube.setVisibility(View.VISIBLE);
                    holder.youtube.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (youtubeId != null && youtubeId.length() != 0 && mListener != null) {
                                mIListener.startYoutube(youtubeId);
                            }
                        }
                    });
                } else {
                    holder.youtube.setVisibility(View.GONE);
                }

                // Only the value 1 counts as liked; any other value shows the button unselected.
                if (item.getLikedByUser() == 1) {
                    holder.like.setSelected(true);
                } else {
                    holder.like.setSelected(false);
                }

                holder.like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips between 0 and 1: 1 - 1 = 0 and 1 - 0 = 1. A stored 2 would become
                        // -1 and show as not liked.
                        item.setLikedByUser(1 - item.getLikedByUser());
                        v.setSelected(item.getLikedByUser() == 1);
                        if (mIListener != null) {
                            // The Song in items is changed in place, so the new state survives row
                            // recycling until the next download. The activity receives the song id
                            // and the new value.
                            mIListener.setLiked(item.getId(), item.getLikedByUser());
                        }
                    }
                });
            }
            return row;
        }

        private class FavoritesHolder {
            public ImageView cover;
            public TextView title;
            public TextView artist;
            public ImageButton youtube;
            public ImageButton like;
        }
    }

    private class FavoritesDownloadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Any exception during the download leaves json null, which onPostExecute treats as a
            // failure and retries.
            String json = null;
            try {
                String urlReady = "https://api.theradiohub.com/1/GET/userlikes.json?api_key=" +
                        API_KEY +
                        "&station_id=53&user_id=" + facebookId;
                // the API key is masked in the log output
                Log.d(TAG, "URL: " + urlReady.replace(API_KEY, "***"));
                // Runs inside doInBackground, off the main thread, so the blocking download does
                // not freeze the UI.
                json = Utils.downloadUrl(getActivity(), urlReady, 7000);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPostExecute(String json) {
            // A failed download is retried after 3 seconds, with no limit on the number of
            // attempts while the view lives.
            if (json != null) {
                update(json);
            } else {
                retryHandler.postDelayed(new Runnable(){
                    public void run(){
                        downloadItems();
                    }
                }, 3000);
            }

            // Hidden even when a retry is queued; downloadItems shows it again when the retry
            // starts.
            spinner.setVisibility(View.GONE);
        }
    }

    private void update(String json) {
        // A parse error is logged and leaves the current list unchanged, and no retry follows.
        LikesAnswer answer = null;
        try {
            answer = JSONParser.parseLikes(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The list is swapped rather than merged, and the adapter is told to redraw every row.
        items = answer.getTracks();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The download and its retries end with the view they fill; onCreateView starts them again.
     */
    @Override
    public void onDestroyView() {
        retryHandler.removeCallbacksAndMessages(null);
        // A cancelled AsyncTask skips onPostExecute, so no new retry is queued after the handler
        // was cleared. Cancelling a task that has already finished has no effect.
        downloadTask.cancel(true);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mIListener != null) {
            // MainActivity passes this call on to its placeholder fragment's closeOpenedFragment.
            mIListener.onFragmentClose();
        }
        super.onDestroy();
    }
}
