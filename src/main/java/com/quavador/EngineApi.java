/*
 * The lifecycle an engine exposes: start a session with params, then stop, cancel or release it.
 */
package com.quavador;

import com.quavador.param.BaseParams;

/**
 * What an engine offers its caller.
 */
public interface EngineApi {
    String getTypeName(int type);

    void start(BaseParams params);

    void stop();

    void cancel();

    void release();
}
