/*
 * In AIAudioRecorder the calls come as started, then buffers, then stopped; an error, if any,
 * comes just before stopped.
 */
package com.quavador.recorder;

/**
 * What a recorder reports, from its own thread.
 */
public interface RecorderListener {
    void onRecordStarted();

    void onRecordError(Exception exception);

    /** The first bufferReadResult bytes of buffer hold the audio read. */
    void onBufferReceived(byte[] buffer, int bufferReadResult);

    void onRecordStopped();
}
