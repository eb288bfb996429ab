// Stand-in for the Paper API's org.bukkit.command.CommandSender (only the members the plugin calls).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {

    /** Legacy text with § colour codes. */
    void sendMessage(String message);

    /** Adventure's default does nothing; every sender shows the message. */
    @Override
    void sendMessage(Component message);

    String getName();

    boolean hasPermission(String name);
}
