/*
 * Carries one engine result to the caller through setters; only resultObject, recordId and last
 * can be read back, while timestamp and resultType appear only in toString.
 */
package com.quavador;

/**
 * A result of the engine: the JSON text (or the bytes of a binary message), its record id,
 * timestamp and message type, and whether it is the session's last result.
 */
public class AIResult {
    private Object resultObject;
    private String recordId;
    private long timestamp;
    private int resultType;
    private boolean last;

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public boolean isLast() {
        return last;
    }

    /**
     * Set on the session's final result; SpeechExample and Events wait on it to know the session
     * is over.
     */
    public void setLast(boolean last) {
        this.last = last;
    }

    @Override
    public String toString() {
        return "AIResult{recordId=" + recordId + ", timestamp=" + timestamp + ", resultType=" + resultType
                + ", last=" + last + ", resultObject=" + resultObject + "}";
    }
}
