/*
 * Runs the whole app on Robolectric as the device for a set time and reports what a user would
 * see. It builds MainActivity, adds one control widget, then advances Device in small steps. Every
 * five seconds describe() prints the play button, the song, the current news page, the codec
 * badge, the widget and the notification's actions. At the end it draws the window into
 * target/screen.png and closes the Device.
 */
package com.velrinix.egil.xhedemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as the device (run by the README's start command, not by the
 * tests): the main screen, the streaming service fed by the activity's intents, and one widget on
 * the home screen, for app.seconds; a line of what the screen shows every few seconds, and the
 * window as target/screen.png at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        // Created before the activity, as in the tests.
        Device device = new Device();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        // The widget is created through the shadow, and describe() reads its view on each line.
        int widgetId = shadowOf(widgets).createWidget(RhControlWidget.class, R.layout.rh_control_widget);
        // The run length comes from the system property app.seconds, which defaults to 60.
        long seconds = Long.getLong("app.seconds", 60);
        long end = System.currentTimeMillis() + seconds * 1000;
        // Zero makes the first pass print a line at once.
        long nextLine = 0;
        while (System.currentTimeMillis() < end) {
            // Small steps let the scheduled work and the background results come in between the
            // wall-clock checks.
            device.step(50);
            if (System.currentTimeMillis() >= nextLine) {
                System.out.println(describe(activity, device, shadowOf(widgets).getViewFor(widgetId)));
                // The next line is due 5000 ms of wall time after this one, however many steps run
                // in between.
                nextLine = System.currentTimeMillis() + 5000;
            }
        }
        View root = activity.getWindow().getDecorView();
        // Draws the decor view at its laid-out size into an ARGB bitmap. PNG is lossless, so the
        // quality value 100 has no effect.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
        device.close();
    }

    private static String describe(MainActivity activity, Device device, View widget) {
        StringBuilder s = new StringBuilder("[app] service=" + Device.state());
        View play = activity.findViewById(R.id.button_play);
        // "-" means no play button. A hidden button means TopFragment shows its spinner, which is
        // written as "progress".
        s.append(" | play button=").append(play == null ? "-" : play.getVisibility() == View.VISIBLE
                ? image((ImageView) play) : "progress");
        s.append(" | song=").append(text(activity, R.id.text_song_title)).append(" / ")
                .append(text(activity, R.id.text_song_artist));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.facebook_pager);
        if (pager != null && pager.getAdapter().getCount() > 0) {
            // For a FragmentStatePagerAdapter, instantiateItem returns the fragment already
            // created for that position, so this reads the page on screen.
            Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter())
                    .instantiateItem(pager, pager.getCurrentItem());
            // The page number is 1-based: item 0 prints as "news 1/N".
            s.append(" | news ").append(pager.getCurrentItem() + 1).append('/')
                    .append(pager.getAdapter().getCount()).append(": ")
                    .append(text(activity, R.id.text_rss_time)).append(' ')
                    .append(page.getView() == null ? "" : ((TextView) page.getView().findViewById(R.id.rss_title)).getText());
        }
        View badge = activity.findViewById(R.id.text_stream);
        s.append(" | codec=").append(badge != null && badge.getVisibility() == View.VISIBLE
                ? ((TextView) badge).getText() : "hidden");
        View widgetPlay = widget.findViewById(R.id.image_play);
        s.append(" | widget=").append(widgetPlay.getVisibility() == View.VISIBLE
                ? image((ImageView) widgetPlay) : "progress");
        RadioListenerService service = device.service();
        Notification n = service == null ? null : shadowOf(service).getLastForegroundNotification();
        s.append(" | notification=");
        // "none" when the service isn't running, has posted no foreground notification, or has
        // left the foreground. Otherwise each action title is printed in brackets.
        if (n == null || shadowOf(service).isForegroundStopped()) {
            s.append("none");
        } else {
            for (Notification.Action a : n.actions) {
                s.append('[').append(a.title).append(']');
            }
        }
        return s.toString();
    }

    private static String text(MainActivity activity, int id) {
        View v = activity.findViewById(id);
        return v == null ? "" : String.valueOf(((TextView) v).getText());
    }

    private static String image(ImageView view) {
        int id = Device.imageOf(view);
        // A resource id of 0 or less has no entry name, so "?" stands in. Otherwise the name is
        // printed, such as button_play.
        return id <= 0 ? "?" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }
}
