/*
 * Suggests completions for the auction command from the number of arguments typed so far and the
 * earlier words. Fixed words come from literals and the two constant lists. Cancel suggestions
 * come from the player's own auctions, and the transactions and return subcommands suggest online
 * player names. ProFeatures is asked for extra entries at the root, under admin and for unknown
 * first words. Each result is cut down to entries that start with the word being typed.
 */
package com.miveria.command;

import com.miveria.AuctionHousePlugin;
import com.miveria.model.Auction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AuctionTabCompleter implements TabCompleter {

    private final AuctionHousePlugin plugin;

    /**
     * Admin subcommands that are always offered at the second position, before any extras that
     * ProFeatures adds.
     */
    private static final List<String> ADMIN_SUBS_CORE = Arrays.asList(
            "reload", "transactions", "lookup", "purge", "stats", "forcecancel", "return", "import"
    );

    private static final List<String> IMPORT_SOURCES = Arrays.asList(
            "crazyauctions", "zauctionhouse", "fadah", "akarian"
    );

    public AuctionTabCompleter(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                       String alias, String[] args) {
        // Console and other non-player senders get an empty list, because later branches need the
        // player's UUID and permissions.
        if (!(sender instanceof Player player)) return List.of();
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            completions.addAll(Arrays.asList("sell", "cancel", "search", "active", "help", "claim"));
            // Add any root subcommands supplied by the Pro features.
            List<String> proSubs = plugin.getProFeatures().getTabCompletions("root", args, plugin);
            // Null means ProFeatures has nothing to add, so the core words stay as they are.
            if (proSubs != null) {
                completions.addAll(proSubs);
            }
            // "admin" is suggested only to holders of this permission, although the later admin
            // branches themselves never check it.
            if (player.hasPermission("auction.admin")) {
                completions.add("admin");
            }
            return filter(completions, args[0]);
        }
        if (args.length == 2) {
            // The first word is lowercased, so "SELL" and "sell" reach the same branch.
            switch (args[0].toLowerCase()) {
                case "sell" -> completions.add("<price>");
                case "cancel" -> {
                    // Suggests the IDs of this player's auctions as text, so for example IDs 12
                    // and 40 become "12" and "40".
                    for (Auction a : plugin.getAuctionManager().getPlayerAuctions(player.getUniqueId())) {
                        completions.add(String.valueOf(a.getId()));
                    }
                }
                case "search" -> completions.add("<keyword>");
                case "admin" -> {
                    completions.addAll(ADMIN_SUBS_CORE);
                    List<String> proCompletions = plugin.getProFeatures().getTabCompletions("admin", args, plugin);
                    if (proCompletions != null) {
                        completions.addAll(proCompletions);
                    }
                }
                // Any other first word, including subcommands that only ProFeatures handles, takes
                // its second-word suggestions from ProFeatures under that lowercased word.
                default -> {
                    List<String> proCompletions = plugin.getProFeatures().getTabCompletions(args[0].toLowerCase(), args, plugin);
                    if (proCompletions != null) {
                        completions.addAll(proCompletions);
                    }
                }
            }
            return filter(completions, args[1]);
        }
        if (args.length == 3) {
            switch (args[0].toLowerCase()) {
                case "sell" -> completions.add("[amount]");
                case "admin" -> {
                    switch (args[1].toLowerCase()) {
                        // Suggests only online player names.
                        case "transactions", "return" -> plugin.getServer().getOnlinePlayers()
                                .forEach(p -> completions.add(p.getName()));
                        case "lookup", "forcecancel" -> completions.add("<auction-id>");
                        // Preset numbers offered as purge arguments.
                        case "purge" -> completions.addAll(Arrays.asList("7", "14", "30", "90"));
                        case "import" -> completions.addAll(IMPORT_SOURCES);
                    }
                }
            }
            return filter(completions, args[2]);
        }
        if (args.length == 4) {
            // At the fourth position only "admin transactions" gets a suggestion, the "<page>"
            // placeholder.
            switch (args[0].toLowerCase()) {
                case "admin" -> {
                    if (args[1].equalsIgnoreCase("transactions")) {
                        completions.add("<page>");
                    }
                }
            }
            return filter(completions, args[3]);
        }
        // With five or more arguments nothing is added, so an empty list is returned.
        return completions;
    }

    private List<String> filter(List<String> completions, String prefix) {
        // An empty or null prefix keeps every entry.
        if (prefix == null || prefix.isEmpty()) return completions;
        String lower = prefix.toLowerCase();
        // Matching ignores case, so the prefix "SE" over ["sell", "cancel", "search"] gives
        // ["sell", "search"].
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(lower))
                .collect(Collectors.toList());
    }
}
