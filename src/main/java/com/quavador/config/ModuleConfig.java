package com.quavador.config;

/**
 * The base of a module's own config, set on the EngineConfig.
 */
public abstract class ModuleConfig {
}
