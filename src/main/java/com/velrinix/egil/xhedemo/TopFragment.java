/*
 * Runs the top panel: the play button mirrors the listener state, the current song is fetched by
 * polling, and favourites open in a child panel. onResume starts a Timer whose ticks hop to the
 * main thread through a Handler and launch one AirDownloadTask at a time. The task's result fills
 * the title, the artist and the cover, and onPause stops the polling. Opening favourites needs a
 * Facebook session and the user's id, which setLiked later sends with each like. Only one child
 * panel is open at a time, and a back press or a touch outside it closes it.
 */
package com.velrinix.egil.xhedemo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.velrinix.egil.xhedemo.RadioListenerService.ListenerState;
import com.velrinix.egil.xhedemo.json.JSONParser;
import com.velrinix.egil.xhedemo.model.RadioAnswer;
import com.velrinix.egil.xhedemo.model.Song;
import com.velrinix.egil.xhedemo.utils.Utils;
import com.velrinix.egil.xhelib.xHEPlayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Top panel: the play button, the song now playing with its cover, and the menu, which opens the
 * favourites list as the panel's open fragment.
 */
public class TopFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
    private static final String TAG = TopFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach, so each use checks it for null.
     */
    private OnTopFragmentInteractionListener mListener;
    private ImageButton buttonPlay;
    private ImageButton buttonMenu;
    private ProgressBar progressPlay;
    private TextView textTitle;
    private TextView textArtist;
    /**
     * Remembers the last state even while there are no views, so onCreateView can apply it.
     */
    private ListenerState listenerState = ListenerState.IDLE;
    /**
     * The Handler and the Timer are created and cleared together. startAirTask treats either one
     * being null as "not polling".
     */
    private Handler mDownloadHandler = null;
    private Timer mDownloadTimer = null;
    /**
     * Non-null while a fetch runs. A timer tick that finds it set skips that tick, so fetches
     * never overlap.
     */
    private AirDownloadTask downloadTask = null;
    /**
     * The child shown in R.id.fragment_opened. While it is non-null, back presses and outside
     * touches close it.
     */
    private Fragment openedFragment = null;
    /**
     * Filled only after the Graph "me" request succeeds. setLiked reads it.
     */
    private String facebookId = null;

    public interface OnTopFragmentInteractionListener {
        public void onButtonPlayClick();
        public void setPrimaryUrl(String url);
        public xHEPlayer.Info getInfo();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnTopFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the activity, so a host that lacks the interface
            // fails at attach time with a clear cause.
            throw new ClassCastException(activity.toString()
                    + " must implement OnTopFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_top, container, false);
        buttonPlay = (ImageButton) v.findViewById(R.id.button_play);
        progressPlay = (ProgressBar) v.findViewById(R.id.progress_play);
        buttonMenu = (ImageButton) v.findViewById(R.id.button_menu);
        textTitle = (TextView) v.findViewById(R.id.text_song_title);
        textArtist = (TextView) v.findViewById(R.id.text_song_artist);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onButtonPlayClick();
                }
            }
        });
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMainMenu();
            }
        });
        // Applies any state that arrived before the views existed.
        updatePlayButton(listenerState);
        return v;
    }

    /**
     * IDLE shows play, PREPEARING a spinner, LISTENING pause.
     */
    public void updatePlayButton(ListenerState state) {
        // Stored before the view check, so a call made before onCreateView still takes effect once
        // the view is built.
        listenerState = state;
        if (buttonPlay == null) {
            return;
        }
        // The spinner replaces the button without freeing its space (INVISIBLE). In the other
        // states the spinner is GONE.
        if (state == ListenerState.PREPEARING) {
            buttonPlay.setVisibility(View.INVISIBLE);
            progressPlay.setVisibility(View.VISIBLE);
        } else {
            buttonPlay.setImageResource(state == ListenerState.LISTENING
                    ? R.drawable.button_pause : R.drawable.button_play);
            buttonPlay.setVisibility(View.VISIBLE);
            progressPlay.setVisibility(View.GONE);
        }
    }

    public void openMainMenu() {
        PopupMenu popup = new PopupMenu(getActivity(), buttonMenu);
        popup.getMenuInflater().inflate(R.menu.old_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_favorites) {
            openFavorites();
            return true;
        }
        return false;
    }

    /**
     * Signs in first when no session is open; the list is the signed-in user's.
     */
    private void openFavorites() {
        Session session = Session.getActiveSession();
        // An open session goes straight to the user request. Otherwise openActiveSession may show
        // the login UI, and only a callback that reports an opened session continues.
        if (session != null && session.isOpened()) {
            requestUser(session);
        } else {
            Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (session.isOpened()) {
                        requestUser(session);
                    }
                }
            });
        }
    }

    private void requestUser(Session session) {
        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                // The answer comes back asynchronously. The isAdded check keeps a fragment that
                // was detached in the meantime from using its child fragment manager.
                if (user != null && isAdded()) {
                    facebookId = user.getId();
                    openFragment(FavoritesFragment.newInstance(facebookId));
                }
            }
        }).executeAsync();
    }

    private void openFragment(Fragment f) {
        // Closes the previous panel first, so at most one panel is open.
        closeOpenedFragment();
        openedFragment = f;
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_opened, f).commit();
    }

    /**
     * Removes the open panel. A panel whose view is already gone is being destroyed, and is only
     * forgotten.
     */
    public void closeOpenedFragment() {
        // The field is cleared before the removal, so a call made during the removal sees no open
        // panel.
        Fragment f = openedFragment;
        openedFragment = null;
        // The transaction runs only if the panel still has a view and this fragment is still
        // added. Otherwise the panel is just forgotten.
        if (f != null && f.getView() != null && isAdded()) {
            getChildFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    /**
     * Returns true when a panel was open and is now closed, which means the back press was handled
     * here.
     */
    public boolean onBackPressed() {
        if (openedFragment != null) {
            closeOpenedFragment();
            return true;
        }
        return false;
    }

    /**
     * While a panel is open, a touch that goes down outside it closes it and is consumed.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a press (ACTION_DOWN) counts. Moves and releases, and every touch while no panel is
        // open, return false.
        if (openedFragment == null || ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        View v = openedFragment.getView();
        if (v == null) {
            return false;
        }
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        // Compares raw screen coordinates with the panel's on-screen rectangle, right and bottom
        // edges excluded. For example, a panel at (0, 100) that is 300 by 200 pixels spans y 100
        // to 299, so a press at y = 300 closes it.
        if (x < location[0] || x >= location[0] + v.getWidth()
                || y < location[1] || y >= location[1] + v.getHeight()) {
            closeOpenedFragment();
            return true;
        }
        return false;
    }

    public void startYoutube(String youtubeId) {
        Intent intent;
        // When the app is installed, a vnd.youtube URI pinned to its package opens the video
        // there. Otherwise the id is added to the web URL and any browser can open it.
        if (isInstalled(AppConstants.YOUTUBE_PACKAGE_NAME)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeId));
            intent.setPackage(AppConstants.YOUTUBE_PACKAGE_NAME);
        } else {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(AppConstants.YOUTUBE_OPEN_URL + youtubeId));
        }
        startActivity(intent);
    }

    private boolean isInstalled(String packageName) {
        try {
            // getPackageInfo throws when the package is absent, and the catch turns that into
            // false.
            getActivity().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sends the signed-in user's like of the track to the station in the background.
     */
    public void setLiked(final int id, final int liked) {
        // Read on the caller's thread when the call is made, so a later change to facebookId does
        // not affect this request.
        final String userId = facebookId;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection cn = null;
                try {
                    // Form-encoded body. Only the user id needs escaping, because the two ints are
                    // plain digits. For example, id 17 and liked 1 give
                    // "user_id=…&track_id=17&liked=1".
                    byte[] body = ("user_id=" + URLEncoder.encode(String.valueOf(userId), "UTF-8")
                            + "&track_id=" + id + "&liked=" + liked).getBytes("UTF-8");
                    cn = (HttpURLConnection) new URL(AppConstants.FAVORITE_LINK).openConnection();
                    cn.setDoOutput(true);
                    cn.setRequestMethod("POST");
                    cn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = cn.getOutputStream();
                    out.write(body);
                    out.close();
                    int code = cn.getResponseCode();
                    // A status outside 200 to 299 is only logged. The caller gets no result, and
                    // nothing retries.
                    if (code < 200 || code > 299) {
                        Log.w(TAG, "Like not sent: " + code);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Like not sent", e);
                } finally {
                    if (cn != null) {
                        cn.disconnect();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * The newest track shows; its cover goes to the listener first, then to the cover panel.
     */
    private void showSong(RadioAnswer answer) {
        // Returns early on a failed fetch (null), on an empty track list, and when the views don't
        // exist yet.
        if (answer == null || answer.getTracks().isEmpty() || textTitle == null) {
            return;
        }
        // Takes the greatest track by Song's own ordering, not the first track in the list.
        Song song = Collections.max(answer.getTracks());
        textTitle.setText(song.getTitle());
        textArtist.setText(song.getArtistName());
        String url = song.getCoverArtUrl();
        if (mListener != null) {
            // The cover URL goes to the host before the cover panel, as the method comment says.
            mListener.setPrimaryUrl(url);
        }
        CoverArtFragment cover = (CoverArtFragment) getChildFragmentManager()
                .findFragmentById(R.id.fragment_cover);
        // The first song adds a CoverArtFragment. Later polls update that same fragment, so it
        // isn't recreated on every fetch.
        if (cover == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_cover,
                            CoverArtFragment.newInstance(url, song.getPlayedTime()))
                    .commit();
        } else {
            cover.update(url);
        }
    }

    private void startAirTask(long pause) {
        // Does nothing while polling is already set up, so a second onResume can't start a second
        // timer.
        if ((mDownloadHandler == null) || (mDownloadTimer == null)) {
            // Created on the calling thread (onResume, the main thread). Timer ticks run on the
            // Timer's own thread and post here, so the AsyncTask is created and executed on the
            // main thread.
            mDownloadHandler = new Handler();
            mDownloadTimer = new Timer();
            mDownloadTimer.schedule(new TimerTask() {
                public void run() {
                    // stopAirTask may clear the field on the main thread meanwhile
                    Handler handler = mDownloadHandler;
                    if (handler == null) {
                        return;
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            if (downloadTask == null) {
                                downloadTask = new AirDownloadTask();
                                downloadTask.execute();
                            }
                        }
                    });
                }
            }, pause, AppConstants.DOWNLOAD_DATA_PERIOD_MS);
        }
    }

    private void stopAirTask() {
        if (mDownloadTimer != null) {
            // cancel stops future ticks, and purge drops the cancelled task from the Timer's
            // queue.
            mDownloadTimer.cancel();
            mDownloadTimer.purge();
        }
        // Both fields are nulled, so the next startAirTask builds a new Timer and Handler. A
        // cancelled Timer can't be scheduled again.
        mDownloadTimer = null;
        mDownloadHandler = null;
    }

    private class AirDownloadTask extends AsyncTask<Void, Void, RadioAnswer> {
        @Override
        protected RadioAnswer doInBackground(Void... params) {
            // getActivity() may be null once the fragment is detached. downloadUrl returns null
            // then, just as it does without a network.
            String json = Utils.downloadUrl(getActivity(), AppConstants.URL_GET_AIR);
            if (json != null) {
                try {
                    // A body that isn't valid JSON is logged and gives null, which showSong
                    // ignores.
                    return JSONParser.parseRadio(json);
                } catch (Exception e) {
                    Log.w(TAG, "Now playing not parsed", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(RadioAnswer answer) {
            // Cleared before the isAdded check, so the next tick can start a fetch even when this
            // result is thrown away.
            downloadTask = null;
            if (isAdded()) {
                showSong(answer);
            }
        }
    }

    @Override
    public void onResume() {
        // A delay of 0 fetches the current song as soon as the panel is visible.
        startAirTask(0);
        super.onResume();
    }

    @Override
    public void onPause() {
        stopAirTask();
        super.onPause();
    }
}
