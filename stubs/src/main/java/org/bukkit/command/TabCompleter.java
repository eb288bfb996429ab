// Stand-in for the Paper API's org.bukkit.command.TabCompleter.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    /** The completions for the last argument, or null for the server's default (player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
