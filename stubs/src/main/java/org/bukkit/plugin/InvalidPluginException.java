// Stand-in for the Paper API's org.bukkit.plugin.InvalidPluginException: a plugin that cannot be loaded.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {

    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
