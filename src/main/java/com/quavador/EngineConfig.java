/*
 * Bundles what an engine is built with: a Context, a VAD switch and an optional module config.
 */
package com.quavador;

import android.content.Context;

import com.quavador.config.ModuleConfig;

/**
 * The engine's settings: the application context, whether sessions may use VAD, and the
 * module's own config (such as a WakeupConfig).
 */
public class EngineConfig {
    private Context context;
    /**
     * VAD is allowed unless the caller turns it off.
     */
    private boolean vadAllowed = true;
    /**
     * Stays null until setModuleConfig is called.
     */
    private ModuleConfig moduleConfig;

    public EngineConfig(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isVadAllowed() {
        return vadAllowed;
    }

    public void setVadAllowed(boolean vadAllowed) {
        this.vadAllowed = vadAllowed;
    }

    public ModuleConfig getModuleConfig() {
        return moduleConfig;
    }

    public void setModuleConfig(ModuleConfig moduleConfig) {
        this.moduleConfig = moduleConfig;
    }
}
