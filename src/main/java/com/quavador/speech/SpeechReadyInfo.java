/*
 * A plain holder filled through setters before onReadyForSpeech passes it on; SpeechExample prints
 * its record id and audio file, and Events keeps it in ready.
 */
package com.quavador.speech;

/**
 * What onReadyForSpeech tells: the session's record id, when recording started, and the file
 * the audio is saved to (null when none).
 */
public class SpeechReadyInfo {
    private String recordId;
    private long timestamp;
    private String audioFile;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }
}
