/*
 * Runs xHEPlayer and BufferReader under Robolectric, covering five cases: a full ADTS playback
 * with its callbacks and Info, the order rules for open and play, two failures that must reach
 * playerException as an IOException, and the splitting of a stream into buffers. Callback gives
 * each event its own one-shot latch. The test thread can then wait, with a timeout, for events
 * that may be raised on other threads, and read the values Callback stored before releasing that
 * latch.
 */
package com.velrinix.egil.xhelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XHEPlayerTest {

    /**
     * Each latch starts at one, so the first matching event releases it and any later ones change
     * nothing.
     */
    static class Callback implements PlayerCallback {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch track = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        final CountDownLatch failed = new CountDownLatch(1);
        volatile AudioTrack audioTrack;
        volatile Throwable error;

        public void playerAudioTrackCreated(AudioTrack aTrack) { audioTrack = aTrack; track.countDown(); }
        public void playerStarted() { started.countDown(); }
        public void playerStopped() { stopped.countDown(); }
        public void restart() { }
        public void readerStopped() { }
        public void playerException(Throwable e) { error = e; failed.countDown(); }
    }

    @Test
    public void playsTheAdtsStreamIntoAnAudioTrack() throws Exception {
        Callback cb = new Callback();
        xHEPlayer player = new xHEPlayer(cb);
        assertTrue(player.open(xHEPlayer.TRANSPORT_ADTS));
        player.playAsync("http://stream.example:443/live.acc");
        // Once a latch is counted down it stays open, so these two waits pass whichever of
        // playerStarted and playerAudioTrackCreated comes first.
        assertTrue(cb.started.await(10, TimeUnit.SECONDS));
        assertTrue(cb.track.await(10, TimeUnit.SECONDS));
        xHEPlayer.Info info = player.getInfo();
        // The player is expected to report AAC-LC, 44100 Hz, two channels and 1024 samples per
        // frame. A byte total above zero shows that data was actually read.
        assertEquals(xHEPlayer.AAC_LC, info.getAot());
        assertEquals(44100, info.getSampleRate());
        assertEquals(2, info.getNumChannels());
        assertEquals(1024, info.getFrameSize());
        assertTrue(info.getNumTotalBytes() > 0);
        // The AudioTrack handed to the callback must be set up with the same rate and channel
        // count that Info reports.
        assertEquals(44100, cb.audioTrack.getSampleRate());
        assertEquals(2, cb.audioTrack.getChannelCount());
        // Closing must lead to playerStopped. Afterwards the player counts as not opened and has
        // no Info.
        player.close();
        assertTrue(cb.stopped.await(10, TimeUnit.SECONDS));
        assertFalse(player.isOpened());
        assertNull(player.getInfo());
    }

    @Test
    public void openAndPlayOutOfOrderAreRefused() {
        xHEPlayer player = new xHEPlayer(new Callback());
        try {
            // Playing before open is a state error, so it throws rather than returning false.
            player.playAsync("http://stream.example:443/live.acc");
            fail("play before open");
        } catch (IllegalStateException expected) {
        }
        // A transport value that open does not accept gives false without throwing. The LOAS open
        // that follows succeeds, which shows a refused open leaves the player unopened.
        assertFalse(player.open(7));
        assertTrue(player.open(xHEPlayer.TRANSPORT_LOAS));
        try {
            // A second open while already opened throws IllegalStateException.
            player.open(xHEPlayer.TRANSPORT_LOAS);
            fail("open twice");
        } catch (IllegalStateException expected) {
        }
        player.close();
    }

    @Test
    public void anErrorAnswerReachesPlayerExceptionAsIOException() throws Exception {
        Callback cb = new Callback();
        xHEPlayer player = new xHEPlayer(cb);
        player.open(xHEPlayer.TRANSPORT_ADTS);
        // The blocking play reports failure through its return value. The error must also reach
        // playerException within a second.
        assertFalse(player.play("http://stream.example:443/missing.acc"));
        assertTrue(cb.failed.await(1, TimeUnit.SECONDS));
        assertTrue(cb.error instanceof IOException);
        player.close();
    }

    @Test
    public void aServerThatGivesNoAnswerFailsAfterItsRetries() throws Exception {
        // Port 0 lets the system choose a free port. The thread closes every connection as soon as
        // it is accepted, so each connection attempt gets no answer. The loop ends when
        // try-with-resources closes the socket and accept throws.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        server.accept().close();
                    }
                } catch (IOException closed) {
                }
            }).start();
            Callback cb = new Callback();
            xHEPlayer player = new xHEPlayer(cb);
            player.open(xHEPlayer.TRANSPORT_ADTS);
            player.playAsync("http://127.0.0.1:" + server.getLocalPort() + "/live.acc");
            // The thirty-second wait leaves room for several connection attempts before the
            // failure is reported.
            assertTrue(cb.failed.await(30, TimeUnit.SECONDS));
            assertTrue(cb.error instanceof IOException);
            player.close();
        }
    }

    @Test
    public void bufferReaderHandsOutEveryBufferBeforeItReportsStopped() {
        // The input is 10000 bytes read in 4096-byte buffers, giving 4096 + 4096 + 1808 = 10000.
        // run is called on the test thread, so reading is done before the first next. isStopped
        // stays false until the last buffer has been taken and next has returned null.
        BufferReader reader = new BufferReader(4096, new ByteArrayInputStream(new byte[10000]));
        reader.run();
        int total = 0;
        for (int expected : new int[]{4096, 4096, 1808}) {
            assertFalse(reader.isStopped());
            BufferReader.Buffer buffer = reader.next();
            assertNotNull(buffer);
            assertEquals(expected, buffer.getSize());
            total += buffer.getSize();
        }
        assertEquals(10000, total);
        assertNull(reader.next());
        assertTrue(reader.isStopped());
    }
}
