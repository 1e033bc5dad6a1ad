package com.velrinix.egil.xhedemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import com.velrinix.egil.xhelib.xHEPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric, which runs no started service on its own: each
 * startService intent goes to one RadioListenerService, created for the first and destroyed once
 * it stops itself, and the main looper runs in step with the clock.
 */
class Device {
    private ServiceController<RadioListenerService> service;
    private int startId;

    Device() {
        // the service's state is static, and so outlives a test's process under Robolectric
        ReflectionHelpers.setStaticField(RadioListenerService.class, "mState",
                RadioListenerService.ListenerState.IDLE);
        com.facebook.Session.setActiveSession(null);
    }

    RadioListenerService service() {
        return service == null ? null : service.get();
    }

    void deliver(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(RadioListenerService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        stopIfStoppedBySelf();
    }

    private void stopIfStoppedBySelf() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** Lets time pass: the main looper runs, then started services get their intents. */
    void step(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliverStarted();
        stopIfStoppedBySelf();
    }

    void deliverStarted() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    boolean waitFor(BooleanSupplier condition, long seconds) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step(50);
        }
        return true;
    }

    static TopFragment top(MainActivity activity) {
        return (TopFragment) activity.fragment.getChildFragmentManager().findFragmentById(R.id.fragment_top);
    }

    static BottomFragment bottom(MainActivity activity) {
        return (BottomFragment) activity.fragment.getChildFragmentManager().findFragmentById(R.id.fragment_bottom);
    }

    /** The drawable resource an image shows. */
    static int imageOf(ImageView view) {
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static RadioListenerService.ListenerState state() {
        return RadioListenerService.getListenerState();
    }

    /** Stops any streaming, and waits until no player thread outlives the test. */
    void close() {
        if (service != null) {
            deliver(new Intent(RadioListenerService.ACTION_STOP_STREAMING, null,
                    RuntimeEnvironment.getApplication(), RadioListenerService.class));
        }
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(trace ->
                Arrays.stream(trace).anyMatch(f -> f.getClassName().startsWith(xHEPlayer.class.getName()))), 10);
    }
}
