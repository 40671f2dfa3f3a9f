/*
 * Tests the SpeechEngine lifecycle under Robolectric, with ShadowAudioRecord supplying the audio
 * set up by Events.play and the log of an Events listener naming each delivered event, such as
 * "ready" or "error 70904". Each test builds the engine through create, which waits for a
 * successful init. It then starts sessions and waits for the event that should end them: a last
 * result, an error, or silence after cancel and release. Several tests start a second session on
 * the same engine to show that the first one really ended.
 */
package com.quavador.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.quavador.EngineConfig;
import com.quavador.common.AIConstant;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpeechEngineTest {
    final Events events = new Events();
    final EngineConfig config = new EngineConfig(RuntimeEnvironment.getApplication());
    SpeechEngine engine;

    SpeechEngine create() throws InterruptedException {
        // The field is assigned before waiting, so @After releases the engine even if init never
        // reports 0.
        engine = new SpeechEngine(events, config);
        events.await("init 0");
        return engine;
    }

    JSONObject lastResult() throws Exception {
        // Parses the whole message of the newest result, and throws if no result has arrived yet.
        return new JSONObject(events.results.get(events.results.size() - 1).getResultObject().toString());
    }

    @After
    public void release() {
        if (engine != null) {
            engine.release();
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void createInitsTheEngineAndNamesItsTypes() throws Exception {
        create();
        assertEquals("json", engine.getTypeName(AIConstant.AIENGINE_MESSAGE_TYPE_JSON));

        Events failed = new Events();
        // A null config makes init fail, and a start on such an engine must produce no event at
        // all.
        SpeechEngine uninitialized = new SpeechEngine(failed, null);
        failed.await("init -1");
        uninitialized.start(new SpeechParams());
        failed.assertQuiet();
    }

    @Test
    public void microphoneSessionEndsAtTheEndOfSpeech() throws Exception {
        Events.play(500, 0, 1000, 8000, 0, 0);
        create().start(new SpeechParams());
        events.await("ready");
        events.await("begin");
        events.await("end");
        events.await("last");
        // The log must hold exactly these entries in this order, so no error and no other event
        // came before the last result.
        assertEquals(Arrays.asList("init 0", "ready", "begin", "end", "last"), events.log);
        assertTrue(events.buffers > 0 && events.volumes > 0);
        assertEquals(events.ready.getRecordId(), events.results.get(0).getRecordId());
        JSONObject result = lastResult().getJSONObject("result");
        assertEquals(1, result.getInt("segments"));
        assertTrue(result.getInt("speech_ms") >= 1000);

        // the last result ends the session, so a new one starts
        engine.start(new SpeechParams());
        events.await("ready");
    }

    @Test
    public void stopEndsRecordingOnDemand() throws Exception {
        config.setVadAllowed(false);
        Events.play(0, 8000);
        // a stop before any start has nothing to stop, and no task fails on it
        create().stop();
        engine.start(new SpeechParams());
        events.await("ready");
        // Waiting for a buffer makes the stop land in a running recording rather than before it.
        events.awaitBuffer();
        engine.stop();
        events.await("end");
        events.await("last");
        // VAD is disallowed by the config, so the tone was never taken for speech
        assertFalse(events.log.contains("begin"));
        // ShadowLog keeps what this test logged, so an empty list under this tag means neither
        // stop produced a worker log entry.
        assertTrue(ShadowLog.getLogsForTag("WorkerThread").isEmpty());
    }

    @Test
    public void savesTheSessionAudio() throws Exception {
        // The audio folder does not exist yet in the fresh temporary directory, so the save has to
        // create it.
        File file = new File(Files.createTempDirectory("speech").toFile(), "audio/saved.wav");
        SpeechParams params = new SpeechParams();
        params.setSaveAudioPath(file.getPath());
        Events.play(300, 0, 600, 8000, 0, 0);
        create().start(params);
        events.await("last");
        assertEquals(file.getPath(), events.ready.getAudioFile());

        byte[] saved = Files.readAllBytes(file.toPath());
        byte[] heard = events.audio.toByteArray();
        assertEquals("RIFF", new String(saved, 0, 4, "US-ASCII"));
        // A WAV file with the usual 44-byte header stores the data size little-endian in bytes 40
        // to 43. Only the three low bytes are read here, which is enough for bodies under 16 MiB:
        // for example, 64000 bytes (0x00FA00) are stored as 0x00, 0xFA, 0x00, 0x00.
        assertEquals(heard.length, (saved[40] & 0xff) | (saved[41] & 0xff) << 8 | (saved[42] & 0xff) << 16);
        // The body after the header must match, byte for byte, the audio that events.audio
        // collected.
        assertArrayEquals(heard, Arrays.copyOfRange(saved, 44, saved.length));
    }

    @Test
    public void sessionWithoutRecorderIsStoppedAtOnce() throws Exception {
        SpeechParams params = new SpeechParams();
        params.setUseRecorder(false);
        create().start(params);
        events.await("last");
        // There is no ready entry: without the recorder, the session goes straight to its last
        // result.
        assertEquals(Arrays.asList("init 0", "last"), events.log);
        assertEquals(0, lastResult().getJSONObject("result").getInt("audio_ms"));
    }

    @Test
    public void startFailuresAreReported() throws Exception {
        // The params object's toString is not JSON, and the test expects the start to report this
        // as 70902.
        create().start(new SpeechParams() {
            @Override
            public String toString() {
                return "not json";
            }
        });
        events.await("error 70902");

        // the engine's own error JSON, with the session's record id
        Events.play(0, 0);
        SpeechParams params = new SpeechParams();
        params.setAIType("unknown");
        engine.start(params);
        events.await("error 70910");
        assertNotNull(events.error.getRecordId());
        assertTrue(events.error.getError().contains("unknown"));
        // No last result and no second error may follow the aiType error.
        events.assertQuiet();
    }

    @Implements(AudioRecord.class)
    public static class UnavailableAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // AudioRecord.getMinBufferSize passes this ERROR on, so no buffer size can be found
            // for any format.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = UnavailableAudioRecord.class)
    public void unavailableRecorderIsReported() throws Exception {
        create().start(new SpeechParams());
        events.await("error 70901");
    }

    @Test
    public void failingRecorderIsReportedOnce() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        create().start(new SpeechParams());
        events.await("error 70903");
        // Every read fails, yet only one error may be reported.
        events.assertQuiet();
    }

    @Test
    public void timeoutsEndTheSessionWithOneError() throws Exception {
        Events.play(0, 0);
        SpeechParams params = new SpeechParams();
        params.setNoSpeechTimeout(300);
        create().start(params);
        events.await("error 70904");
        events.assertQuiet();

        // an error ends the session, so a new one starts; a tone longer than allowed
        Events.play(0, 8000);
        // The params object is reused, so the 300 ms no-speech timeout is switched off here; the
        // second session must then end on the one-second speech limit instead.
        params.setNoSpeechTimeout(0);
        params.setMaxSpeechTimeS(1);
        engine.start(params);
        events.await("error 70905");
        events.assertQuiet();
        // results is never cleared, so this shows that neither session delivered a result.
        assertTrue(events.results.isEmpty());
    }

    @Test
    public void cancelEndsTheSessionSilently() throws Exception {
        Events.play(0, 8000);
        create().start(new SpeechParams());
        // Waiting for begin makes the cancel hit a session that is in speech.
        events.await("begin");
        engine.cancel();
        events.assertQuiet();
        int buffers = events.buffers;
        Thread.sleep(100);
        // The buffer count stays the same over 100 ms, showing that recording stopped with the
        // cancel.
        assertEquals(buffers, events.buffers);

        engine.start(new SpeechParams());
        events.await("ready");
    }

    @Test
    public void releaseDestroysTheEngine() throws Exception {
        Events.play(0, 8000);
        create().start(new SpeechParams());
        events.await("ready");
        engine.release();
        engine.start(new SpeechParams());
        // Once the engine is released, a start reports nothing; the field is then nulled so that
        // @After does not release the engine again.
        events.assertQuiet();
        engine = null;
    }
}
