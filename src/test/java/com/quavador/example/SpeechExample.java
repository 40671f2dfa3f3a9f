/*
 * Runs a full session under Robolectric: the WAV's samples feed ShadowAudioRecord as the
 * microphone, a SpeechEngine runs with default SpeechParams, and a latch released by the last
 * result or an error ends the wait. Each callback is printed, and the engine is released at the
 * end.
 */
package com.quavador.example;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineConfig;
import com.quavador.speech.SpeechCallback;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechParams;
import com.quavador.speech.SpeechReadyInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays a WAV file (16-bit mono PCM, 16 kHz) into the microphone, runs one recognition
 * session with VAD and prints each callback:
 * mvn -B -q test -Dtest=SpeechExample -Daudio=speech.wav -Dsave=target/saved.wav
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechExample {

    @Test
    public void run() throws Exception {
        String audio = System.getProperty("audio");
        // Fails at once when the file is missing, rather than recording nothing.
        if (audio == null || !new File(audio).isFile()) {
            fail("No WAV file to play: give one with -Daudio=FILE (now " + audio + ")");
        }
        final byte[] pcm = readPcm(new File(audio));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position;

            // The file at its own pace, then silence, so that VAD can end the speech.
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // 16 kHz of 16-bit mono is 32 bytes per millisecond, so sleeping size/32 ms
                    // paces reads at real time, e.g. a 3200-byte read waits 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Bytes still unplayed, at most size; 0 once the file is used up.
                int read = Math.max(0, Math.min(size, pcm.length - position));
                System.arraycopy(pcm, position, data, offset, read);
                // The rest of the buffer is zeroed, so after the file every read is pure silence.
                Arrays.fill(data, offset + read, offset + size, (byte) 0);
                position += read;
                // Always reports a full read, so the recorder never sees a short or failed read.
                return size;
            }
        });

        // Counted down by the last result or an error, whichever comes first; later countDown
        // calls change nothing.
        final CountDownLatch done = new CountDownLatch(1);
        SpeechEngine engine = new SpeechEngine(new SpeechCallback() {
            @Override
            public void onInit(int status) {
                System.out.println("onInit: status " + status);
            }

            @Override
            public void onReadyForSpeech(SpeechReadyInfo info) {
                System.out.println("onReadyForSpeech: record id " + info.getRecordId() + ", audio file " + info.getAudioFile());
            }

            @Override
            public void onBufferReceived(byte[] buffer, long elapsed) {
                System.out.println("onBufferReceived: " + buffer.length + " bytes at " + elapsed + " ms");
            }

            @Override
            public void onVolumeChanged(float volume) {
                System.out.println("onVolumeChanged: " + volume);
            }

            @Override
            public void onBeginningOfSpeech() {
                System.out.println("onBeginningOfSpeech");
            }

            @Override
            public void onEndOfSpeech() {
                System.out.println("onEndOfSpeech");
            }

            @Override
            public void onResults(AIResult result) {
                System.out.println("onResults: " + (result.isLast() ? "last " : "") + result.getResultObject());
                if (result.isLast()) {
                    done.countDown();
                }
            }

            @Override
            public void onError(AIError error) {
                System.out.println("onError: " + error.getErrId() + " " + error.getError());
                done.countDown();
            }
        }, new EngineConfig(RuntimeEnvironment.getApplication()));

        SpeechParams params = new SpeechParams();
        // A missing -Dsave property gives null, so no audio is saved.
        params.setSaveAudioPath(System.getProperty("save"));
        engine.start(params);
        // Waits at most two minutes; a false from await fails the test.
        assertTrue("no last result or error within two minutes", done.await(2, TimeUnit.MINUTES));
        // Reached only when the wait succeeded, since a failed assertion throws.
        engine.release();
    }

    /** The samples of a WAV file's data chunk. */
    static byte[] readPcm(File file) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 12-byte RIFF header ("RIFF", size, "WAVE") to the first chunk.
        wav.position(12);
        while (wav.remaining() >= 8) {
            byte[] id = new byte[4];
            wav.get(id);
            // Chunk sizes are little-endian, hence the byte order set on the buffer.
            int size = wav.getInt();
            if (new String(id, "US-ASCII").equals("data")) {
                // Capped at what is left, so a file cut short yields its partial data rather than
                // an underflow.
                byte[] pcm = new byte[Math.min(size, wav.remaining())];
                wav.get(pcm);
                return pcm;
            }
            // Chunks are padded to even length, so an odd size skips one extra byte, e.g. a
            // 17-byte chunk advances 18.
            wav.position(wav.position() + size + (size & 1));
        }
        throw new IllegalArgumentException(file + " has no data chunk");
    }
}
