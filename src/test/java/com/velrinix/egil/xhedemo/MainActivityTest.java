/*
 * Drives MainActivity end to end under Robolectric. Each test builds the activity through a
 * controller and lets time pass with a Device, which hands started-service intents to
 * RadioListenerService. The tests then check the views that follow the service's state: the stream
 * label, the play button, the news pager fed by merged feeds, the now-playing song and cover, and
 * the favorites panel. Other tests cover a configuration change, recreation from saved state, and
 * activity results sent on to the active com.facebook.Session. The Device field comes first so its
 * reset of static state runs before setup. tearDown stops streaming and waits for player threads
 * to end.
 */
package com.velrinix.egil.xhedemo;

import static com.velrinix.egil.xhedemo.RadioListenerService.ListenerState.IDLE;
import static com.velrinix.egil.xhedemo.RadioListenerService.ListenerState.LISTENING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.Session;
import com.velrinix.egil.xhedemo.json.JSONParser;
import com.velrinix.egil.xhedemo.model.RssNews;
import com.velrinix.egil.xhedemo.model.Song;
import com.velrinix.egil.xhedemo.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Device device = new Device();
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * The lookup happens at call time, so after a configuration change it finds the rebuilt view.
     * It can return null before that view exists, which the configuration test guards against.
     */
    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void startShowsBothPanelsAndStreamsASecondLater() {
        // One short step is enough for the service to be created from the activity's start intent.
        // The service is still IDLE at that point, and listening follows later.
        device.step(100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertNotNull(Device.top(activity));
        assertNotNull(Device.bottom(activity));
        assertNotNull(activity.findViewById(R.id.cover));
        assertNotNull(device.service());
        assertEquals(IDLE, Device.state());
        assertTrue(device.waitFor(() -> Device.state() == LISTENING, 20));
        // The stream label appears only after the service reports stream info, so it is awaited
        // separately from the state.
        assertTrue(device.waitFor(() -> text(R.id.text_stream).getVisibility() == View.VISIBLE, 10));
        assertEquals("AAC-LC", text(R.id.text_stream).getText().toString());
    }

    @Test
    public void playButtonTogglesStreamingAndFollowsTheState() {
        ImageButton play = (ImageButton) activity.findViewById(R.id.button_play);
        View progress = activity.findViewById(R.id.progress_play);
        // Waits until streaming has begun, so the first tap stops playback rather than starting
        // it.
        assertTrue(device.waitFor(() -> Device.imageOf(play) == R.drawable.button_pause, 20));
        play.performClick();
        // deliverStarted hands the stop intent to the service without moving the clock, so the
        // state and the button are already IDLE and play when they are read.
        device.deliverStarted();
        assertEquals(IDLE, Device.state());
        assertEquals(R.drawable.button_play, Device.imageOf(play));
        // tapped again at once, while the stopped player's thread still runs
        play.performClick();
        // The start intent is delivered at once, while preparing: the progress view shows and the
        // play button hides until the player reports listening.
        device.deliverStarted();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, play.getVisibility());
        assertTrue(device.waitFor(() -> Device.imageOf(play) == R.drawable.button_pause
                && play.getVisibility() == View.VISIBLE, 20));
        assertEquals(View.GONE, progress.getVisibility());
        // the stopped player's late end leaves the new one playing
        device.step(3000);
        assertEquals(LISTENING, Device.state());
        assertEquals(R.drawable.button_pause, Device.imageOf(play));
    }

    @Test
    public void newsPagerShowsTheMergedFeedsPagesAndOpensLinks() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.facebook_pager);
        // The pager fills only after the feeds are downloaded and merged.
        assertTrue(device.waitFor(() -> pager.getAdapter().getCount() > 0, 20));
        // 16 + 16 + 3 items, taken newest first a round at a time: the cap stops after the round
        // that reaches it
        assertEquals(31, pager.getAdapter().getCount());
        // The pager opens on the last index, 30 of 31, so prev is enabled and next is disabled.
        assertEquals(30, pager.getCurrentItem());
        View prev = activity.findViewById(R.id.button_bottom_prev);
        View next = activity.findViewById(R.id.button_bottom_next);
        assertTrue(prev.isEnabled());
        assertFalse(next.isEnabled());
        assertFalse(text(R.id.text_rss_time).getText().toString().isEmpty());
        // The page is built through the adapter's instantiateItem, which returns the fragment for
        // index 30, so its view can be read without swiping.
        View page = ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter())
                .instantiateItem(pager, 30)).getView();
        assertEquals("Concert & festival guide",
                ((TextView) page.findViewById(R.id.rss_title)).getText().toString());
        page.findViewById(R.id.rss_page).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://station-one.example/news/festival-guide", link.getDataString());
        // One step back to index 29 enables next, and next returns the pager to 30.
        prev.performClick();
        assertEquals(29, pager.getCurrentItem());
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(30, pager.getCurrentItem());

        // a link without a scheme opens as http
        new RssNews("t", "d", new Date(), "station-one.example/news/x", false).openLink(activity);
        // Only the scheme and the end of the string are checked, so any form the http prefix takes
        // passes.
        Uri opened = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("http", opened.getScheme());
        assertTrue(opened.toString(), opened.toString().endsWith("station-one.example/news/x"));
    }

    /**
     * Downloads the on-air list, takes the greatest Song by its natural ordering, and joins title,
     * artist and cover URL with "|" in the same form as the shown values.
     */
    private String newestTitle() throws Exception {
        String json = Utils.downloadUrl(activity, AppConstants.URL_GET_AIR);
        Song newest = Collections.max(JSONParser.parseRadio(json).getTracks());
        return newest.getTitle() + "|" + newest.getArtistName() + "|" + newest.getCoverArtUrl();
    }

    @Test
    public void nowPlayingShowsTheNewestSongItsCoverAndTheBlurredBackground() throws Exception {
        // The newest song is read both before and after the wait, because it may change while the
        // view loads. The shown song must equal one of the two.
        String before = newestTitle();
        assertTrue(device.waitFor(() -> text(R.id.text_song_title).length() > 0, 20));
        String after = newestTitle();
        CoverArtFragment cover = (CoverArtFragment) Device.top(activity).getChildFragmentManager()
                .findFragmentById(R.id.fragment_cover);
        String shown = text(R.id.text_song_title).getText() + "|" + text(R.id.text_song_artist).getText()
                + "|" + cover.getUrl();
        assertTrue(shown, shown.equals(before) || shown.equals(after));
        ImageView background = (ImageView) activity.findViewById(R.id.cover);
        // The blurred background is awaited on its own, since it gets a drawable only after the
        // cover image loads.
        assertTrue(device.waitFor(() -> background.getDrawable() != null, 20));

        // played times 30 days apart in milliseconds still order the newest last
        Song older = new Song();
        Song newer = new Song();
        // 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, which is above Integer.MAX_VALUE
        // (2,147,483,647). The long literal keeps the product from overflowing, so the ordering is
        // tested beyond the int range.
        newer.setPlayedTime(30L * 24 * 3600 * 1000);
        assertSame(newer, Collections.max(Arrays.asList(older, newer)));
    }

    /**
     * Returns the fragment in the opened-panel container of the top fragment, or null while no
     * panel is open.
     */
    private Fragment openPanel() {
        return Device.top(activity).getChildFragmentManager().findFragmentById(R.id.fragment_opened);
    }

    /**
     * Sends a single ACTION_DOWN with no matching UP through the activity, and returns whether it
     * was consumed.
     */
    private boolean touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        return activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void favoritesOpenFromBothMenusAndCloseByBackOrAnOutsideTouch() {
        device.step(100);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_favorites));
        device.step(100);
        assertTrue(openPanel() instanceof FavoritesFragment);
        // With a panel open, back only closes the panel and the activity keeps running.
        activity.onBackPressed();
        device.step(100);
        assertNull(openPanel());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.button_menu).performClick();
        // The popup's item listener is called directly with the favorites item, the same route a
        // tap in the popup would take.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.action_favorites)));
        device.step(100);
        View panel = openPanel().getView();
        int[] at = new int[2];
        panel.getLocationOnScreen(at);
        // A touch in the middle of the panel lands inside it and leaves it open.
        touch(at[0] + panel.getWidth() / 2f, at[1] + panel.getHeight() / 2f);
        device.step(100);
        assertNotNull(openPanel());
        // A touch 20 pixels below the panel's bottom edge is outside it, so it is consumed and the
        // panel closes.
        assertTrue(touch(at[0] + 1, at[1] + panel.getHeight() + 20));
        device.step(100);
        assertNull(openPanel());
        // With no panel open, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configurationChangeRebuildsTheViewAndAsksTheServiceAgain() {
        // The stream label must be showing before the change, so the test can see that the rebuilt
        // view gets it again.
        assertTrue(device.waitFor(() -> Device.state() == LISTENING
                && text(R.id.text_stream).getVisibility() == View.VISIBLE, 20));
        PlaceholderFragment before = activity.fragment;
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // onConfigurationChanged is called directly, and it replaces activity.fragment with a new
        // PlaceholderFragment instead of recreating the activity.
        activity.onConfigurationChanged(landscape);
        assertNotSame(before, activity.fragment);
        // The label must first exist and then turn visible again, which happens only once the
        // rebuilt view has asked the running service for its state.
        assertTrue(device.waitFor(() -> text(R.id.text_stream) != null
                && text(R.id.text_stream).getVisibility() == View.VISIBLE, 10));
        assertEquals("AAC-LC", text(R.id.text_stream).getText().toString());
        assertEquals(R.drawable.button_pause, Device.imageOf((ImageView) activity.findViewById(R.id.button_play)));

        // recreated from saved state, as after the process was killed in the background
        MainActivity restored = controller.recreate().get();
        // The recreated activity is a new object, so its button is looked up on it and must reach
        // the pause image from the service that is still streaming.
        assertTrue(device.waitFor(() -> Device.imageOf((ImageView) restored.findViewById(R.id.button_play))
                == R.drawable.button_pause, 10));
    }

    @Test
    public void activityResultsGoToTheActiveSession() {
        // An array holds the codes so the anonymous Session can write them from inside its method.
        final int[] received = new int[2];
        Session.setActiveSession(new Session(activity) {
            @Override
            public boolean onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
                received[0] = requestCode;
                received[1] = resultCode;
                return true;
            }
        });
        // The request and result codes must arrive at the active session unchanged.
        activity.onActivityResult(64206, Activity.RESULT_OK, new Intent());
        assertEquals(64206, received[0]);
        assertEquals(Activity.RESULT_OK, received[1]);
    }
}
