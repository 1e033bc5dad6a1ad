/*
 * Tests RadioListenerService directly, handing it intents through a Device with no activity
 * involved. A Listener registers under an id and collects every state value it is sent, along with
 * the last info string. The tests then wait on the static state. They cover starting in the
 * foreground with a Wi-Fi lock held, and stop plus unregister ending the service. Other tests
 * cover registering twice under one id, status and info queries, moving past a failing stream and
 * restarting after a player callback, a restart from the saved preference state, and pausing for a
 * phone call or from the notification's action.
 */
package com.velrinix.egil.xhedemo;

import static com.velrinix.egil.xhedemo.RadioListenerService.ListenerState.IDLE;
import static com.velrinix.egil.xhedemo.RadioListenerService.ListenerState.LISTENING;
import static com.velrinix.egil.xhedemo.RadioListenerService.ListenerState.PREPEARING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.velrinix.egil.xhelib.PlayerCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RadioListenerServiceTest {
    private final Device device = new Device();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Listener listener = new Listener();

    /**
     * A ResultReceiver built with a null handler runs onReceiveResult on whichever thread sends
     * the result. The list is copy-on-write and info is volatile because results can come from
     * threads other than the test's.
     */
    static class Listener extends ResultReceiver {
        final List<Integer> states = new CopyOnWriteArrayList<>();
        volatile String info;

        Listener() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int code, Bundle data) {
            // Any result code other than the state code is read as an info string.
            if (code == RadioListenerService.RESULT_SERVICE_STATE) {
                states.add(data.getInt(RadioListenerService.EXTRA_SERVICE_STATE));
            } else {
                info = data.getString(RadioListenerService.EXTRA_INFO);
            }
        }
    }

    @After
    public void tearDown() {
        device.close();
    }

    private Intent intent(String action) {
        return new Intent(action, null, context, RadioListenerService.class);
    }

    private void send(String action) {
        device.deliver(intent(action));
    }

    /**
     * Every listener intent carries both an id and a receiver. The tests use id 1 to register and
     * id 0 for one-off queries.
     */
    private void send(String action, int id, ResultReceiver receiver) {
        device.deliver(intent(action).putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER_ID, id)
                .putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER, receiver));
    }

    private void startListening() {
        send(RadioListenerService.ACTION_REGISTER_SERVICE_LISTENER, 1, listener);
        send(RadioListenerService.ACTION_START_STREAMING);
        assertTrue(device.waitFor(() -> Device.state() == LISTENING && listener.info != null, 20));
    }

    private Notification notification() {
        return shadowOf(device.service()).getLastForegroundNotification();
    }

    @Test
    public void startListensInTheForegroundAndStopEndsTheService() {
        send(RadioListenerService.ACTION_REGISTER_SERVICE_LISTENER, 1, listener);
        send(RadioListenerService.ACTION_START_STREAMING);
        assertTrue(device.waitFor(() -> Device.state() == LISTENING && listener.info != null, 20));
        // IDLE comes first, so registering reports the current state before the start moves
        // through PREPEARING to LISTENING.
        assertEquals(Arrays.asList(IDLE.getValue(), PREPEARING.getValue(), LISTENING.getValue()),
                listener.states);
        assertTrue(listener.info.contains("\"aot\":2"));
        RadioListenerService service = device.service();
        assertEquals("Pause", notification().actions[0].title.toString());
        assertEquals("Stop", notification().actions[1].title.toString());
        WifiManager.WifiLock lock = ReflectionHelpers.getField(service, "mWifiLock");
        assertTrue(lock.isHeld());

        // Stopping drops the foreground and the lock, but the service stays because a listener is
        // still registered. Only unregistering that last listener lets it stop itself, which the
        // Device turns into destroy.
        send(RadioListenerService.ACTION_STOP_STREAMING);
        assertEquals(IDLE, Device.state());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(lock.isHeld());
        assertNotNull(device.service());
        send(RadioListenerService.ACTION_UNREGISTER_SERVICE_LISTENER, 1, listener);
        assertNull(device.service());
    }

    @Test
    public void listenersRegisterOncePerIdAndStatusInfoAndRestartAnswerAgain() {
        Listener second = new Listener();
        startListening();
        // A second receiver under the same id gets no state, so the first registration for id 1 is
        // kept.
        send(RadioListenerService.ACTION_REGISTER_SERVICE_LISTENER, 1, second);
        assertTrue(second.states.isEmpty());

        listener.states.clear();
        listener.info = null;
        // A start while already listening reports only LISTENING again, plus fresh info, with no
        // IDLE or PREPEARING before it.
        send(RadioListenerService.ACTION_START_STREAMING);
        assertEquals(Arrays.asList(LISTENING.getValue()), listener.states);
        assertNotNull(listener.info);

        send(RadioListenerService.ACTION_GET_STATUS, 0, second);
        send(RadioListenerService.ACTION_GET_INFO, 0, second);
        assertEquals(Arrays.asList(LISTENING.getValue()), second.states);
        assertTrue(second.info.contains("\"sampleRate\":44100"));
    }

    @Test
    public void aBadAnswerMovesOnADecodeFailureRestartsAndNextStreamWraps() {
        send(RadioListenerService.ACTION_REGISTER_SERVICE_LISTENER, 1, listener);
        Object[] streams = ReflectionHelpers.getField(device.service(), "playbackStreams");
        // The first stream's url is replaced with one that fails, so a start must move on and end
        // up listening on index 1.
        ReflectionHelpers.setField(streams[0], "url", "http://stream.example:443/missing.x16");
        send(RadioListenerService.ACTION_START_STREAMING);
        assertTrue(device.waitFor(() -> Device.state() == LISTENING, 20));
        assertEquals(1, (int) ReflectionHelpers.getField(device.service(), "currentStream"));
        // The callback is taken before the stop so it can be called afterward, as the player would
        // after a decode failure.
        PlayerCallback callback = ReflectionHelpers.getField(device.service(), "playerListener");
        send(RadioListenerService.ACTION_STOP_STREAMING);
        // 1.5 seconds lets the stopped player wind down before the restart.
        device.step(1500);

        // the player asks for a restart after a decode failure: the same stream opens again
        listener.states.clear();
        callback.restart();
        assertTrue(device.waitFor(() -> listener.states.contains(LISTENING.getValue()), 20));
        assertEquals(Arrays.asList(IDLE.getValue(), PREPEARING.getValue(), LISTENING.getValue()),
                listener.states.subList(0, 3));
        // The restart reopens index 1 rather than moving to another stream.
        assertEquals(1, (int) ReflectionHelpers.getField(device.service(), "currentStream"));
        send(RadioListenerService.ACTION_STOP_STREAMING);

        send(RadioListenerService.ACTION_NEXT_STREAM);
        // Next from index 1 gives 0, wrapping past the end of the list.
        assertEquals(0, (int) ReflectionHelpers.getField(device.service(), "currentStream"));
        device.step(200);
        // Moving to the next stream while stopped does not start playback.
        assertEquals(IDLE, Device.state());
    }

    @Test
    public void stickyRestartWithNoIntentStartsTheSavedStream() {
        // The saved preference says LISTENING, so an intent with no action resumes streaming on
        // its own.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("RadioListenerService.listener_state", LISTENING.getValue()).commit();
        device.deliver(new Intent(context, RadioListenerService.class));
        assertTrue(device.waitFor(() -> Device.state() == LISTENING, 20));
        assertNotNull(ReflectionHelpers.getField(device.service(), "player"));
    }

    @Test
    public void aCallOrTheNotificationPausesAndResumes() throws Exception {
        startListening();
        // The first stream's lock is kept so it can be checked after the resume.
        WifiManager.WifiLock pausedLock = ReflectionHelpers.getField(device.service(), "mWifiLock");
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback: the state goes to IDLE, but the service stays in the
        // foreground and the notification's first action becomes Play.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        device.step(1500);
        assertEquals(IDLE, Device.state());
        assertFalse(shadowOf(device.service()).isForegroundStopped());
        assertEquals("Play", notification().actions[0].title.toString());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(device.waitFor(this::listensWithPauseAction, 20));
        // the resumed stream's new lock replaces the paused one
        assertFalse(pausedLock.isHeld());

        // The PendingIntent starts the service, and the Device's step delivers it as a
        // started-service intent. Pause comes first, then the same action slot resumes.
        notification().actions[0].actionIntent.send();
        device.step(1500);
        assertEquals(IDLE, Device.state());
        notification().actions[0].actionIntent.send();
        assertTrue(device.waitFor(this::listensWithPauseAction, 20));

        // paused when the last listener leaves: the service ends, and a call's end plays nothing
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        device.step(1500);
        // While paused, unregistering the last listener ends the service.
        send(RadioListenerService.ACTION_UNREGISTER_SERVICE_LISTENER, 1, listener);
        assertNull(device.service());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With the service gone, the end of the call starts nothing and the state stays IDLE.
        device.step(1500);
        assertEquals(IDLE, Device.state());
    }

    /** The state is set before the player's thread posts the notification, so both are awaited. */
    private boolean listensWithPauseAction() {
        return Device.state() == LISTENING && "Pause".equals(notification().actions[0].title.toString());
    }
}
