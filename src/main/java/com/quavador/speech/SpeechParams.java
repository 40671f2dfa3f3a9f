/*
 * Each setter fills one field and toString writes every field as JSON; the save path also sets a
 * folder shared by all instances, which checkAudioPath creates when asked.
 */
package com.quavador.speech;

import android.media.AudioFormat;

import com.quavador.AISampleRate;
import com.quavador.common.AILog;
import com.quavador.param.BaseParams;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The params of a recognition session. toString() gives the JSON handed to the engine.
 */
public class SpeechParams extends BaseParams {
    /** The folder of the save path set last; checkAudioPath makes sure it exists. */
    private static File audioDir;

    /**
     * Local sessions use "native", as LocalWakeupParams sets.
     */
    private String aiType = "cloud";
    private boolean useRecorder = true;
    private boolean vadEnable = true;
    private String deviceId = "";
    private int networkQuality;
    /**
     * Defaults to 16 kHz; toString writes its value in hertz, e.g. 16000.
     */
    private AISampleRate sampleRate = AISampleRate.SAMPLE_RATE_16K;
    private String saveAudioPath;
    /** Milliseconds without speech before a VAD session ends with an error; 0 or less: no limit. */
    private int noSpeechTimeout = 5000;
    /** Seconds of audio a session may record at most; 0 or less: no limit. */
    private int maxSpeechTimeS = 60;

    /** Makes the folder of the save path if it is not there. */
    public static void checkAudioPath() {
        // Copied into a local so that the null check and mkdirs see the same folder.
        File dir = audioDir;
        // Nothing happens when no path was ever set or the folder exists; a failed mkdirs is only
        // logged.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            AILog.warn("SpeechParams", "cannot make " + dir);
        }
    }

    /** The encoding of the recorded audio: 16-bit PCM. */
    public static int getAudioFormat() {
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    /** "cloud" or "native" (a local session). */
    public String getAIType() {
        return aiType;
    }

    public void setAIType(String aiType) {
        this.aiType = aiType;
    }

    public boolean isUseRecorder() {
        return useRecorder;
    }

    public void setUseRecorder(boolean useRecorder) {
        this.useRecorder = useRecorder;
    }

    public boolean isVadEnable() {
        return vadEnable;
    }

    public void setVadEnable(boolean vadEnable) {
        this.vadEnable = vadEnable;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * There is no getter; the value reaches the engine only through toString.
     */
    public void setNetworkQuality(int networkQuality) {
        this.networkQuality = networkQuality;
    }

    public AISampleRate getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getSaveAudioPath() {
        return saveAudioPath;
    }

    public void setSaveAudioPath(String saveAudioPath) {
        this.saveAudioPath = saveAudioPath;
        // A null path clears the saved path but leaves audioDir as the last folder set.
        if (saveAudioPath != null) {
            // getAbsoluteFile first, so a bare name such as "saved.wav" gives the working
            // directory instead of a null parent, and "target/saved.wav" gives the absolute target
            // folder.
            audioDir = new File(saveAudioPath).getAbsoluteFile().getParentFile();
        }
    }

    public int getNoSpeechTimeout() {
        return noSpeechTimeout;
    }

    public void setNoSpeechTimeout(int noSpeechTimeout) {
        this.noSpeechTimeout = noSpeechTimeout;
    }

    public int getMaxSpeechTimeS() {
        return maxSpeechTimeS;
    }

    public void setMaxSpeechTimeS(int maxSpeechTimeS) {
        this.maxSpeechTimeS = maxSpeechTimeS;
    }

    @Override
    public String toString() {
        try {
            // getType gives the subclass's simple name, so LocalWakeupParams writes
            // "LocalWakeupParams"; putOpt leaves out a null save path.
            return new JSONObject()
                    .put("type", getType())
                    .put("aiType", aiType)
                    .put("useRecorder", useRecorder)
                    .put("vadEnable", vadEnable)
                    .put("deviceId", deviceId)
                    .put("networkQuality", networkQuality)
                    .put("sampleRate", sampleRate.getValue())
                    .putOpt("saveAudioPath", saveAudioPath)
                    .put("noSpeechTimeout", noSpeechTimeout)
                    .put("maxSpeechTimeS", maxSpeechTimeS)
                    .toString();
        } catch (JSONException e) {
            // Wrapped unchecked so callers of toString need not handle a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
