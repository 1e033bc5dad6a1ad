/*
 * Tests the favorites panel of MainActivity under Robolectric. Each test opens the panel through
 * the options menu, finds its list in the fragment opened inside the top fragment, and lets time
 * pass with a Device until downloads finish and the adapter count changes. One test taps a row's
 * like toggle and YouTube button. The other cuts the network to check that the panel retries, that
 * closing it ends the retries, and that a bad answer leaves the list as it was. tearDown closes
 * the Device so no player thread carries over into the next test.
 */
package com.velrinix.egil.xhedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrinix.egil.xhedemo.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    /**
     * Fields are set up in order, so the Device constructor resets the static listener state and
     * the active session before MainActivity is built on the next line.
     */
    private final Device device = new Device();
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * The first step runs pending main-looper work after setup. The second step lets the fragment
     * transaction started by the menu click commit. If the panel did not open, the lookup returns
     * null.
     */
    private FavoritesFragment open() {
        device.step(100);
        shadowOf(activity).clickMenuItem(R.id.action_favorites);
        device.step(100);
        return (FavoritesFragment) Device.top(activity).getChildFragmentManager()
                .findFragmentById(R.id.fragment_opened);
    }

    private ListView list(FavoritesFragment favorites) {
        return (ListView) favorites.getView().findViewById(R.id.list_favorites);
    }

    /**
     * Looks for the track id followed by a comma, so 102 matches "\"id\":102," but not
     * "\"id\":1020,". An id written as the last field before a closing brace is not matched.
     */
    private boolean stubLikes(int track) {
        String json = Utils.downloadUrl(activity, AppConstants.URL_GET_LIKES + "100001");
        return json.contains("\"id\":" + track + ",");
    }

    @Test
    public void favoritesListTheUsersLikesWithYoutubeAndALikeToggleThatIsSent() {
        ListView list = list(open());
        assertTrue(device.waitFor(() -> list.getAdapter().getCount() == 2, 20));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Paper Boats", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Mira Solberg", ((TextView) row.findViewById(R.id.artist)).getText().toString());

        View like = row.findViewById(R.id.like);
        assertTrue(like.isSelected());
        // The selection flips at once on the click. The likes list is then downloaded again on
        // each step until the change shows there.
        like.performClick();
        assertFalse(like.isSelected());
        assertTrue(device.waitFor(() -> !stubLikes(102), 10));
        like.performClick();
        assertTrue(like.isSelected());
        assertTrue(device.waitFor(() -> stubLikes(102), 10));

        View youtube = row.findViewById(R.id.youtube);
        youtube.performClick();
        // With no YouTube package installed, the click opens the watch page as a web URL. After a
        // package with that name is installed, the same click opens the app through the
        // vnd.youtube scheme.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.youtube.com/watch?v=yt102boats", browser.getDataString());
        PackageInfo app = new PackageInfo();
        app.packageName = AppConstants.YOUTUBE_PACKAGE_NAME;
        shadowOf(activity.getPackageManager()).installPackage(app);
        youtube.performClick();
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.youtube:yt102boats", inApp.getDataString());
        assertEquals(AppConstants.YOUTUBE_PACKAGE_NAME, inApp.getPackage());
    }

    @Test
    public void aFailedDownloadRetriesAndMalformedJsonKeepsTheList() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept here so it can be restored once the retries have been seen.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        FavoritesFragment closed = open();
        device.step(1000);
        assertEquals(0, list(closed).getAdapter().getCount());
        // closing the panel ends its retries: nothing touches its spinner any more
        View spinner = closed.getView().findViewById(R.id.loading);
        activity.onBackPressed();
        device.step(100);
        // The spinner is set by hand after the panel closes. If a retry still ran during the four
        // seconds that follow, it could change the spinner, and the final check would fail.
        spinner.setVisibility(View.INVISIBLE);
        device.step(4000);
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        FavoritesFragment favorites = open();
        ListView list = list(favorites);
        device.step(1000);
        assertEquals(0, list.getAdapter().getCount());
        // Once the network is back, the open panel's own retries fill the list with two items.
        shadowOf(cm).setActiveNetworkInfo(network);
        assertTrue(device.waitFor(() -> list.getAdapter().getCount() == 2, 20));

        // update is called by reflection with JSON cut short. The count stays at 2, so a parse
        // failure does not clear the list already shown.
        ReflectionHelpers.callInstanceMethod(favorites, "update", ClassParameter.from(String.class, "{\"items\": ["));
        assertEquals(2, list.getAdapter().getCount());
    }
}
