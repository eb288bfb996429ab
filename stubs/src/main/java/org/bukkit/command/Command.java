// Stand-in for the Paper API's org.bukkit.command.Command (only what the plugin and the stand-in server use).
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;

    protected Command(String name, List<String> aliases) {
        // Aliases are ignored here; Bukkit's Command keeps them.
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
