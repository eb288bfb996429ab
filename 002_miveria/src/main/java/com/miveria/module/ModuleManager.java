package com.miveria.module;

import com.miveria.AuctionHousePlugin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps registered modules by name and asks the config, not the module, whether each one is
 * enabled.
 */
public class ModuleManager {

    private final AuctionHousePlugin plugin;
    /**
     * Linked map keeps registration order for getModules and disableAll; a second module with the
     * same name replaces the first.
     */
    private final Map<String, Module> modules = new LinkedHashMap<>();

    public ModuleManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers a module and calls its onEnable method if the module is enabled
     * in the configuration. Modules that are disabled in config are still
     * registered but will not have onEnable called.
     */
    public void registerModule(Module module) {
        // Registered before the enabled check, so a disabled module can still be found by
        // getModule.
        modules.put(module.getName(), module);

        if (plugin.getAuctionConfig().isModuleEnabled(module.getName())) {
            module.onEnable();
        }
    }

    /**
     * Checks if a named module is enabled by looking it up in the config.
     *
     * @param name the module name to check
     * @return true if the module is enabled in config
     */
    public boolean isEnabled(String name) {
        // Reads the config on each call, so the result can differ from whether onEnable actually
        // ran at registration.
        return plugin.getAuctionConfig().isModuleEnabled(name);
    }

    /**
     * Returns the registered module instance by name.
     *
     * @param name the module name to look up
     * @return the Module, or null if not registered
     */
    public Module getModule(String name) {
        return modules.get(name);
    }

    /**
     * Returns all registered modules.
     *
     * @return a collection view of all registered modules
     */
    public Collection<Module> getModules() {
        return modules.values();
    }

    /**
     * Calls onDisable() on ALL registered modules.
     * Should be called during plugin shutdown regardless of enabled state.
     */
    public void disableAll() {
        // Calls onDisable even on modules whose onEnable never ran, so onDisable must cope with a
        // module that was never set up.
        for (Module module : modules.values()) {
            module.onDisable();
        }
    }
}
