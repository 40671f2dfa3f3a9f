/*
 * Session events for a SpeechEngine's caller; in SpeechExample and Events, a result marked last or
 * an error ends the session.
 */
package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * What SpeechEngine reports to its caller.
 */
public interface SpeechCallback {
    void onInit(int status);

    void onBeginningOfSpeech();

    void onBufferReceived(byte[] buffer, long elapsed);

    void onEndOfSpeech();

    void onError(AIError error);

    void onReadyForSpeech(SpeechReadyInfo info);

    void onResults(AIResult result);

    void onVolumeChanged(float volume);
}
