/*
 * create checks that the device can record at the rate; start launches a thread that feeds each
 * read to the listener; stop or release clears a flag that thread checks between reads, and the
 * thread then stops and frees the AudioRecord.
 */
package com.quavador.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.quavador.AISampleRate;

import java.io.IOException;

/**
 * Records 16-bit mono PCM from the microphone with android.media.AudioRecord, reading on a
 * thread of its own.
 */
public class AIAudioRecorder implements AudioRecorder {
    private final AudioRecord audioRecord;
    private final int sampleRate;
    /**
     * Bytes per read: the device's minimum buffer, while the AudioRecord itself gets twice this.
     */
    private final int bufferSize;
    private RecorderListener listener;
    private Thread thread;
    private volatile boolean reading = false;
    /**
     * Once set, no error or stopped callback reaches the listener.
     */
    private volatile boolean released = false;

    private AIAudioRecorder(AudioRecord audioRecord, int sampleRate, int bufferSize) {
        this.audioRecord = audioRecord;
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
    }

    /** Returns null when the device cannot be initialized at that rate. */
    public static AIAudioRecorder create(AISampleRate rate) {
        int sampleRate = rate.getValue();
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A zero or negative size is an error code from getMinBufferSize, meaning the rate or
        // format is not supported.
        if (bufferSize <= 0) {
            return null;
        }
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        } catch (RuntimeException e) {
            return null;
        }
        // A constructed AudioRecord can still be unusable; it is released here because no caller
        // will own it.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return null;
        }
        return new AIAudioRecorder(audioRecord, sampleRate, bufferSize);
    }

    @Override
    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean start() {
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            return false;
        }
        // startRecording can return without an exception yet not be recording; this state check
        // catches that.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return false;
        }
        reading = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // read calls the listener without a null check, so setListener has to come before
                // start.
                read();
            }
        }, "AIAudioRecorder");
        thread.start();
        return true;
    }

    private void read() {
        listener.onRecordStarted();
        // One buffer is reused for every read, so a listener that keeps the bytes must copy them.
        byte[] buffer = new byte[bufferSize];
        while (reading) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read < 0) {
                reading = false;
                if (!released) {
                    listener.onRecordError(new IOException("AudioRecord.read returned " + read));
                }
            } else if (read > 0 && reading) {
                listener.onBufferReceived(buffer, read);
            }
        }
        audioRecord.stop();
        audioRecord.release();
        if (!released) {
            listener.onRecordStopped();
        }
    }

    @Override
    public void stop() {
        reading = false;
    }

    @Override
    public void release() {
        released = true;
        reading = false;
        // With no reading thread, nothing else would free the AudioRecord, so it is freed here.
        if (thread == null) {
            audioRecord.release();
        }
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getMaxDataSize(int seconds) {
        // 2 bytes per 16-bit mono sample, e.g. 60 seconds at 16000 Hz is 1,920,000 bytes.
        return seconds * sampleRate * 2;
    }
}
