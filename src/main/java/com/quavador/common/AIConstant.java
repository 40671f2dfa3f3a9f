/*
 * Holds the status and message-type codes shared by the engine and its results; the private
 * constructor keeps the class from being instantiated.
 */
package com.quavador.common;

public final class AIConstant {
    /** Status of an engine operation that succeeded. */
    public static final int OPT_SUCCESS = 0;
    /** A message of the engine that holds JSON text. */
    public static final int AIENGINE_MESSAGE_TYPE_JSON = 1;
    /** A message of the engine that holds binary data. */
    public static final int AIENGINE_MESSAGE_TYPE_BIN = 2;

    private AIConstant() {
    }
}
