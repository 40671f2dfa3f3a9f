/*
 * Parses a result's JSON once and keeps its "eof" field.
 */
package com.quavador.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the fields of an engine result.
 */
public class JSONResultParser {
    private int eof;

    public JSONResultParser(String json) {
        try {
            // A missing field gives 0; text that is not JSON is logged and leaves eof at 0 as
            // well.
            eof = new JSONObject(json).optInt("eof");
        } catch (JSONException e) {
            AILog.warn("JSONResultParser", "not a JSON result: " + json);
        }
    }

    /** 1 when the result is the session's last. */
    public int getEof() {
        return eof;
    }
}
