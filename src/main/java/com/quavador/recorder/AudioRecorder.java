/*
 * The contract between a session and its audio source: set a listener, start, then stop or
 * release, with audio at getSampleRate.
 */
package com.quavador.recorder;

/**
 * A source of 16-bit mono PCM.
 */
public interface AudioRecorder {
    void setListener(RecorderListener listener);

    /** Starts reading; false when recording does not start. */
    boolean start();

    /** Ends reading; onRecordStopped follows. */
    void stop();

    /** Frees the device; no onRecordStopped follows. */
    void release();

    int getSampleRate();

    /** The byte count of that many seconds of audio. */
    int getMaxDataSize(int seconds);
}
