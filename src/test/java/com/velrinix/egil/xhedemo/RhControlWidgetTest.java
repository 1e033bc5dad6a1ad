/*
 * Tests the home-screen widget RhControlWidget. A widget is created through Robolectric's
 * AppWidgetManager shadow and its inflated view is inspected. One test taps the play image to
 * start and stop streaming through the service, then taps the logo to open MainActivity. The other
 * forces the static service state by reflection, sends a broadcast, and checks which views the
 * widget shows for each state.
 */
package com.velrinix.egil.xhedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RhControlWidgetTest {
    private final Device device = new Device();
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    /**
     * Each test instance creates its own widget, so the view and the play image start from the
     * layout's initial drawables.
     */
    private final View widget = shadowOf(manager).getViewFor(
            shadowOf(manager).createWidget(RhControlWidget.class, R.layout.rh_control_widget));
    private final ImageView play = (ImageView) widget.findViewById(R.id.image_play);

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void widgetStartsAndStopsStreamingAndOpensTheApp() {
        // Before any service has run, the widget shows the play image.
        assertEquals(R.drawable.button_play, Device.imageOf(play));
        // The click starts the service, and the steps inside waitFor deliver its intents until
        // both the state and the image show listening.
        play.performClick();
        assertTrue(device.waitFor(() -> Device.state() == RadioListenerService.ListenerState.LISTENING
                && Device.imageOf(play) == R.drawable.button_pause, 20));
        play.performClick();
        assertTrue(device.waitFor(() -> Device.state() == RadioListenerService.ListenerState.IDLE
                && Device.imageOf(play) == R.drawable.button_play, 10));
        widget.findViewById(R.id.image_logo).performClick();
        Intent app = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
    }

    /**
     * Setting mState directly gives each broadcast a known state without running the service. The
     * 50 ms step lets the widget's receiver redraw.
     */
    private void broadcastWhile(RadioListenerService.ListenerState state, String action) {
        ReflectionHelpers.setStaticField(RadioListenerService.class, "mState", state);
        context.sendBroadcast(new Intent(action));
        device.step(50);
    }

    @Test
    public void bootUnlockAndUpdateRedrawByTheServiceState() {
        // While preparing, the progress view takes the place of the play image, and the button row
        // stays visible.
        broadcastWhile(RadioListenerService.ListenerState.PREPEARING, Intent.ACTION_USER_PRESENT);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progress_waiting).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.layout_waiting).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.layout_buttons).getVisibility());
        broadcastWhile(RadioListenerService.ListenerState.LISTENING, Intent.ACTION_BOOT_COMPLETED);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.progress_waiting).getVisibility());
        assertEquals(R.drawable.button_pause, Device.imageOf(play));
        // The forced update runs while the state is still LISTENING. The play image is checked
        // only after the update broadcast sent with IDLE.
        RhControlWidget.forceUpdateWidget(context);
        broadcastWhile(RadioListenerService.ListenerState.IDLE, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(R.drawable.button_play, Device.imageOf(play));
    }
}
