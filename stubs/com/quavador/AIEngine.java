/*
 * Stand-in for the native speech engine, a JNI library that this SDK does not ship. It recognizes
 * no words: it measures the 16-bit PCM it is fed and answers through the callback with JSON
 * messages computed from that audio.
 * - feed: {"volume": level in dB}; with "vadEnable" in the params, {"vad_status": 0|1|2} on each
 *   change (0 before speech, also first when the first buffer is speech, 1 while a spoken segment
 *   lasts, 2 after one ended).
 * - A session of type LocalWakeupParams takes each spoken segment as one more step of the wake
 *   word: {"result": {"vadState": 1, "wakeupValue": 0}} when a segment begins and
 *   {"result": {"vadState": 2, "wakeupValue": N}} when it ends, N the segments heard so far.
 * - stop: {"eof": 1, "result": {"audio_ms", "speech_ms", "segments"}}.
 * A segment begins with a buffer whose RMS level reaches SPEECH_LEVEL and ends after
 * END_SILENCE_MS of quieter audio, counted from the samples and the params' sampleRate.
 */
package com.quavador;

import com.quavador.common.AIConstant;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AIEngine {
    public interface aiengine_callback {
        int run(byte[] id, int type, byte[] data, int size);
    }

    static final double SPEECH_LEVEL = 1000;
    static final int END_SILENCE_MS = 300;
    static final int ERROR_AI_TYPE = 70910;

    private aiengine_callback callback;
    private byte[] recordId;
    private boolean vadEnable;
    private boolean wakeup;
    private int sampleRate;
    private long audioSamples;
    private long speechSamples;
    private long quietSamples;
    private boolean inSpeech;
    private int segments;
    private int vadStatus;

    public int init(EngineConfig config) {
        return config == null ? -1 : AIConstant.OPT_SUCCESS;
    }

    public String getName(int type) {
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            return "json";
        }
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            return "bin";
        }
        return null;
    }

    /** Returns the new session's record id, or null when the params are not JSON. */
    public String start(String paramsJson, aiengine_callback callback) {
        JSONObject params;
        try {
            params = new JSONObject(paramsJson);
        } catch (JSONException e) {
            return null;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        this.callback = callback;
        recordId = id.getBytes(StandardCharsets.UTF_8);
        vadEnable = params.optBoolean("vadEnable");
        wakeup = "LocalWakeupParams".equals(params.optString("type"));
        sampleRate = params.optInt("sampleRate", 16000);
        audioSamples = 0;
        speechSamples = 0;
        quietSamples = 0;
        inSpeech = false;
        segments = 0;
        vadStatus = -1;
        String aiType = params.optString("aiType");
        if (!aiType.equals("native") && !aiType.equals("cloud")) {
            send("{\"errid\": " + ERROR_AI_TYPE + ", \"error\": " + JSONObject.quote("unknown aiType: " + aiType) + "}");
        }
        return id;
    }

    public void feed(byte[] pcm) {
        if (callback == null) {
            return;
        }
        int samples = pcm.length / 2;
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double level = samples == 0 ? 0 : Math.sqrt(sum / samples);
        audioSamples += samples;
        send("{\"volume\": " + Math.round(20 * Math.log10(Math.max(level, 1))) + "}");

        if (level >= SPEECH_LEVEL) {
            quietSamples = 0;
            speechSamples += samples;
            if (!inSpeech) {
                inSpeech = true;
                segments++;
                sendWakeup(1, 0);
            }
        } else if (inSpeech) {
            quietSamples += samples;
            if (quietSamples * 1000 >= (long) END_SILENCE_MS * sampleRate) {
                inSpeech = false;
                sendWakeup(2, segments);
            }
        }
        int status = inSpeech ? 1 : segments == 0 ? 0 : 2;
        if (vadStatus < 0 && status > 0) {
            // VAD starts quiet: a session whose first buffer is speech still reports 0 first
            sendVad(0);
        }
        if (status != vadStatus) {
            sendVad(status);
        }
    }

    public void stop() {
        if (callback == null) {
            return;
        }
        send("{\"eof\": 1, \"result\": {\"audio_ms\": " + audioSamples * 1000 / sampleRate
                + ", \"speech_ms\": " + speechSamples * 1000 / sampleRate + ", \"segments\": " + segments + "}}");
        callback = null;
    }

    public void cancel() {
        callback = null;
    }

    public void destroy() {
        callback = null;
    }

    private void sendVad(int status) {
        vadStatus = status;
        if (vadEnable) {
            send("{\"vad_status\": " + status + "}");
        }
    }

    private void sendWakeup(int vadState, int wakeupValue) {
        if (wakeup) {
            send("{\"result\": {\"vadState\": " + vadState + ", \"wakeupValue\": " + wakeupValue + "}}");
        }
    }

    private void send(String message) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        callback.run(recordId, AIConstant.AIENGINE_MESSAGE_TYPE_JSON, data, data.length);
    }
}
