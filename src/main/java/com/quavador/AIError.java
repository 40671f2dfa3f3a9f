/*
 * Holds an error id, its text and an optional record id, built from plain values or by parsing the
 * engine's error JSON; toString writes the same fields back out as JSON.
 */
package com.quavador;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported to the caller: its error id, its text and the record id of the session.
 */
public class AIError {
    private int errId;
    private String error;
    private String recordId;

    public AIError(int errId, String error) {
        this(errId, error, null);
    }

    public AIError(int errId, String error, String recordId) {
        this.errId = errId;
        this.error = error;
        this.recordId = recordId;
    }

    /**
     * Reads 'errid' and 'error' from the engine's error JSON, at top level or inside 'result'.
     */
    public AIError(String json, String recordId) {
        this.recordId = recordId;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The nested "result" object is used only when the top level lacks "errid", e.g.
            // {"result":{"errid":5,"error":"x"}} gives 5 and "x".
            if (!jsonObject.has("errid") && jsonObject.has("result")) {
                jsonObject = jsonObject.getJSONObject("result");
            }
            // optInt gives 0 when the key is absent.
            errId = jsonObject.optInt("errid");
            error = jsonObject.optString("error");
        } catch (JSONException e) {
            // Text that is not JSON becomes the message itself, and errId stays 0.
            error = json;
        }
    }

    public int getErrId() {
        return errId;
    }

    public String getError() {
        return error;
    }

    public String getRecordId() {
        return recordId;
    }

    @Override
    public String toString() {
        try {
            // putOpt skips a null record id, so such errors print only errId and error.
            return new JSONObject().put("errId", errId).put("error", error).putOpt("recordId", recordId).toString();
        } catch (JSONException e) {
            return errId + ": " + error;
        }
    }
}
