/*
 * A plain holder of the two wake-up settings, defaulting to a visible wake-up with method 1.
 */
package com.quavador.config;

/**
 * How local wake-up results reach the caller. A visible wake-up with method 1 delivers only a
 * wakeupValue of 3 and cancels the session above 3; method 2 also delivers the value above 3,
 * as the last result, before it cancels. A wake-up that is not visible delivers each value.
 */
public class WakeupConfig extends ModuleConfig {
    private boolean visibleWakeup = true;
    private int wakeupMethod = 1;

    public boolean isVisibleWakeup() {
        return visibleWakeup;
    }

    public void setVisibleWakeup(boolean visibleWakeup) {
        this.visibleWakeup = visibleWakeup;
    }

    public int getWakeupMethod() {
        return wakeupMethod;
    }

    public void setWakeupMethod(int wakeupMethod) {
        this.wakeupMethod = wakeupMethod;
    }
}
