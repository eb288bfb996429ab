package com.miveria.manager;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.Messages;
import com.miveria.event.MarketEvent;
import com.miveria.gui.MailboxGui;
import com.miveria.model.MailboxItem;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.TransactionLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Routes items to players through the mailbox table, or straight into the inventory when the
 * mailbox module is off.
 */
public class MailboxManager {

    private final AuctionHousePlugin plugin;

    // Cache: player UUID → unclaimed mailbox items.
    // Invalidated on add/claim via sendToMailbox() and claimItem().
    // Thread-safe for concurrent async reads and sync writes.
    private final Map<UUID, List<MailboxItem>> itemCache = new ConcurrentHashMap<>();

    public MailboxManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Send an item to a player's mailbox (or instant-deliver if mailbox module is disabled).
     * If the mailbox module is disabled and the player is online, delivers directly to their inventory.
     *
     * @param playerUuid the recipient
     * @param item       the item to send
     * @param itemName   display name of the item
     * @param source     description of where the item came from
     */
    public void sendToMailbox(UUID playerUuid, ItemStack item, String itemName, String source) {
        // The clone is what gets stored or delivered later, so changes the caller makes to the
        // item afterwards do not leak into the async task.
        ItemStack toStore = item.clone();

        if (!plugin.getAuctionConfig().isModuleEnabled("mailbox")) {
            // Mailbox disabled — instant delivery
            Player p = Bukkit.getPlayer(playerUuid);
            // An offline or unknown player cannot receive items directly, so the item falls back
            // to the database even with the module off.
            if (p != null && p.isOnline()) {
                // Run on the player's entity scheduler
                SchedulerUtil.runOnEntity(plugin, p, () -> {
                    // Re-check online after scheduler execution (player may have logged off)
                    if (!p.isOnline()) {
                        // Player went offline; store the item in the database instead
                        saveToDatabase(playerUuid, toStore, itemName, source);
                        // The player can log off between scheduling and running, so the online
                        // check is repeated inside the task.
                        return;
                    }
                    Map<Integer, ItemStack> overflow = p.getInventory().addItem(toStore);
                    for (ItemStack leftover : overflow.values()) {
                        // Whatever addItem could not fit is dropped at the player's feet rather
                        // than lost.
                        p.getWorld().dropItemNaturally(p.getLocation(), leftover);
                    }
                });
            } else {
                saveToDatabase(playerUuid, toStore, itemName, source);
            }
            return;
        }

        // Save and invalidate the cache in an async task
        SchedulerUtil.runAsync(plugin, () -> {
            // Warn when the player is at or over the cap; the item is still saved
            // and excess items are force-delivered on login.
            int maxItems = plugin.getAuctionConfig().getMaxMailboxItems();
            // A cap of zero or less means no cap. Reaching the cap only logs a warning; the save
            // below still happens.
            if (maxItems > 0) {
                int currentCount = plugin.getStorage().getUnclaimedMailboxCount(playerUuid);
                if (currentCount >= maxItems) {
                    plugin.getLogger().warning("[Mailbox] Player " + playerUuid + " has " +
                            currentCount + " unclaimed items (cap: " + maxItems + "). " +
                            "Item still saved — will force-deliver on login.");
                }
            }
            plugin.getStorage().saveMailboxItem(playerUuid, toStore, itemName, source);
            // The cache is cleared after the save so the next read picks up the new row.
            invalidateCache(playerUuid);
            Player onlinePlayer = Bukkit.getPlayer(playerUuid);
            // Notify on the player's entity scheduler
            if (onlinePlayer != null && onlinePlayer.isOnline()) {
                // Messages go through the entity scheduler because this code runs on an async
                // thread.
                SchedulerUtil.runOnEntity(plugin, onlinePlayer,
                    () -> Messages.sendMessage(onlinePlayer, "mailbox-new-item", "{item}",
                        itemName != null ? itemName : toStore.getType().name()));
            }
        });
    }

    /**
     * Send a potentially stacked ItemStack to the player's mailbox, splitting oversized stacks
     * into multiple mailbox rows when needed.
     */
    public void sendStacksToMailbox(UUID playerUuid, ItemStack template, int totalCount,
                                    String itemName, String source) {
        // A null template or a non-positive count sends nothing.
        if (template == null || totalCount <= 0) return;

        int maxStack = template.getMaxStackSize();
        int remaining = totalCount;

        while (remaining > 0) {
            // Each chunk is at most one full stack. For example, 150 items with a max stack of 64
            // become rows of 64, 64 and 22.
            int give = Math.min(remaining, maxStack);
            ItemStack chunk = template.clone();
            chunk.setAmount(give);
            sendToMailbox(playerUuid, chunk, itemName, source);
            remaining -= give;
        }
    }

    /**
     * Helper: asynchronously saves an item to the database as mailbox item and invalidates cache.
     */
    private void saveToDatabase(UUID playerUuid, ItemStack item, String itemName, String source) {
        // Always run DB operations off the main thread
        SchedulerUtil.runAsync(plugin, () -> {
            plugin.getStorage().saveMailboxItem(playerUuid, item, itemName, source);
            invalidateCache(playerUuid);
        });
    }

    /**
     * Opens the mailbox claim GUI for the given player.
     */
    public void openClaimGui(Player player) {
        // Clearing the cache first makes the GUI load fresh rows instead of a list that may be
        // stale.
        invalidateCache(player.getUniqueId());
        MailboxGui.open(player, plugin, 0);
    }

    /**
     * Claim (redeem) a single mailbox item into the player's inventory.
     * Uses TransactionLock to prevent concurrent claims for the same player.
     *
     * @param player      the claiming player
     * @param mailboxItem the MailboxItem to claim
     * @return true if the claim succeeded
     */
    public boolean claimItem(Player player, MailboxItem mailboxItem) {
        // Inventory-full pre-check — avoid dropping items on the ground when
        // strict-inventory-enforcement is enabled.
        if (plugin.getAuctionConfig().isStrictInventoryEnforcement()) {
            // Only a fully occupied inventory blocks the claim. A partial fit still goes ahead,
            // and the overflow is dropped.
            if (player.getInventory().firstEmpty() == -1) {
                Messages.sendMessage(player, "mailbox-inventory-full");
                return false;
            }
        }

        ReentrantLock lock = TransactionLock.getMailboxLock(player.getUniqueId());
        lock.lock();
        try {
            // Zero rows means the item was already claimed elsewhere, so it is not handed out
            // twice. The lock covers only this player's claims in this process.
            int rows = plugin.getStorage().markMailboxClaimed(mailboxItem.getId());
            if (rows == 0) {
                // The cache still listed an item that had already been claimed, so it is cleared.
                invalidateCache(player.getUniqueId());
                return false;
            }

            // Invalidate cache after the claim so the claimed item
            // doesn't show up in the GUI on reopen.
            invalidateCache(player.getUniqueId());

            // The clone keeps the stored MailboxItem unchanged while its tracking tag is removed.
            ItemStack clean = mailboxItem.getItem().clone();

            // Strip our internal tracking tag before returning the item to the player
            ItemMeta meta = clean.getItemMeta();
            if (meta != null && plugin.LISTING_ID_KEY != null) {
                meta.getPersistentDataContainer().remove(plugin.LISTING_ID_KEY);
                clean.setItemMeta(meta);
            }

            Map<Integer, ItemStack> overflow = player.getInventory().addItem(clean);
            if (!overflow.isEmpty()) {
                for (ItemStack leftover : overflow.values()) {
                    // Any part that does not fit is dropped, because the row is already marked
                    // claimed and cannot be retried.
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                }
            }

            // Fire CLAIM MarketEvent (row is already marked claimed)
            Bukkit.getPluginManager().callEvent(new MarketEvent(
                    MarketEvent.Type.CLAIM,
                    player.getUniqueId(), player.getName(), clean, 0.0, -1
            ));

            Messages.sendMessage(player, "mailbox-claimed-one", "{item}", mailboxItem.getItemName());
            return true;
        } finally {
            lock.unlock();
            // Cleanup runs after unlock on every path, including the early return and exceptions.
            TransactionLock.cleanupMailbox(player.getUniqueId());
        }
    }

    /**
     * Claim all mailbox items at once.
     * Refetches unclaimed items from the DB instead of reusing a potentially stale
     * snapshot passed in by the caller.
     *
     * @param player the claiming player
     * @return number of items successfully claimed
     */
    public int claimAll(Player player) {
        // Always refetch from DB to avoid a stale snapshot.
        List<MailboxItem> items = plugin.getStorage().getUnclaimedMailbox(player.getUniqueId());
        // Returns 0 and sends the empty message when nothing is unclaimed.
        if (items.isEmpty()) {
            Messages.sendMessage(player, "mailbox-empty");
            return 0;
        }

        int claimed = 0;
        List<Integer> claimedIds = new ArrayList<>();
        ReentrantLock lock = TransactionLock.getMailboxLock(player.getUniqueId());
        lock.lock();
        try {
            for (MailboxItem mi : items) {
                // Inventory-full pre-check per item — stop distributing once
                // the inventory is full.
                if (player.getInventory().firstEmpty() == -1) {
                    Messages.sendMessage(player, "mailbox-inventory-full");
                    // Stops at the first item that finds no empty slot, so the items after it stay
                    // unclaimed for a later claim.
                    break;
                }
                int rows = plugin.getStorage().markMailboxClaimed(mi.getId());
                // Rows already claimed by another path are skipped and not counted.
                if (rows == 0) continue;
                ItemStack clean = mi.getItem().clone();
                ItemMeta meta = clean.getItemMeta();
                if (meta != null && plugin.LISTING_ID_KEY != null) {
                    meta.getPersistentDataContainer().remove(plugin.LISTING_ID_KEY);
                    clean.setItemMeta(meta);
                }
                Map<Integer, ItemStack> ov = player.getInventory().addItem(clean);
                if (!ov.isEmpty()) {
                    for (ItemStack leftover : ov.values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    }
                }
                claimedIds.add(mi.getId());
                claimed++;
            }
        } finally {
            lock.unlock();
            TransactionLock.cleanupMailbox(player.getUniqueId());
        }

        if (!claimedIds.isEmpty()) {
            // Remove only successfully claimed items from cache, not the whole key
            List<MailboxItem> cached = itemCache.get(player.getUniqueId());
            if (cached != null) {
                // Only the claimed entries are removed from the cached list, so the rest of the
                // cache stays valid without a refetch.
                cached.removeIf(mi -> claimedIds.contains(mi.getId()));
            }
            Messages.sendMessage(player, "mailbox-claimed", "{count}", String.valueOf(claimed));
        }
        return claimed;
    }

    /**
     * Claim the given list of mailbox items.
     */
    public int claimAll(Player player, List<MailboxItem> items) {
        // Trusts the caller's list. markMailboxClaimed still stops items that were already claimed
        // from being given twice.
        if (items.isEmpty()) {
            Messages.sendMessage(player, "mailbox-empty");
            return 0;
        }

        int claimed = 0;
        List<Integer> claimedIds = new ArrayList<>();
        ReentrantLock lock = TransactionLock.getMailboxLock(player.getUniqueId());
        lock.lock();
        try {
            for (MailboxItem mi : items) {
                // Inventory-full pre-check per item
                if (player.getInventory().firstEmpty() == -1) {
                    Messages.sendMessage(player, "mailbox-inventory-full");
                    break;
                }
                int rows = plugin.getStorage().markMailboxClaimed(mi.getId());
                if (rows == 0) continue;
                ItemStack clean = mi.getItem().clone();
                ItemMeta meta = clean.getItemMeta();
                if (meta != null && plugin.LISTING_ID_KEY != null) {
                    meta.getPersistentDataContainer().remove(plugin.LISTING_ID_KEY);
                    clean.setItemMeta(meta);
                }
                Map<Integer, ItemStack> ov = player.getInventory().addItem(clean);
                if (!ov.isEmpty()) {
                    for (ItemStack leftover : ov.values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    }
                }
                claimedIds.add(mi.getId());
                claimed++;
            }
        } finally {
            lock.unlock();
            TransactionLock.cleanupMailbox(player.getUniqueId());
        }
        if (!claimedIds.isEmpty()) {
            // This overload leaves the cache untouched, so a cached list can still show the
            // claimed items.
            Messages.sendMessage(player, "mailbox-claimed", "{count}", String.valueOf(claimed));
        }
        return claimed;
    }

    /**
     * Enqueues a login-time delivery task for items beyond the player's cap.
     * If force-delivery is enabled and the player exceeds their limit, the excess
     * items are delivered into their inventory while there is free space.
     *
     * @param player the player logging in
     */
    public void forceDeliverOverLimit(Player player) {
        if (!plugin.getAuctionConfig().isMailboxForceDeliverOnLogin()) return;

        UUID uuid = player.getUniqueId();
        // A cap of zero or less disables force delivery.
        int maxItems = plugin.getAuctionConfig().getMaxMailboxItems(player);
        if (maxItems <= 0) return;

        SchedulerUtil.runAsync(plugin, () -> {
            int count = plugin.getStorage().getUnclaimedMailboxCount(uuid);
            if (count <= maxItems) return;

            // Items beyond the cap are force-delivered
            List<MailboxItem> items = plugin.getStorage().getUnclaimedMailbox(uuid);
            int overLimit = count - maxItems;
            // Delivers the first entries of the list, as many as the count is over the cap. The
            // slice is capped at the list size in case rows were claimed between the count and the
            // fetch.
            List<MailboxItem> toDeliver = items.subList(0, Math.min(overLimit, items.size()));

            // Access the player on their entity scheduler
            SchedulerUtil.runOnEntity(plugin, player, () -> {
                // The player may have left while the async lookups ran.
                if (!player.isOnline()) return;

                int delivered = 0;
                List<Integer> deliveredIds = new ArrayList<>();
                ReentrantLock lock =
                        TransactionLock.getMailboxLock(uuid);
                lock.lock();
                try {
                    for (MailboxItem mi : toDeliver) {
                        // Delivery stops when the inventory is full; anything left stays in the
                        // mailbox.
                        if (player.getInventory().firstEmpty() == -1) break;
                        int rows = plugin.getStorage().markMailboxClaimed(mi.getId());
                        if (rows == 0) continue;
                        ItemStack clean = mi.getItem().clone();
                        ItemMeta meta = clean.getItemMeta();
                        if (meta != null && plugin.LISTING_ID_KEY != null) {
                            meta.getPersistentDataContainer().remove(plugin.LISTING_ID_KEY);
                            clean.setItemMeta(meta);
                        }
                        Map<Integer, ItemStack> overflow = player.getInventory().addItem(clean);
                        if (!overflow.isEmpty()) {
                            for (ItemStack leftover : overflow.values()) {
                                player.getWorld().dropItemNaturally(
                                        player.getLocation(), leftover);
                            }
                        }
                        deliveredIds.add(mi.getId());
                        delivered++;
                    }
                } finally {
                    lock.unlock();
                    TransactionLock.cleanupMailbox(uuid);
                }
                // Invalidate cache only after all delivered items are marked claimed
                if (!deliveredIds.isEmpty()) {
                    // Runs only when something was delivered, so a run that delivers nothing
                    // leaves the cache as it is.
                    invalidateCache(uuid);
                    Messages.sendMessage(player, "mailbox-force-delivered", "{count}", String.valueOf(delivered));
                }
            });
        });
    }

    /**
     * Checks if a player has unclaimed mailbox items and notifies them.
     */
    public void checkAndNotify(Player player) {
        UUID uuid = player.getUniqueId();
        SchedulerUtil.runAsync(plugin, () -> {
            int count = plugin.getStorage().getUnclaimedMailboxCount(uuid);
            if (count > 0) {
                // The count is read off-thread and the message is sent on the player's scheduler.
                SchedulerUtil.runOnEntity(plugin, player, () ->
                    Messages.sendMessage(player, "mailbox-items-waiting", "{count}", String.valueOf(count)));
            }
        });
    }

    /**
     * Returns the cached unclaimed mailbox items for a player, or null if not cached.
     */
    public List<MailboxItem> getCachedItems(UUID uuid) {
        return itemCache.get(uuid);
    }

    /**
     * Caches the given list of mailbox items for the player UUID.
     */
    public void cacheItems(UUID uuid, List<MailboxItem> items) {
        // Stores a copy, so later changes to the caller's list do not change the cache.
        itemCache.put(uuid, new ArrayList<>(items));
    }

    /**
     * Invalidates the mailbox item cache for the given player.
     */
    public void invalidateCache(UUID uuid) {
        itemCache.remove(uuid);
    }
}
