package com.miveria.module;

/**
 * Represents a toggleable feature module within the auction house plugin.
 * Each module is enabled or disabled based on server configuration.
 */
public interface Module {

    /**
     * Returns the name of this module.
     *
     * @return the module name
     */
    String getName();

    /**
     * Returns whether this module is currently enabled.
     *
     * @return true if the module is enabled
     */
    boolean isEnabled();

    /**
     * Called when the module is enabled. Perform any setup or initialization here.
     */
    void onEnable();

    /**
     * Called when the module is disabled. Perform any cleanup or teardown here.
     */
    void onDisable();
}
