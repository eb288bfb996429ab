// Stand-in for the Paper API's org.bukkit.plugin.PluginLogger: the server's logger, with "[Name] " before each line.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {

    private final String prefix;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        // Ignores the plugin.yml prefix, which Bukkit uses when it is set.
        prefix = "[" + context.getDescription().getName() + "] ";
        if (context.getServer() != null) setParent(context.getServer().getLogger());
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
