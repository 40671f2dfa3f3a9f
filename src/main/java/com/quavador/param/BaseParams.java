/*
 * Each params subclass is known by its simple class name, e.g. "LocalWakeupParams".
 */
package com.quavador.param;

/**
 * The base of the params a session is started with.
 */
public abstract class BaseParams {
    /** The params' type name, which the engine keeps for each record id. */
    public String getType() {
        return getClass().getSimpleName();
    }
}
