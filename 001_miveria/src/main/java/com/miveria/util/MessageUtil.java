/*
 * Builds chat components from MiniMessage strings under messages.* in the config, fills {name}
 * placeholders, prepends the configured prefix and sends the result to any command sender.
 */
package com.miveria.util;

import com.miveria.AuctionHousePlugin;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

public final class MessageUtil {
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private final AuctionHousePlugin plugin;

    public MessageUtil(AuctionHousePlugin plugin) { this.plugin = plugin; }

    public Component prefix() { return MINI.deserialize(plugin.getConfig().getString("messages.prefix", "")); }

    public Component line(String key) { return line(key, Map.of()); }

    public Component line(String key, Map<String, String> placeholders) {
        // A missing key falls back to the key itself in red, so an absent message shows its key
        // rather than nothing.
        String raw = plugin.getConfig().getString("messages." + key, "<red>" + key);
        for (Map.Entry<String, String> entry : placeholders.entrySet())
            raw = raw.replace("{" + entry.getKey() + "}", MINI.escapeTags(entry.getValue()));
        return prefix().append(MINI.deserialize(raw));
    }

    public void send(CommandSender sender, String key) { sender.sendMessage(line(key)); }
    public void send(CommandSender sender, String key, Map<String, String> placeholders) { sender.sendMessage(line(key, placeholders)); }

    public Component deserialize(String miniMessage) { return MINI.deserialize(miniMessage); }
}
