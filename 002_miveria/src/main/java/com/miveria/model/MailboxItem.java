/*
 * Holds one item waiting in a player's mailbox, together with a display name, a source string and
 * a creation time. Everything is set once in the constructor, and only the claimed flag can change
 * afterwards.
 */
package com.miveria.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Represents a pending item in a player's mailbox.
 */
public class MailboxItem {

    private final int id;
    private final UUID playerUuid;
    private final ItemStack item;
    private final String itemName;
    private final String source;
    private final long createdAt;
    /**
     * Starts from the constructor argument, so an item created as claimed keeps that state.
     * setClaimed is the only mutation.
     */
    private boolean claimed;

    public MailboxItem(int id, UUID playerUuid, ItemStack item, String itemName,
                       String source, long createdAt, boolean claimed) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.item = item;
        this.itemName = itemName;
        this.source = source;
        this.createdAt = createdAt;
        this.claimed = claimed;
    }

    public int getId() { return id; }
    public UUID getPlayerUuid() { return playerUuid; }
    public ItemStack getItem() { return item; }
    public String getItemName() { return itemName; }
    public String getSource() { return source; }
    public long getCreatedAt() { return createdAt; }
    public boolean isClaimed() { return claimed; }
    public void setClaimed(boolean claimed) { this.claimed = claimed; }
}
