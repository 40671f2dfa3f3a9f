/*
 * Tests pass an Events as the callback, call play to set the microphone's audio, then block on
 * await for named events; await drains queue while log keeps the full history for failure
 * messages, and buffer and volume calls only bump counters.
 */
package com.quavador.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.quavador.AIError;
import com.quavador.AIResult;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Records what SpeechEngine reports, and makes the PCM the microphone plays in the tests.
 * Each callback but buffers and volume is logged as a word: "init 0", "ready", "begin", "end",
 * "error 70904", "result" or "last".
 */
class Events implements SpeechCallback {
    /**
     * Consumed by await and assertQuiet; events skipped there are gone from it but stay in log.
     */
    final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    final List<String> log = new CopyOnWriteArrayList<String>();
    /**
     * Every buffer passed to the caller, joined in arrival order.
     */
    final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    /**
     * Read by awaitBuffer on the test thread, hence volatile.
     */
    volatile int buffers;
    volatile int volumes;
    volatile SpeechReadyInfo ready;
    volatile AIError error;
    final List<AIResult> results = new CopyOnWriteArrayList<AIResult>();

    private void add(String event) {
        log.add(event);
        queue.add(event);
    }

    /** Waits for the event, skipping others, and fails after ten seconds. */
    void await(String event) throws InterruptedException {
        String next;
        do {
            // Each poll waits up to ten seconds afresh, so every skipped event restarts the clock.
            next = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + event + " in " + log, next);
        } while (!next.equals(event));
    }

    /** Waits for the next buffer. */
    void awaitBuffer() throws InterruptedException {
        int seen = buffers;
        long end = System.currentTimeMillis() + 10000;
        // Checks every 5 ms; after ten seconds it returns without failing even if no buffer came.
        while (buffers == seen && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Checks that nothing is logged in half a second. */
    void assertQuiet() throws InterruptedException {
        // Anything queued in the window, even an event left from earlier, makes this fail.
        assertEquals(null, queue.poll(500, TimeUnit.MILLISECONDS));
    }

    @Override
    public void onInit(int status) {
        add("init " + status);
    }

    @Override
    public void onBeginningOfSpeech() {
        add("begin");
    }

    @Override
    public void onBufferReceived(byte[] buffer, long elapsed) {
        audio.write(buffer, 0, buffer.length);
        buffers++;
    }

    @Override
    public void onEndOfSpeech() {
        add("end");
    }

    @Override
    public void onError(AIError error) {
        this.error = error;
        add("error " + error.getErrId());
    }

    @Override
    public void onReadyForSpeech(SpeechReadyInfo info) {
        ready = info;
        add("ready");
    }

    @Override
    public void onResults(AIResult result) {
        results.add(result);
        add(result.isLast() ? "last" : "result");
    }

    @Override
    public void onVolumeChanged(float volume) {
        volumes++;
    }

    /**
     * Plays pairs of (milliseconds, sine amplitude) of 16 kHz PCM into the microphone, then the
     * last amplitude for ever, 250 ms of audio every 10 ms.
     */
    static void play(int... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = 0; p < parts.length; p += 2) {
            // 16 samples per millisecond at 16 kHz, e.g. play(200, 0, 500, 8000) gives 3200 silent
            // samples, then 8000 samples at amplitude 8000.
            write(out, parts[p] * 16, parts[p + 1]);
        }
        final byte[] pcm = out.toByteArray();
        final int tail = parts[parts.length - 1];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps 10 ms before each read, whatever its size.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Takes what is left of the script, up to size; 0 once it is used up.
                int from = Math.min(size, pcm.length - position);
                System.arraycopy(pcm, position, data, offset, from);
                position += from;
                ByteArrayOutputStream rest = new ByteArrayOutputStream();
                // The rest is filled with the tail tone, its phase restarting at zero on each
                // read.
                write(rest, (size - from) / 2, tail);
                System.arraycopy(rest.toByteArray(), 0, data, offset + from, size - from);
                // Always a full read, so the recorder never sees a short or failed read.
                return size;
            }
        });
    }

    private static void write(ByteArrayOutputStream out, int samples, int amplitude) {
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine at 16 kHz; amplitude 0 gives silence.
            int sample = (int) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // ByteArrayOutputStream.write keeps the low 8 bits, so each sample is written
            // little-endian.
            out.write(sample);
            out.write(sample >> 8);
        }
    }
}
