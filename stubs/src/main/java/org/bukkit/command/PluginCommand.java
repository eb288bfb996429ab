// Stand-in for the Paper API's org.bukkit.command.PluginCommand: a plugin.yml command run by its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String usage, Plugin owner) {
        super(name, aliases);
        this.owner = owner;
        this.usage = usage;
        this.executor = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? owner : executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; like Bukkit, a false result sends the usage line from plugin.yml. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException here and then stops senders lacking the command's
        // permission; this stub does neither.
        if (!owner.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "' while " + owner.getName() + " is disabled");
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && usage != null && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    /** The completer's answer, else the executor's if it completes too; null means the server's default. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer != null) return completer.onTabComplete(sender, this, alias, args);
        return executor instanceof TabCompleter t ? t.onTabComplete(sender, this, alias, args) : null;
    }
}
