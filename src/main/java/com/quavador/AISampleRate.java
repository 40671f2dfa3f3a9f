/*
 * Maps each allowed recording rate to its value in hertz, which SpeechParams and AIAudioRecorder
 * read through getValue.
 */
package com.quavador;

/**
 * The sample rates a session may record at.
 */
public enum AISampleRate {
    SAMPLE_RATE_8K(8000),
    SAMPLE_RATE_16K(16000);

    private final int value;

    AISampleRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
