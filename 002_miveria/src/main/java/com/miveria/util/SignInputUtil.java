/*
 * Collects one line of typed text from a player through chat. requestInput registers one shared
 * chat listener on first use, then through SchedulerUtil closes the inventory, prints the prompt,
 * stores a PendingInput keyed by UUID and schedules its expiry. The player's next chat message
 * claims that entry, is cancelled, trimmed and capped, and goes to the callback through
 * SchedulerUtil.runOnEntity. The callback gets "" for both "cancel" and timeout, and is not called
 * when cleanup, quit or shutdown drops the entry.
 */
package com.miveria.util;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class SignInputUtil {

    private SignInputUtil() {}

    /**
     * One pending request per player, in a ConcurrentHashMap because the chat handler runs on the
     * async chat thread while requestInput and the expiry run through SchedulerUtil.
     */
    private static final Map<UUID, PendingInput> ACTIVE = new ConcurrentHashMap<>();

    private record PendingInput(Consumer<String> callback, Plugin plugin, long createdAt) {}

    private static Listener chatListener;

    public static void requestInput(Player player, Plugin plugin, String instructionLine,
                                     String hintLine, Consumer<String> onComplete) {
        UUID uuid = player.getUniqueId();

        // A request made while another is pending is dropped, and its onComplete is never called.
        if (ACTIVE.containsKey(uuid)) {
            return;
        }

        ensureListenerRegistered(plugin);

        SchedulerUtil.runOnEntity(plugin, player, () -> {
            player.closeInventory();

            Component prompt = Component.text("").color(NamedTextColor.GRAY)
                .append(Component.text("▶ ", NamedTextColor.GOLD))
                .append(Component.text(instructionLine != null ? instructionLine : "Enter value", NamedTextColor.YELLOW)
                    .decoration(TextDecoration.BOLD, true));

            if (hintLine != null && !hintLine.isEmpty()) {
                prompt = prompt.append(Component.text(" (" + hintLine + ")", NamedTextColor.GRAY));
            }

            player.sendMessage(prompt);
            player.sendMessage(Component.text("  Type your answer in chat. Type ", NamedTextColor.GRAY)
                .append(Component.text("cancel", NamedTextColor.RED))
                .append(Component.text(" to go back.", NamedTextColor.GRAY)));

            PendingInput request = new PendingInput(onComplete, plugin, System.currentTimeMillis());
            ACTIVE.put(uuid, request);

            // Expiry uses a delay of 1200 via runOnEntityLater; remove(uuid, request) is atomic,
            // so either this task or the chat handler takes the entry and the callback runs at
            // most once.
            SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                // Only expire this request, not a newer one for the same player
                if (ACTIVE.remove(uuid, request)) {
                    player.sendMessage(Component.text("Input timed out.", NamedTextColor.RED));
                    request.callback.accept("");
                }
            }, 1200L);
        });
    }

    /**
     * Drops the request without calling its callback.
     */
    public static void cleanup(UUID playerId) {
        ACTIVE.remove(playerId);
    }

    public static boolean hasPendingInput(UUID playerId) {
        return ACTIVE.containsKey(playerId);
    }

    /**
     * Clears the listener field, so the next requestInput registers a fresh listener.
     */
    public static void shutdown() {
        if (chatListener != null) {
            HandlerList.unregisterAll(chatListener);
            chatListener = null;
        }
        ACTIVE.clear();
    }

    /**
     * Synchronized so that concurrent first requests register only one listener.
     */
    private static synchronized void ensureListenerRegistered(Plugin plugin) {
        if (chatListener != null) return;
        chatListener = new ChatInputListener();
        Bukkit.getPluginManager().registerEvents(chatListener, plugin);
    }

    private static class ChatInputListener implements Listener {
        /**
         * LOWEST runs before default-priority handlers, so the message is cancelled before they
         * see it.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onChat(AsyncChatEvent event) {
            UUID uuid = event.getPlayer().getUniqueId();

            // Removing the entry instead of reading it claims the request, so the expiry task's
            // remove(uuid, request) fails afterwards and sends no timeout message.
            PendingInput pending = ACTIVE.remove(uuid);
            if (pending == null) return;

            event.setCancelled(true);

            String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();

            // Compared after trim and without case, so "Cancel" also becomes "", the same value a
            // timeout delivers.
            if (input.equalsIgnoreCase("cancel")) {
                input = "";
            }

            // Caps the text at 100 characters; a 150-character message keeps its first 100.
            if (input.length() > 100) {
                input = input.substring(0, 100);
            }

            final String finalInput = input;
            Player p = event.getPlayer();
            // The callback is handed to SchedulerUtil instead of running on the async chat thread;
            // if the player went offline meanwhile, it is skipped.
            SchedulerUtil.runOnEntity(pending.plugin, p, () -> {
                if (p.isOnline()) {
                    pending.callback.accept(finalInput);
                }
            });
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Drops the request without calling the callback.
            ACTIVE.remove(event.getPlayer().getUniqueId());
        }
    }
}
