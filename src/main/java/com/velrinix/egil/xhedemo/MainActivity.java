/*
 * Hosts the app's screens in one placeholder fragment and controls streaming by sending intents to
 * a radio listener service. On create it registers a ResultReceiver with the service, sets up the
 * image loader, and adds or recovers the placeholder fragment. It then posts a start-streaming
 * request a second later. The receiver takes state and player info from the service and hands them
 * to the fragment on the UI thread. The activity implements the child fragments' listener
 * interfaces and forwards each call to the placeholder fragment when one exists.
 */
package com.velrinix.egil.xhedemo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.facebook.Session;
import com.google.gson.Gson;
import com.velrinix.egil.xhedemo.utils.ImageLoaderSettings;
import com.velrinix.egil.xhedemo.utils.Utils;
import com.velrinix.egil.xhelib.xHEPlayer;

public class MainActivity extends FragmentActivity
    implements TopFragment.OnTopFragmentInteractionListener,
        WikiFragment.OnInfoFragmentInteractionListener,
        FavoritesFragment.OnFavoritesFragmentInteractionListener,
        CoverArtFragment.OnCoverArtFragmentInteractionListener  {

    private static final String CLASSPATH = MainActivity.class.getName();

    private static final String TAG = CLASSPATH;
    /**
     * The counter is static, so each receiver created in this process gets a new number, even
     * across recreated activities. getServiceStateListenerUid returns the current value and then
     * increments it, giving 0, 1, 2 in turn.
     */
    private static int mServiceStateListenerUid = 0;
    private static int getServiceStateListenerUid() {
        return mServiceStateListenerUid++;
    }


    /**
     * The last state the service reported. It starts as IDLE, so a play click before any report
     * sends a start request.
     */
    private RadioListenerService.ListenerState listenerState =
            RadioListenerService.ListenerState.IDLE;
    /**
     * The last info received from the service; it stays null until the first info result. getInfo
     * returns it.
     */
    private xHEPlayer.Info info;

    /**
     * Set by createMainView: a new fragment, or with saved state the one the fragment manager
     * restored. Every use checks it for null.
     */
    PlaceholderFragment fragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!Utils.isTablet(this)) {
            // phones are kept in portrait, following the sensor where supported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {    // fallback to portrait orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        registerListener();
        // Set up before the fragments are added, because they display images through the shared
        // ImageLoader.
        ImageLoaderSettings.init(this);
        createMainView(savedInstanceState);

        // start streaming after 1 sec delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startStreaming();
            }
        }, 1000);
    }

    private void createMainView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);

        // With no saved state a new fragment is added. After recreation the fragment manager has
        // already restored one into R.id.container, so adding another would stack two copies.
        if (savedInstanceState == null) {
            fragment = (PlaceholderFragment)PlaceholderFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        } else {
            fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void onDestroy() {
        // Sends the same receiver and id that registerListener sent, so the destroyed activity
        // stops getting results.
        unregisterListener();
        super.onDestroy();
    }

    private void toggleStreaming() {
        // Any state other than IDLE counts as active, so a click then stops streaming.
        if (listenerState == RadioListenerService.ListenerState.IDLE) {
            startStreaming();
        } else {
            stopStreaming();
        }
    }

    private void startStreaming() {
        // Each command reaches the service as a startService intent carrying an action string.
        // startService delivers it to the running service, or starts the service first.
        Intent intent = new Intent(
                RadioListenerService.ACTION_START_STREAMING,
                null,
                this,
                RadioListenerService.class); // Build the intent for the service
        startService(intent);
    }

    private void stopStreaming() {
        Intent intent = new Intent(
                RadioListenerService.ACTION_STOP_STREAMING,
                null,
                this,
                RadioListenerService.class); // Build the intent for the service
        startService(intent);
    }

    private void registerListener() {
        Intent intent = new Intent(
                RadioListenerService.ACTION_REGISTER_SERVICE_LISTENER,
                null,
                this,
                RadioListenerService.class);
        // The receiver is parcelled into the intent so that the service can send results back
        // through it.
        intent.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER,
                mServiceStateListener);
        // The id is the receiver's describeContents value, its per-instance uid, and
        // unregisterListener sends the same pair.
        intent.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER_ID,
                mServiceStateListener.describeContents());

        startService(intent);
    }

    private void unregisterListener() {
            Intent intent = new Intent(
                    RadioListenerService.ACTION_UNREGISTER_SERVICE_LISTENER,
                    null,
                    this,
                    RadioListenerService.class);
            intent.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER, mServiceStateListener);
            intent.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER_ID,
                    mServiceStateListener.describeContents());

            startService(intent);
    }

    private final ResultReceiver mServiceStateListener
            = new ResultReceiver(null) {
        // describeContents normally returns Parcelable flags; here it returns this receiver's uid,
        // which the register and unregister intents carry as the listener id.
        final int uid = getServiceStateListenerUid();

        @Override
        public int describeContents() {
            return uid;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case RadioListenerService.RESULT_SERVICE_STATE:
                    if (resultData != null) {
                        // A missing state extra falls back to IDLE's int value, so it decodes as
                        // IDLE.
                        listenerState = RadioListenerService.ListenerState.fromInt(
                                resultData.getInt(RadioListenerService.EXTRA_SERVICE_STATE,
                                        RadioListenerService.ListenerState.IDLE.getValue()));
                        // The Runnable reads listenerState when it runs, so if a newer state has
                        // arrived by then, the newer one is shown.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (fragment != null) {
                                    fragment.updatePlayButton(listenerState);
                                }
                            }
                        });
                    }
                    break;

                case RadioListenerService.RESULT_INFO:
                    if (resultData != null) {
                        String data = resultData.getString(RadioListenerService.EXTRA_INFO);
                        if (data != null) {
                            Gson gson = new Gson();
                            // Each info message replaces the whole Info object, which Gson builds
                            // from the JSON string.
                            info = gson.fromJson(data, xHEPlayer.Info.class);
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (fragment != null) {
                                        fragment.updateInfo(info);
                                    }
                                }
                            });
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onButtonPlayClick() {
        toggleStreaming();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the active Facebook SDK session so that it can complete an
        // authorization it started. Without a session the result is only handled by the
        // superclass.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.old_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Menu items go only to the placeholder fragment; with no fragment, the selection is
       // reported as unhandled.
       return fragment != null && fragment.onOptionsItemSelected(item);
   }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The fragment sees each touch first. If it returns true, the activity's own dispatch is
        // skipped by the short-circuit; otherwise normal dispatch runs.
        boolean ret = false;
        if (fragment != null) {
            ret = fragment.dispatchTouchEvent(ev);
        }
        return ret || super.dispatchTouchEvent(ev);
    }

    @Override
    public void onFragmentClose() {
        if (fragment != null) {
            fragment.closeOpenedFragment();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first, and the activity's default back action runs only
        // when the fragment returns false or is absent.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void startYoutube(String youtubeId) {
        if (fragment != null) {
            fragment.startYoutube(youtubeId);
        }
    }

    @Override
    public void setLiked(int id, int liked) {
        if (fragment != null) {
            fragment.setLiked(id, liked);
        }
    }

    @Override
    public void onImageSet(String loadedUrl, Bitmap loadedImage) {
        if (fragment != null) {
            fragment.updateCover(loadedUrl, loadedImage);
        }
    }

    @Override
    public void setPrimaryUrl(String url) {
        if (fragment != null) {
            fragment.setPrimaryUrl(url);
        }
    }

    /**
     * Runs when the activity handles a configuration change itself instead of being recreated. It
     * removes the bottom, top and placeholder fragments and builds a fresh layout with a new
     * placeholder. It then asks the service for its state and info again, so the receiver fills in
     * the new fragment.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FragmentManager fm = getSupportFragmentManager();

        Fragment f = fm.findFragmentById(R.id.fragment_bottom);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }
        f = fm.findFragmentById(R.id.fragment_top);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
        fragment = null;
        System.gc();

        // Passing null forces the new-fragment branch, since the old placeholder was just removed.
        createMainView(null);

        requestServiceState();
        requestPlayerInfo();
    }

    private void requestServiceState() {
        Intent intent = new Intent(
                RadioListenerService.ACTION_GET_STATUS,
                null,
                this,
                RadioListenerService.class);
        intent.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER,
                mServiceStateListener);
        startService(intent);
    }

    private void requestPlayerInfo() {
        Intent intent = new Intent(
                RadioListenerService.ACTION_GET_INFO,
                null,
                this,
                RadioListenerService.class);
        intent.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER,
                mServiceStateListener);
        startService(intent);
    }

    @Override
    public xHEPlayer.Info getInfo() {
        return info;
    }
}
