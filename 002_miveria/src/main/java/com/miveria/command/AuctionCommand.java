/*
 * Routes a player's auction command to browsing, selling, cancelling, searching, claiming and
 * administrative actions. onCommand rejects non-players, then applies a world gate, a WorldGuard
 * region gate and a module gate before switching on the first argument. Each handler checks its
 * own permission and module flag and replies through Messages keys. Selling parses a price and an
 * amount, checks them against the held stack or similar stacks, then either opens a confirmation
 * GUI or calls AuctionManager.createAuction directly; the static doSellPublic lets other code
 * reuse that same creation path. Admin subcommands that read or write storage run in an async task
 * and then hop to the player's entity scheduler to reply.
 */
package com.miveria.command;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.Messages;
import com.miveria.gui.AuctionGui;
import com.miveria.gui.FilterState;
import com.miveria.gui.SellConfirmationGui;
import com.miveria.hook.WorldGuardHook;
import com.miveria.model.Auction;
import com.miveria.model.AuctionStatus;
import com.miveria.model.ExpiredItem;
import com.miveria.model.MarketStats;
import com.miveria.model.Transaction;
import com.miveria.util.MoneyUtil;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.TimeUtil;
import com.miveria.webhook.DiscordWebhookManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Registered as the command's executor. Its only state is the plugin reference, so each call reads
 * the current config, managers and storage from the plugin.
 */
public class AuctionCommand implements CommandExecutor {

    /**
     * Source of every manager, config and storage object used below. doSellPublic builds
     * short-lived instances around the same plugin.
     */
    private final AuctionHousePlugin plugin;

    public AuctionCommand(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command-block senders get only the player-only message, because every
        // handler needs a Player's inventory, world and permissions.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.prefixed("player-only"));
            return true;
        }

        // ── Block disabled worlds ──
        if (!plugin.getAuctionConfig().isWorldAllowed(player.getWorld().getName())) {
            // This runs before any argument is read, so every subcommand is refused in a
            // disallowed world, including help and admin.
            Messages.sendMessage(player, "world-restricted");
            return true;
        }

        // ── WorldGuard hook ──
        if (plugin.isWorldGuardHooked()) {
            // Any exception from the region check is swallowed and execution continues, so an
            // error in the hook lets the command through instead of blocking it.
            try {
                if (!WorldGuardHook.canUseAH(player)) {
                    Messages.sendMessage(player, "world-restricted");
                    return true;
                }
            } catch (Exception ignored) {}
        }

        // A bare command goes straight to handleOpen and skips the module gate below; handleOpen
        // picks the GUI or the chat list itself.
        if (args.length == 0) {
            return handleOpen(player);
        }

        // Only the subcommand is lowercased, so 'SELL' and 'sell' match the same branch; later
        // arguments keep their case.
        String sub = args[0].toLowerCase();

        // Without the GUI module, only the admin subcommand or admins may continue
        if (plugin.getAuctionConfig().isModuleEnabled("gui") || sub.equals("admin") || player.hasPermission("auction.admin")) {
            // GUI module enabled, or admin has full access
        } else {
            // Reached only when the gui module is off, the subcommand is not admin and the player
            // lacks auction.admin. For example, '/ah sell 10' from a regular player with the GUI
            // disabled stops here.
            Messages.sendMessage(player, "module-disabled");
            return true;
        }

        // Each branch sends its own feedback. Names not listed fall to the default branch, where
        // pro features get the first chance to handle them.
        switch (sub) {
            case "sell" -> handleSell(player, args);
            case "cancel" -> handleCancel(player, args);
            case "search" -> {
                // Support /ah search <query>
                if (!player.hasPermission("auction.use") || !player.hasPermission("auction.search")) {
                    // Both auction.use and auction.search are needed for this inline search.
                    Messages.sendMessage(player, "no-permission");
                    return true;
                }
                if (!plugin.getAuctionConfig().isModuleEnabled("search")) {
                    Messages.sendMessage(player, "module-disabled");
                    return true;
                }
                // Arguments after 'search' are rejoined with single spaces, so '/ah search diamond
                // sword' stores 'diamond sword'. With no query, the stored filter is left
                // untouched and the GUI opens with whatever it already held.
                if (args.length >= 2) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i < args.length; i++) {
                        if (i > 1) sb.append(" ");
                        sb.append(args[i]);
                    }
                    // The filter comes from FilterManager keyed by the player's UUID, so the
                    // AuctionGui opened next can read the query from the same per-player state.
                    FilterState state = plugin.getFilterManager().getFilter(player.getUniqueId());
                    state.setSearchQuery(sb.toString());
                }
                // The GUI opens here even when the GUI module is disabled, provided the player got
                // past the admin gate above.
                AuctionGui.open(player, plugin, 0);
            }
            case "active" -> handleActive(player);
            case "help" -> handleHelp(player);
            case "claim" -> handleClaim(player);
            case "admin" -> handleAdmin(player, args);
            default -> {
                // handleCommand returns false when no pro feature claims the subcommand. The main
                // view then opens as a fallback, so a mistyped subcommand still opens the auction
                // house, subject to the auction.use check there.
                if (!plugin.getProFeatures().handleCommand(player, sub, args, plugin)) {
                    handleOpen(player);
                }
            }
        }
        return true;
    }

    /**
     * The boolean exists only to serve as onCommand's return value and is true on every path.
     */
    private boolean handleOpen(Player player) {
        if (!player.hasPermission("auction.use")) {
            Messages.sendMessage(player, "no-permission");
            return true;
        }

        // With the gui module on, the GUI opens at page 0. Otherwise every active auction is
        // printed to chat in one pass, without paging.
        if (plugin.getAuctionConfig().isModuleEnabled("gui")) {
            AuctionGui.open(player, plugin, 0);
        } else {
            // Fallback to chat listing when GUI is disabled
            List<Auction> auctions = plugin.getAuctionManager().getActiveAuctions();
            if (auctions.isEmpty()) {
                Messages.sendMessage(player, "no-auctions");
            } else {
                player.sendMessage(Messages.get("auction-list-header"));
                for (Auction auction : auctions) {
                    // Converts milliseconds left into whole seconds, truncating; 90,500 ms ahead
                    // gives 90. An expiresAt already in the past gives a negative value to
                    // TimeUtil.formatDuration.
                    long remaining = (auction.getExpiresAt() - System.currentTimeMillis()) / 1000;
                    // The displayed amount is quantity times the template stack size; 3 units of a
                    // 16-item stack display 48.
                    player.sendMessage(Messages.get("auction-list-entry",
                            "{id}", String.valueOf(auction.getId()),
                            "{item}", auction.getItemName(),
                            "{amount}", String.valueOf(auction.getQuantity() * auction.getItem().getAmount()),
                            "{price}", plugin.getAuctionConfig().formatCurrency(auction.getPrice()),
                            "{seller}", auction.getSellerName(),
                            "{time}", TimeUtil.formatDuration(remaining)));
                }
            }
        }
        return true;
    }

    /**
     * Handles '/ah sell <price> [amount]' for the item in the main hand. The amount defaults to
     * the size of the held stack.
     */
    private void handleSell(Player player, String[] args) {
        if (!player.hasPermission("auction.sell")) {
            Messages.sendMessage(player, "no-permission");
            return;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty main hand reports type AIR rather than null, so this test catches it.
        if (item.getType() == Material.AIR) {
            Messages.sendMessage(player, "hold-item");
            return;
        }

        // Show price suggestion to seller
        if (plugin.getAuctionConfig().isModuleEnabled("price_suggestions")) {
            // The hint is sent before the argument-count check, so a player typing only '/ah sell'
            // sees the suggested price next to the usage message. Suggestions of zero or less
            // produce no hint.
            double suggested = plugin.getPriceSuggestionManager().getSuggestedPrice(item.getType());
            if (suggested > 0) {
                player.sendMessage(Messages.get("price-suggestion",
                        "{item}", item.getType().name(),
                        "{price}", plugin.getAuctionConfig().formatCurrency(suggested)));
            }
        }

        // /ah sell <price>
        if (args.length < 2) {
            Messages.sendMessage(player, "usage-sell");
            return;
        }

        double price;
        try {
            // parseDouble also accepts forms such as '1e3' (1000), 'NaN' and 'Infinity', which is
            // why the finiteness check follows.
            price = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            Messages.sendMessage(player, "invalid-price");
            return;
        }

        // Rejects zero, negatives, NaN and infinities. NaN fails to satisfy 'price <= 0', so only
        // the isFinite test catches it.
        if (price <= 0 || !Double.isFinite(price)) {
            Messages.sendMessage(player, "invalid-price");
            return;
        }

        // /ah sell <price> <amount>
        int sellAmount = item.getAmount();
        // An explicit amount must be at least 1 and within the allowed source of items. Without a
        // third argument, the whole held stack is offered.
        if (args.length >= 3) {
            try {
                sellAmount = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                Messages.sendMessage(player, "invalid-number");
                return;
            }
            if (sellAmount < 1) {
                Messages.sendMessage(player, "invalid-amount", "{max}", String.valueOf(item.getAmount()));
                return;
            }
            // When bulk stacking is enabled, check across all similar items
            if (plugin.getAuctionConfig().isBulkStackingEnabled()) {
                // In bulk mode the limit is the total of all stacks similar to the held one; 64 in
                // hand plus 32 elsewhere allows up to 96, subject to the bulk maximum checked
                // next.
                int totalSimilar = countSimilarItems(player, item);
                if (sellAmount > totalSimilar) {
                    Messages.sendMessage(player, "auction-not-enough-items",
                            "{have}", String.valueOf(totalSimilar), "{need}", String.valueOf(sellAmount));
                    return;
                }
                // Check against bulk stack max quantity
                int maxBulk = plugin.getAuctionConfig().getMaxBulkQuantity();
                // This runs after the availability test, so a request that exceeds both limits
                // reports not-enough-items first.
                if (sellAmount > maxBulk) {
                    Messages.sendMessage(player, "auction-exceeds-bulk-limit",
                            "{max}", String.valueOf(maxBulk));
                    return;
                }
            } else {
                // Legacy mode: only the exact stack
                if (sellAmount > item.getAmount()) {
                    // Without bulk stacking, the amount cannot exceed the held stack; holding 20
                    // and asking for 30 reports a maximum of 20.
                    Messages.sendMessage(player, "invalid-amount", "{max}", String.valueOf(item.getAmount()));
                    return;
                }
            }
        }

        // If SellConfirmationGui is enabled, open GUI instead of directly selling
        if (plugin.getAuctionConfig().isSellConfirmationGuiEnabled()
                && plugin.getAuctionConfig().isModuleEnabled("gui")) {
            // Check if the pro implementation can handle this
            if (!plugin.getProFeatures().openSellGui(player, plugin, item, MoneyUtil.of(price), sellAmount)) {
                // Used when the pro hook declines. Both paths receive the price wrapped by
                // MoneyUtil.of and the already validated amount. No listing is created in this
                // method on this path.
                SellConfirmationGui.open(player, plugin, item, MoneyUtil.of(price), sellAmount);
            }
            // Returning here keeps doSell from running when a confirmation screen has been opened.
            return;
        }

        // The direct path always creates a BUY_NOW listing. The duration is 0, so doSellInternal
        // takes the five-argument createAuction overload.
        doSell(player, item, price, sellAmount);
    }

    /**
     * Public entry point for creating an auction through the standard listing flow.
     */
    public static void doSellPublic(AuctionHousePlugin plugin, Player seller, ItemStack heldItem, double price, int amount, String auctionType) {
        // A duration of 0 makes doSellInternal use the createAuction overload without a duration.
        doSellPublic(plugin, seller, heldItem, price, amount, auctionType, 0);
    }

    public static void doSellPublic(AuctionHousePlugin plugin, Player seller, ItemStack heldItem, double price, int amount, String auctionType, long auctionDurationSec) {
        // A new AuctionCommand is built only to reach the private instance method, using the given
        // plugin. No permission, held-item, price or amount checks run on this path, so callers
        // must validate these themselves.
        new AuctionCommand(plugin).doSellInternal(seller, heldItem, price, amount, auctionType, auctionDurationSec);
    }

    private void doSell(Player player, ItemStack item, double price, int sellAmount) {
        doSellInternal(player, item, price, sellAmount, "BUY_NOW");
    }

    private void doSellInternal(Player player, ItemStack item, double price, int sellAmount, String auctionType) {
        doSellInternal(player, item, price, sellAmount, auctionType, 0);
    }

    private void doSellInternal(Player player, ItemStack item, double price, int sellAmount, String auctionType, long durationSeconds) {
        // A custom duration is passed on only when it is positive and the type is not BUY_NOW.
        // Another type with 3600 uses the six-argument createAuction, while BUY_NOW with 3600, or
        // any type with 0, drops the duration.
        if (durationSeconds > 0 && !"BUY_NOW".equals(auctionType)) {
            plugin.getAuctionManager().createAuction(player, item, price, sellAmount, auctionType, durationSeconds);
        } else {
            plugin.getAuctionManager().createAuction(player, item, price, sellAmount, auctionType);
        }
    }

    /**
     * Only the id is parsed here. No ownership or status check happens in this method;
     * cancelAuction receives both the id and the player.
     */
    private void handleCancel(Player player, String[] args) {
        if (!player.hasPermission("auction.cancel")) {
            Messages.sendMessage(player, "no-permission");
            return;
        }

        if (!plugin.getAuctionConfig().isModuleEnabled("cancel")) {
            Messages.sendMessage(player, "module-disabled");
            return;
        }

        if (args.length < 2) {
            Messages.sendMessage(player, "usage-cancel");
            return;
        }

        int auctionId;
        try {
            // Ids such as '12a', or numbers beyond the int range, throw here and report
            // invalid-id.
            auctionId = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            Messages.sendMessage(player, "invalid-id");
            return;
        }

        plugin.getAuctionManager().cancelAuction(auctionId, player);
    }

    /**
     * Chat-based search. It joins the query words, asks AuctionManager.searchAuctions for matches
     * and prints one line per result, with a count header or a no-results message.
     */
    private void handleSearch(Player player, String[] args) {
        if (!player.hasPermission("auction.search")) {
            Messages.sendMessage(player, "no-permission");
            return;
        }

        if (!plugin.getAuctionConfig().isModuleEnabled("search")) {
            Messages.sendMessage(player, "module-disabled");
            return;
        }

        if (args.length < 2) {
            Messages.sendMessage(player, "usage-search");
            return;
        }

        StringBuilder query = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (i > 1) query.append(" ");
            query.append(args[i]);
        }

        AuctionConfig config = plugin.getAuctionConfig();
        List<Auction> results = plugin.getAuctionManager().searchAuctions(query.toString());
        if (results.isEmpty()) {
            Messages.sendMessage(player, "search-no-results", "{query}", query.toString());
        } else {
            player.sendMessage(Messages.get("search-results-header",
                    "{count}", String.valueOf(results.size()),
                    "{query}", query.toString()));
            for (Auction auction : results) {
                // Same remaining-seconds arithmetic as the chat listing, with negative values for
                // auctions whose expiry has already passed.
                long remaining = (auction.getExpiresAt() - System.currentTimeMillis()) / 1000;
                player.sendMessage(Messages.get("auction-list-entry",
                        "{id}", String.valueOf(auction.getId()),
                        "{item}", auction.getItemName(),
                        "{amount}", String.valueOf(auction.getItem().getAmount()),
                        "{price}", config.formatCurrency(auction.getPrice()),
                        "{seller}", auction.getSellerName(),
                        "{time}", TimeUtil.formatDuration(remaining)));
            }
        }
    }

    /**
     * Lists the caller's own auctions from getPlayerAuctions, using the same remaining-time and
     * quantity-times-stack-size arithmetic as the chat listing.
     */
    private void handleActive(Player player) {
        if (!player.hasPermission("auction.use")) {
            Messages.sendMessage(player, "no-permission");
            return;
        }

        AuctionConfig config = plugin.getAuctionConfig();
        List<Auction> auctions = plugin.getAuctionManager().getPlayerAuctions(player.getUniqueId());
        if (auctions.isEmpty()) {
            Messages.sendMessage(player, "no-active-auctions");
        } else {
            player.sendMessage(Messages.get("active-auctions-header", "{count}", String.valueOf(auctions.size())));
            for (Auction auction : auctions) {
                long remaining = (auction.getExpiresAt() - System.currentTimeMillis()) / 1000;
                player.sendMessage(Messages.get("active-auctions-entry",
                        "{id}", String.valueOf(auction.getId()),
                        "{item}", auction.getItemName(),
                        "{amount}", String.valueOf(auction.getQuantity() * auction.getItem().getAmount()),
                        "{price}", config.formatCurrency(auction.getPrice()),
                        "{time}", TimeUtil.formatDuration(remaining)));
            }
        }
    }

    /**
     * Needs auction.use and the mailbox module. It then chooses between the claim GUI and an
     * immediate claim of everything pending.
     */
    private void handleClaim(Player player) {
        if (!player.hasPermission("auction.use")) {
            Messages.sendMessage(player, "no-permission");
            return;
        }

        if (!plugin.getAuctionConfig().isModuleEnabled("mailbox")) {
            Messages.sendMessage(player, "module-disabled");
            return;
        }

        // If GUI module enabled, open claim GUI; otherwise falls back to auto-claim-all
        if (plugin.getAuctionConfig().isModuleEnabled("gui")) {
            // In the non-GUI branch below, an async task only schedules claimAll on the player's
            // entity scheduler, so the inventory changes happen on the thread that owns the
            // player.
            plugin.getMailboxManager().openClaimGui(player);
        } else {
            // Claim all pending items on the player's thread
            SchedulerUtil.runAsync(plugin, () ->
                SchedulerUtil.runOnEntity(plugin, player, () ->
                        plugin.getMailboxManager().claimAll(player)));
        }
    }

    private void handleHelp(Player player) {
        // The header, open, sell and active lines always show. Optional lines depend on module
        // flags, and the sellall and buyorder lines also need their message keys to exist, so a
        // messages file without them just omits those lines.
        player.sendMessage(Messages.get("help-header"));
        player.sendMessage(Messages.get("help-open"));
        player.sendMessage(Messages.get("help-sell"));
        player.sendMessage(Messages.get("help-active"));
        AuctionConfig config = plugin.getAuctionConfig();
        if (config.isModuleEnabled("cancel")) {
            player.sendMessage(Messages.get("help-cancel"));
        }
        if (config.isModuleEnabled("search")) {
            player.sendMessage(Messages.get("help-search"));
        }
        if (config.isModuleEnabled("bulk_sell") && Messages.has("help-sellall")) {
            player.sendMessage(Messages.get("help-sellall"));
        }
        if (config.isModuleEnabled("buyorders") && Messages.has("help-buyorder")) {
            player.sendMessage(Messages.get("help-buyorder"));
        }
        if (player.hasPermission("auction.admin")) {
            // The admin line is shown only to holders of auction.admin. It is not tied to the
            // individual admin sub-permissions.
            player.sendMessage(Messages.get("help-admin"));
        }
        player.sendMessage(Messages.get("help-help"));
    }

    // ══════════════════════════════════════════════════════════════════════
    // Admin Commands
    // ══════════════════════════════════════════════════════════════════════

    private void handleAdmin(Player player, String[] args) {
        // auction.admin is the outer gate. Most branches below also check their own
        // auction.admin.<name> permission.
        if (!player.hasPermission("auction.admin")) {
            Messages.sendMessage(player, "no-permission");
            return;
        }

        if (args.length < 2) {
            // '/ah admin' with nothing after it prints the admin help.
            sendAdminHelp(player);
            return;
        }

        // The admin subcommand is lowercased like the main one; arguments after it keep their
        // case.
        String adminSub = args[1].toLowerCase();
        switch (adminSub) {
            case "reload" -> {
                if (!player.hasPermission("auction.admin.reload")) {
                    Messages.sendMessage(player, "no-permission");
                    return;
                }
                // The config reloads first so that Messages, webhook settings and GUI layouts read
                // fresh values. The pro features are told last, after the core reload has
                // finished.
                plugin.getAuctionConfig().reload();
                Messages.load(plugin);
                plugin.getDiscordWebhookManager().reload();
                // Guarded against null, as the expiration manager is below; a missing manager is
                // simply skipped.
                if (plugin.getGuiConfigManager() != null) {
                    plugin.getGuiConfigManager().reloadAll();
                }
                // Restart expiration task
                if (plugin.getExpirationManager() != null) {
                    plugin.getExpirationManager().stopExpirationTask();
                    plugin.getExpirationManager().startExpirationTask();
                }
                // Notify Pro features of config reload
                plugin.getProFeatures().onReload(plugin);
                Messages.sendMessage(player, "admin-reload");
            }

            case "transactions" -> {
                if (!player.hasPermission("auction.admin.transactions")) {
                    Messages.sendMessage(player, "no-permission");
                    return;
                }
                // The third argument is tried as a 1-based page first and treated as a player name
                // only if it is not an integer. 'transactions 3' gives global page index 2,
                // 'transactions <name> 2' gives that player's index 1, and 0 or negatives clamp to
                // index 0.
                int page = 0;
                UUID targetUuid = null;
                String targetName = null;
                if (args.length >= 3) {
                    // Try parsing as page number first
                    try {
                        page = Integer.parseInt(args[2]) - 1;
                        if (page < 0) page = 0;
                    } catch (NumberFormatException e) {
                        // Not a number — treat as player name
                        @SuppressWarnings("deprecation")
                        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                        // Bukkit's name lookup returns an OfflinePlayer for any name, so a UUID is
                        // obtained here whether or not the name has played before.
                        targetUuid = target.getUniqueId();
                        targetName = args[2];
                        if (args.length >= 4) {
                            try {
                                // A fourth argument that is not an integer is ignored, and the
                                // page stays at index 0.
                                page = Integer.parseInt(args[3]) - 1;
                                if (page < 0) page = 0;
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                }
                // The row offset is the page index times the page size; a size of 10 and index 2
                // skip 20 rows and show rows 21 to 30.
                int pageSize = plugin.getAuctionConfig().getTransactionPageSize();
                List<Transaction> txList;
                if (targetUuid != null) {
                    txList = plugin.getStorage().getTransactions(targetUuid, pageSize, page * pageSize);
                    player.sendMessage(Messages.get("admin-transactions-header",
                            "{player}", targetName, "{page}", String.valueOf(page + 1)));
                } else {
                    txList = plugin.getStorage().getRecentTransactions(pageSize, page * pageSize);
                    player.sendMessage(Messages.get("admin-transactions-header-global",
                            "{page}", String.valueOf(page + 1)));
                }
                if (txList.isEmpty()) {
                    Messages.sendMessage(player, "admin-transactions-none");
                } else {
                    // SimpleDateFormat formats in the server's default time zone. A new instance
                    // is made per call, which also avoids sharing this non-thread-safe class.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
                    for (Transaction tx : txList) {
                        player.sendMessage(Messages.get("admin-transactions-entry",
                                "{id}", String.valueOf(tx.getAuctionId()),
                                "{action}", tx.getAction().name(),
                                "{actor}", tx.getActorName(),
                                "{item}", tx.getItemName(),
                                "{price}", plugin.getAuctionConfig().formatCurrency(tx.getPrice()),
                                "{time}", sdf.format(new Date(tx.getTimestamp()))));
                    }
                }
            }

            case "lookup" -> {
                if (!player.hasPermission("auction.admin.lookup")) {
                    Messages.sendMessage(player, "no-permission");
                    return;
                }
                if (args.length < 3) {
                    Messages.sendMessage(player, "usage-admin-lookup");
                    return;
                }
                int auctionId;
                try {
                    auctionId = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    Messages.sendMessage(player, "invalid-id");
                    return;
                }
                // getAuction returns null for an unknown id, and the message then echoes the
                // requested id.
                Auction auction = plugin.getAuctionManager().getAuction(auctionId);
                if (auction == null) {
                    Messages.sendMessage(player, "auction-not-found", "{id}", String.valueOf(auctionId));
                    return;
                }
                player.sendMessage(Messages.get("admin-lookup-header",
                        "{id}", String.valueOf(auctionId),
                        "{item}", auction.getItemName(),
                        "{seller}", auction.getSellerName(),
                        "{price}", plugin.getAuctionConfig().formatCurrency(auction.getPrice()),
                        "{status}", auction.getStatus().name()));

                // Show transaction history for this auction
                List<Transaction> history =
                        plugin.getStorage().getTransactionsByAuctionId(auctionId);
                // The auction header has already been sent, so a lookup with no history still
                // shows the auction's details.
                if (history.isEmpty()) {
                    Messages.sendMessage(player, "admin-lookup-no-history");
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
                    for (Transaction tx : history) {
                        player.sendMessage(Messages.get("admin-lookup-entry",
                                "{action}", tx.getAction().name(),
                                "{actor}", tx.getActorName(),
                                "{time}", sdf.format(new Date(tx.getTimestamp()))));
                    }
                }
            }

            case "purge" -> {
                if (!player.hasPermission("auction.admin.purge")) {
                    Messages.sendMessage(player, "no-permission");
                    return;
                }
                if (args.length < 3) {
                    Messages.sendMessage(player, "usage-admin-purge");
                    return;
                }
                int days;
                try {
                    days = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    Messages.sendMessage(player, "invalid-number");
                    return;
                }
                // The L literal widens days before multiplying, so 30 days gives 2,592,000,000 ms,
                // a value past the int range. The cutoff is now minus that span.
                long olderThanMs = System.currentTimeMillis() - (days * 86_400_000L);
                // Purge asynchronously, reply on the player's thread
                SchedulerUtil.runAsync(plugin, () -> {
                    // Both purges run in the async task. Their counts are captured as effectively
                    // final locals for the reply lambda.
                    int txPurged = plugin.getStorage().purgeOldTransactions(olderThanMs);
                    int auctionPurged = plugin.getStorage().purgeOldAuctions(olderThanMs);
                    // The reply is scheduled on the player's entity thread instead of being sent
                    // from the async task.
                    SchedulerUtil.runOnEntity(plugin, player, () ->
                        Messages.sendMessage(player, "admin-purge-done",
                                "{transactions}", String.valueOf(txPurged),
                                "{auctions}", String.valueOf(auctionPurged),
                                "{days}", String.valueOf(days)));
                });
            }

            case "stats" -> {
                if (!player.hasPermission("auction.admin.stats")) {
                    Messages.sendMessage(player, "no-permission");
                    return;
                }
                // Load stats asynchronously, reply on the player's thread
                SchedulerUtil.runAsync(plugin, () -> {
                    // getMarketStats runs off the player's thread. All message sending happens in
                    // the entity task that follows.
                    MarketStats stats = plugin.getStorage().getMarketStats();
                    SchedulerUtil.runOnEntity(plugin, player, () -> {
                        player.sendMessage(Messages.get("admin-stats-header"));
                        player.sendMessage(Messages.get("admin-stats-active",
                                "{count}", String.valueOf(stats.getTotalActive())));
                        player.sendMessage(Messages.get("admin-stats-sold-today",
                                "{count}", String.valueOf(stats.getSoldToday())));
                        player.sendMessage(Messages.get("admin-stats-revenue-today",
                                "{amount}", plugin.getAuctionConfig().formatCurrency(stats.getRevenueToday())));
                        // Top sellers print in the map's own iteration order, and the heading is
                        // skipped when the map is empty.
                        if (!stats.getTopSellers().isEmpty()) {
                            player.sendMessage(Messages.get("admin-stats-top-sellers"));
                            for (Map.Entry<String, Integer> entry : stats.getTopSellers().entrySet()) {
                                player.sendMessage(Messages.get("admin-stats-top-seller-entry",
                                        "{player}", entry.getKey(),
                                        "{count}", String.valueOf(entry.getValue())));
                            }
                        }
                    });
                });
            }

            case "forcecancel" -> {
                if (!player.hasPermission("auction.admin.forcecancel")) {
                    Messages.sendMessage(player, "no-permission");
                    return;
                }
                if (args.length < 3) {
                    Messages.sendMessage(player, "usage-admin-forcecancel");
                    return;
                }
                int auctionId;
                try {
                    auctionId = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    Messages.sendMessage(player, "invalid-id");
                    return;
                }
                Auction auction = plugin.getAuctionManager().getAuction(auctionId);
                if (auction == null) {
                    Messages.sendMessage(player, "auction-not-found", "{id}", String.valueOf(auctionId));
                    return;
                }
                // Only ACTIVE or SCHEDULED auctions can be force-cancelled; any other status
                // reports auction-cannot-cancel without changing anything.
                if (auction.getStatus() != AuctionStatus.ACTIVE
                        && auction.getStatus() != AuctionStatus.SCHEDULED) {
                    Messages.sendMessage(player, "auction-cannot-cancel");
                    return;
                }

                // Force cancel → return item to seller
                auction.setStatus(AuctionStatus.CANCELLED);
                // The cancelled status is stored and the active-auction cache cleared before the
                // items are mailed, so later active-list reads do not include this auction.
                plugin.getStorage().updateAuction(auction);
                plugin.getAuctionManager().invalidateActiveAuctionsCache();
                // The full stock goes back: quantity times stack size, so 4 units of 16 send 64
                // items. The mailbox entry is tagged 'admin_cancel:' plus the id.
                plugin.getMailboxManager().sendStacksToMailbox(auction.getSeller(), auction.getItem(),
                        auction.getQuantity() * auction.getItem().getAmount(), auction.getItemName(), "admin_cancel:" + auctionId);

                // Notify seller
                Player seller = Bukkit.getPlayer(auction.getSeller());
                // Only an online seller gets a chat notice; the returned items wait in the mailbox
                // either way.
                if (seller != null && seller.isOnline()) {
                    Messages.sendMessage(seller, "admin-forcecancel-notify",
                            "{id}", String.valueOf(auctionId),
                            "{admin}", player.getName());
                }

                // Log transaction
                plugin.getTransactionLogger().logAdminCancel(auction, player.getUniqueId(), player.getName());

                // The admin's confirmation is sent after the status change, the mailbox delivery
                // and the transaction log entry.
                Messages.sendMessage(player, "admin-forcecancel-done",
                        "{id}", String.valueOf(auctionId),
                        "{item}", auction.getItemName());
            }

            case "return" -> {
                if (!player.hasPermission("auction.admin.return")) {
                    Messages.sendMessage(player, "no-permission");
                    return;
                }
                if (args.length < 3) {
                    Messages.sendMessage(player, "usage-admin-return");
                    return;
                }
                @SuppressWarnings("deprecation")
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                // The target is resolved from the typed name, as in the transactions branch,
                // whether or not that player is online.
                UUID targetUuid = target.getUniqueId();

                // Return all unreturned expired items asynchronously, reply on the player's thread
                SchedulerUtil.runAsync(plugin, () -> {
                    // The unreturned items are read in the async task. Each item is then mailed,
                    // marked returned and logged in turn, so items processed before an exception
                    // stay processed.
                    List<ExpiredItem> items = plugin.getStorage().getUnreturnedItems(targetUuid);
                    // With nothing pending, only the nothing-to-return message is scheduled, and
                    // the task ends early.
                    if (items.isEmpty()) {
                        SchedulerUtil.runOnEntity(plugin, player, () ->
                            Messages.sendMessage(player, "admin-return-nothing",
                                    "{player}", args[2]));
                        return;
                    }
                    for (ExpiredItem ei : items) {
                        plugin.getMailboxManager().sendToMailbox(targetUuid,
                                ei.getItem(), ei.getItemName(), "admin_return:" + ei.getAuctionId());
                        plugin.getStorage().markExpiredItemReturned(ei.getId());
                        // Log transaction
                        Auction stub = new Auction.Builder()
                                .id(ei.getAuctionId())
                                .seller(targetUuid)
                                .sellerName(args[2])
                                .itemName(ei.getItemName())
                                .price(0)
                                .build();
                        // The logger takes an Auction, so a minimal one is built from the expired
                        // item's record, with the typed name as seller name and a price of 0.
                        plugin.getTransactionLogger().logAdminReturn(stub, player.getUniqueId(), player.getName());
                    }
                    SchedulerUtil.runOnEntity(plugin, player, () ->
                        Messages.sendMessage(player, "admin-return-done",
                                "{player}", args[2],
                                "{count}", String.valueOf(items.size())));
                });
            }

            case "import" -> {
                if (!player.hasPermission("auction.admin.import")) {
                    Messages.sendMessage(player, "no-permission");
                    return;
                }
                if (args.length < 3) {
                    Messages.sendMessage(player, "usage-admin-import");
                    return;
                }
                // An explicit fourth argument is used as the data path. Otherwise each recognised
                // source maps to a default folder under plugins, and an unknown name becomes
                // plugins/<name> before the source switch rejects it with
                // migration-unknown-source.
                String source = args[2].toLowerCase();
                File dataDir;
                if (args.length >= 4) {
                    dataDir = new File(args[3]);
                } else {
                    // Default locations
                    dataDir = switch (source) {
                        case "crazyauctions" -> new File("plugins", "CrazyAuctions");
                        case "zauctionhouse" -> new File("plugins", "zAuctionHouse");
                        case "fadah" -> new File("plugins", "Fadah");
                        case "akarian" -> new File("plugins", "AuctionHouse");
                        default -> new File("plugins", source);
                    };
                }
                // Each recognised source calls its own importer with the player, who is passed
                // along to receive feedback. The importer does the actual reading and conversion.
                switch (source) {
                    case "crazyauctions" -> plugin.getMigrationEngine().importFromCrazyAuctions(player, dataDir);
                    case "zauctionhouse" -> plugin.getMigrationEngine().importFromZAuctionHouse(player, dataDir);
                    case "fadah" -> plugin.getMigrationEngine().importFromFadah(player, dataDir);
                    case "akarian" -> plugin.getMigrationEngine().importFromAkarian(player, dataDir);
                    default -> Messages.sendMessage(player, "migration-unknown-source",
                            "{source}", source);
                }
            }

            // /ah admin discord test
            case "discord" -> {
                // Only 'discord test' is recognised; anything else prints a fixed English usage
                // line after the prefix. This branch checks no permission beyond auction.admin.
                if (args.length >= 3 && args[2].equalsIgnoreCase("test")) {
                    DiscordWebhookManager discordManager = plugin.getDiscordWebhookManager();
                    if (!plugin.getAuctionConfig().isDiscordEnabled()) {
                        Messages.sendMessage(player, "discord-webhook-not-enabled");
                        return;
                    }
                    // sendTest runs inside the async task, and its boolean result chooses which
                    // reply is sent on the player's thread.
                    SchedulerUtil.runAsync(plugin, () -> {
                        boolean success = discordManager.sendTest();
                        SchedulerUtil.runOnEntity(plugin, player, () -> {
                            if (success) {
                                Messages.sendMessage(player, "discord-webhook-test-sent");
                            } else {
                                Messages.sendMessage(player, "discord-webhook-test-failed");
                            }
                        });
                    });
                } else {
                    player.sendMessage(Messages.get("prefix") + "Usage: /ah admin discord test");
                }
            }

            default -> {
                // Pro features get a chance to handle other admin subcommands
                if (!plugin.getProFeatures().handleCommand(player, "admin", args, plugin)) {
                    // Reached when no pro feature claims the admin subcommand. The pro hook
                    // receives 'admin' as the subcommand and the full argument array.
                    sendAdminHelp(player);
                }
            }
        }
    }

    private void sendAdminHelp(Player player) {
        // The core admin lines are listed for every admin, whatever sub-permissions they hold. The
        // dashboard line needs its module, its message key and auction.admin.dashboard; the export
        // line needs its key and auction.admin.
        player.sendMessage(Messages.get("help-admin-header"));
        player.sendMessage(Messages.get("help-admin-reload"));
        player.sendMessage(Messages.get("help-admin-transactions"));
        player.sendMessage(Messages.get("help-admin-lookup"));
        player.sendMessage(Messages.get("help-admin-purge"));
        player.sendMessage(Messages.get("help-admin-stats"));
        player.sendMessage(Messages.get("help-admin-forcecancel"));
        player.sendMessage(Messages.get("help-admin-return"));
        player.sendMessage(Messages.get("help-admin-import"));
        AuctionConfig config = plugin.getAuctionConfig();
        // Show dashboard command if admin_dashboard module is enabled
        if (config.isModuleEnabled("admin_dashboard") && Messages.has("help-admin-dashboard")) {
            if (player.hasPermission("auction.admin.dashboard")) {
                player.sendMessage(Messages.get("help-admin-dashboard"));
            }
        }
        // Show export command if its message exists and player has admin
        if (Messages.has("help-admin-export") && player.hasPermission("auction.admin")) {
            player.sendMessage(Messages.get("help-admin-export"));
        }
    }

    // ── Bulk Stacking Helpers ────────────────────────────────────────────────

    /**
     * Count how many similar items (same type + meta) exist across the player's
     * inventory contents.
     *
     * @param player   the player whose inventory to scan
     * @param template the item used as template for comparison
     * @return total quantity of similar items
     */
    private static int countSimilarItems(Player player, ItemStack template) {
        // isSimilar compares type and meta but not amount, so stacks of any size count, and empty
        // slots come back as null and are skipped. The held stack is among the contents, so it
        // counts toward the total too.
        int total = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.isSimilar(template)) {
                total += stack.getAmount();
            }
        }
        return total;
    }
}
