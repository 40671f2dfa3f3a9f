/*
 * Differs from SpeechParams only in its constructor defaults, which setters can still change.
 */
package com.quavador.speech;

/**
 * The params of a local wake-up session. It listens until the wake word ends it or the caller
 * stops it, so VAD is off unless the caller turns it on.
 */
public class LocalWakeupParams extends SpeechParams {
    public LocalWakeupParams() {
        setAIType("native");
        setVadEnable(false);
    }
}
