/*
 * Robolectric tests of the bottom panel through a running MainActivity. They cover how the codec
 * badge reacts to stream info and to the listener state, and how a refresh adds feed pages. They
 * also check that a truncated feed makes both SAX parsers throw, and how RssNews normalises and
 * orders publication dates. Each test gets a new Device and activity from the field initialisers,
 * and tearDown closes the Device.
 */
package com.velrinix.egil.xhedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velrinix.egil.xhedemo.model.RssNews;
import com.velrinix.egil.xhelib.xHEPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BottomFragmentTest {
    private final Device device = new Device();
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @After
    public void tearDown() {
        device.close();
    }

    private static xHEPlayer.Info info(int aot) {
        // Builds an Info with only aot set, through Gson, without calling a constructor.
        return new Gson().fromJson("{\"aot\":" + aot + "}", xHEPlayer.Info.class);
    }

    @Test
    public void codecBadgeNamesEachProfileAndHidesOtherwise() {
        device.step(100);
        BottomFragment bottom = Device.bottom(activity);
        TextView badge = (TextView) activity.findViewById(R.id.text_stream);
        // Pairs of aot value and expected badge text. Each one must show the badge with exactly
        // that name.
        Object[][] named = {{42, "xHE-AAC"}, {2, "AAC-LC"}, {5, "HE-AAC v1"}, {29, "HE-AAC v2"}};
        for (Object[] c : named) {
            bottom.updateInfo(info((Integer) c[0]));
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals(c[1], badge.getText().toString());
        }
        // An aot that isn't in the table hides the badge.
        bottom.updateInfo(info(7));
        assertEquals(View.GONE, badge.getVisibility());
        bottom.updateInfo(info(2));
        // With a known profile, LISTENING shows the badge and IDLE hides it.
        bottom.updateHESign(RadioListenerService.ListenerState.LISTENING);
        assertEquals(View.VISIBLE, badge.getVisibility());
        bottom.updateHESign(RadioListenerService.ListenerState.IDLE);
        assertEquals(View.GONE, badge.getVisibility());
        bottom.updateInfo(info(2));
        // null info hides a badge that was showing.
        bottom.updateInfo(null);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void aRefreshAddsOnlyNewerItems() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.facebook_pager);
        // Waits, up to waitFor's limit of 20, until the first download has filled the pager.
        assertTrue(device.waitFor(() -> pager.getAdapter().getCount() > 0, 20));
        pager.setCurrentItem(3);
        BottomFragment bottom = Device.bottom(activity);
        // Pausing and resuming starts a refresh of the feeds.
        controller.pause().resume();
        // Done only when no download task is left and the fragment is no longer busy. The private
        // fields are read through reflection.
        assertTrue(device.waitFor(() -> ReflectionHelpers.getField(bottom, "downloadTask") == null
                && !(boolean) ReflectionHelpers.getField(bottom, "isBusy"), 20));
        // 31 pages after the refresh, while the selected page stays at index 3, so the refresh did
        // not reset the pager's position.
        assertEquals(31, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void feedsThatFailToParseThrowSoTheyGiveNoPages() {
        device.step(100);
        BottomFragment bottom = Device.bottom(activity);
        // The feed is cut off before its closing tags, so the XML is not well-formed.
        String broken = "<rss><channel><item><title>cut short</title>";
        try {
            // Inner parser classes need an enclosing BottomFragment, hence bottom.new. Only a
            // RuntimeException counts as the expected failure.
            bottom.new SaxFacebookFeedParser(broken).parse();
            fail("facebook feed parsed");
        } catch (RuntimeException expected) {
        }
        try {
            bottom.new SaxNewsFeedParser(broken).parse();
            fail("news feed parsed");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void pubDateTimeZonesArePaddedAndItemsSortOldestFirst() {
        RssNews shortZone = new RssNews();
        shortZone.setPubDate("Mon, 14 Dec 2026 09:00:00 +01");
        RssNews fullZone = new RssNews();
        fullZone.setPubDate("Mon, 14 Dec 2026 09:00:00 +0100");
        // The two-digit zone "+01" is padded to "+0100", so both parse to the same date.
        assertEquals(fullZone.getPubDate(), shortZone.getPubDate());
        RssNews later = new RssNews();
        later.setPubDate("Mon, 14 Dec 2026 09:00:00 +0000");
        // 09:00 at +0100 is 08:00 UTC, earlier than 09:00 at +0000, so shortZone sorts first.
        assertTrue(shortZone.compareTo(later) < 0);
        assertTrue(later.compareTo(shortZone) > 0);
        assertEquals(0, shortZone.compareTo(fullZone));
        // A non-null item sorts after null.
        assertTrue(later.compareTo(null) > 0);
    }
}
