/*
 * Keeps the set of sign-and-item-frame display pairs, stores them in displays.yml, and shows
 * active auction listings on them. load fills the in-memory map and also picks the file that save
 * writes, so load must run before save. connect and disconnect change the map, then refreshAll
 * deals shuffled active listings out to every pair and schedules world updates through
 * plugin.regions().runAt. Inside those tasks, findSign and findFrame return only blocks and
 * entities whose chunk is loaded and owned by the current region. listingFor checks expiry again
 * at draw time, so an expired assignment shows as empty until the next refresh.
 */
package com.miveria.manager;

import com.miveria.AuctionHousePlugin;
import com.miveria.model.AuctionListing;
import com.miveria.model.AuctionMode;
import com.miveria.model.DisplayPair;
import com.miveria.util.ItemUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class DisplayManager {
    private final AuctionHousePlugin plugin;
    /**
     * Keyed by each pair's own id, not by sign or frame, so lookups by sign or frame have to scan
     * the values.
     */
    private final Map<UUID, DisplayPair> displays = new ConcurrentHashMap<>();
    /**
     * Set only by load and null until then.
     */
    private File file;

    public DisplayManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing first means a reload drops entries that were deleted from the file.
        displays.clear();
        file = new File(plugin.getDataFolder(), "displays.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("displays");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(key);
            if (s == null) continue;
            // A malformed key, listing-id or frame-id makes UUID.fromString throw
            // IllegalArgumentException, which skips only that entry and keeps the rest loaded.
            try {
                UUID id = UUID.fromString(key);
                String listingRaw = s.getString("listing-id");
                // A blank listing-id is how save records "no listing", so it reads back as null.
                UUID listingId = listingRaw == null || listingRaw.isBlank() ? null : UUID.fromString(listingRaw);
                displays.put(id, new DisplayPair(
                        id,
                        AuctionMode.fromString(s.getString("type", "buy")),
                        s.getString("world", "world"),
                        s.getInt("sign-x"), s.getInt("sign-y"), s.getInt("sign-z"),
                        UUID.fromString(s.getString("frame-id", "")),
                        s.getString("frame-world", s.getString("world", "world")),
                        s.getDouble("frame-x"), s.getDouble("frame-y"), s.getDouble("frame-z"),
                        listingId));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Skipping invalid display: " + key);
            }
        }
    }

    /**
     * Synchronized, like refreshAll, so concurrent calls write the file one at a time. The
     * document is rebuilt from scratch, so pairs removed from the map also disappear from disk.
     */
    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (DisplayPair d : displays.values()) {
            String p = "displays." + d.getId();
            yaml.set(p + ".world", d.getWorldName());
            yaml.set(p + ".type", d.getMode().key());
            yaml.set(p + ".sign-x", d.getSignX());
            yaml.set(p + ".sign-y", d.getSignY());
            yaml.set(p + ".sign-z", d.getSignZ());
            yaml.set(p + ".frame-id", d.getItemFrameId().toString());
            yaml.set(p + ".frame-world", d.getFrameWorldName());
            yaml.set(p + ".frame-x", d.getFrameX());
            yaml.set(p + ".frame-y", d.getFrameY());
            yaml.set(p + ".frame-z", d.getFrameZ());
            // Null is written as an empty string because load treats a blank listing-id as no
            // listing.
            yaml.set(p + ".listing-id", d.getCurrentListingId() == null ? "" : d.getCurrentListingId().toString());
        }
        try {
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save displays.yml", ex);
        }
    }

    public Collection<DisplayPair> all() {
        return displays.values();
    }

    /**
     * Linear scan that returns the first pair whose sign block matches, or null.
     */
    public DisplayPair bySign(Location location) {
        for (DisplayPair d : displays.values()) {
            if (d.isSignAt(location)) return d;
        }
        return null;
    }

    /**
     * Linear scan by stored entity UUID that returns null when no pair uses the frame.
     */
    public DisplayPair byFrame(UUID frameId) {
        for (DisplayPair d : displays.values()) {
            if (d.getItemFrameId().equals(frameId)) return d;
        }
        return null;
    }

    public boolean isSignConnected(Location location) {
        return bySign(location) != null;
    }

    public boolean isFrameConnected(UUID frameId) {
        return byFrame(frameId) != null;
    }

    /**
     * Returns null and registers nothing when either location has no world. Otherwise the sign is
     * waxed and the frame fixed with zero drop chance, so players cannot edit the text or take the
     * item. refreshAll then redeals listings across all pairs, not just this one, and saves.
     */
    public DisplayPair connect(Sign sign, ItemFrame frame, AuctionMode mode) {
        Location signLocation = sign.getLocation();
        Location frameLocation = frame.getLocation();
        if (signLocation.getWorld() == null || frameLocation.getWorld() == null) return null;

        DisplayPair pair = new DisplayPair(
                UUID.randomUUID(),
                mode,
                signLocation.getWorld().getName(),
                signLocation.getBlockX(), signLocation.getBlockY(), signLocation.getBlockZ(),
                frame.getUniqueId(),
                frameLocation.getWorld().getName(),
                frameLocation.getX(), frameLocation.getY(), frameLocation.getZ(),
                null);

        displays.put(pair.getId(), pair);
        sign.setWaxed(true);
        sign.update();
        frame.setFixed(true);
        frame.setItemDropChance(0.0F);
        refreshAll();
        return pair;
    }

    /**
     * The pair leaves the map and the file at once, while the sign and frame are reset later
     * inside the region task. If neither is found there, for example because the chunk is
     * unloaded, the world keeps the old text and item.
     */
    public void disconnect(DisplayPair pair) {
        displays.remove(pair.getId());
        Location where = pair.getSignLocation();
        // Falls back to the frame's location when the sign's world is not loaded.
        if (where == null) where = pair.getFrameLocation();
        plugin.regions().runAt(where, () -> {
            Sign sign = findSign(pair);
            if (sign != null) {
                clearSign(sign);
                sign.setWaxed(false);
                sign.update();
            }
            ItemFrame frame = findFrame(pair);
            if (frame != null) {
                frame.setItem(null, false);
                frame.setFixed(false);
                frame.setItemDropChance(1.0F);
            }
        });
        save();
    }

    /**
     * Each active listing goes to at most one pair of its mode, and the buy and bid queues are
     * dealt independently. Example: with three BUY pairs and two active BUY listings, two pairs
     * get a listing and the third gets null and shows Empty; which pair that is depends on the
     * shuffle and the map's iteration order.
     */
    public synchronized void refreshAll() {
        List<AuctionListing> buy = new ArrayList<>(plugin.auctions().activeListings(AuctionMode.BUY));
        List<AuctionListing> bid = new ArrayList<>(plugin.auctions().activeListings(AuctionMode.BID));
        Collections.shuffle(buy, ThreadLocalRandom.current());
        Collections.shuffle(bid, ThreadLocalRandom.current());

        int buyIndex = 0;
        int bidIndex = 0;
        for (DisplayPair pair : displays.values()) {
            AuctionListing assigned = null;
            // Any mode other than BID draws from the buy queue.
            if (pair.getMode() == AuctionMode.BID) {
                if (bidIndex < bid.size()) assigned = bid.get(bidIndex++);
            } else if (buyIndex < buy.size()) {
                assigned = buy.get(buyIndex++);
            }
            // Overwritten even with null, so a pair never keeps a listing from an earlier round.
            pair.setCurrentListingId(assigned == null ? null : assigned.getId());
            applyLater(pair);
        }
        save();
    }

    private void applyLater(DisplayPair pair) {
        Location at = pair.getSignLocation();
        if (at == null || at.getWorld() == null) at = pair.getFrameLocation();
        plugin.regions().runAt(at, () -> applyWorld(pair));
    }

    /**
     * Runs inside the region task. Sign and frame are each updated only if found, so one can
     * change while the other is skipped.
     */
    private void applyWorld(DisplayPair pair) {
        AuctionListing listing = listingFor(pair);
        Sign sign = findSign(pair);
        ItemFrame frame = findFrame(pair);
        if (sign != null) applySign(sign, pair, listing);
        if (frame != null) applyFrame(frame, listing);
    }

    /**
     * Resolves the assignment at call time and returns null if the pair is unassigned, the listing
     * is unknown to plugin.auctions(), or it has expired by now.
     */
    public AuctionListing listingFor(DisplayPair pair) {
        UUID id = pair.getCurrentListingId();
        if (id == null) return null;
        AuctionListing listing = plugin.auctions().get(id);
        if (listing == null || listing.isExpired(System.currentTimeMillis())) return null;
        return listing;
    }

    private void applySign(Sign sign, DisplayPair pair, AuctionListing listing) {
        SignSide front = sign.getSide(Side.FRONT);
        SignSide back = sign.getSide(Side.BACK);
        writeSignSide(front, pair.getMode(), listing);
        writeSignSide(back, pair.getMode(), listing);
        // Waxing again on every draw keeps players from editing the sign text.
        sign.setWaxed(true);
        sign.update();
    }

    private void writeSignSide(SignSide side, AuctionMode mode, AuctionListing listing) {
        side.setGlowingText(false);
        side.line(0, Component.text(mode.signTitle(), NamedTextColor.GOLD));
        if (listing == null) {
            side.line(1, Component.empty());
            side.line(2, Component.text("Empty", NamedTextColor.RED));
            side.line(3, Component.empty());
        } else {
            side.line(1, Component.empty());
            side.line(2, Component.text(mode.clickText(), NamedTextColor.BLUE));
            side.line(3, Component.text(ItemUtil.truncate(plugin.economy().format(listing.getDisplayPrice()), 15), NamedTextColor.DARK_GREEN));
        }
    }

    /**
     * Blanks all four lines on every side; waxing and update are left to the caller.
     */
    private void clearSign(Sign sign) {
        for (Side which : Side.values()) {
            SignSide side = sign.getSide(which);
            for (int i = 0; i < 4; i++) side.line(i, Component.empty());
            side.setGlowingText(false);
        }
    }

    /**
     * Fixed state and zero drop chance are set again on each draw.
     */
    private void applyFrame(ItemFrame frame, AuctionListing listing) {
        frame.setFixed(true);
        frame.setItemDropChance(0.0F);
        if (listing == null) {
            // With displays.empty-item-frame set to false, the previous item stays in the frame.
            if (plugin.getConfig().getBoolean("displays.empty-item-frame", true)) frame.setItem(null, false);
            return;
        }
        // Cloned so that renaming does not change the listing's stored item.
        ItemStack display = listing.getItem().clone();
        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            String name = ItemUtil.displayName(listing.getItem());
            // The stack size is appended to the name, so a stack of 16 becomes "Name x16" while a
            // single item gets no suffix.
            if (listing.getItem().getAmount() > 1) name += " x" + listing.getItem().getAmount();
            meta.displayName(Component.text(name, NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false));
            display.setItemMeta(meta);
        }
        frame.setItem(display, false);
    }

    private Sign findSign(DisplayPair pair) {
        Location at = pair.getSignLocation();
        if (at == null || at.getWorld() == null) return null;
        // Returns null unless the chunk is loaded and the current thread owns the region, which is
        // why callers reach it through plugin.regions().runAt.
        if (!isChunkLoaded(at) || !Bukkit.isOwnedByCurrentRegion(at)) return null;
        Block block = at.getBlock();
        return block.getState() instanceof Sign sign ? sign : null;
    }

    public ItemFrame findFrame(DisplayPair pair) {
        Location at = pair.getFrameLocation();
        if (at == null || at.getWorld() == null) return null;
        if (!isChunkLoaded(at) || !Bukkit.isOwnedByCurrentRegion(at)) return null;
        // Tries a direct lookup by UUID first.
        Entity direct = plugin.getServer().getEntity(pair.getItemFrameId());
        if (direct instanceof ItemFrame frame) return frame;
        // Fall back to scanning around the stored frame position
        for (ItemFrame frame : at.getWorld().getNearbyEntitiesByType(ItemFrame.class, at, 1.25D)) {
            if (frame.getUniqueId().equals(pair.getItemFrameId())) return frame;
        }
        return null;
    }

    private boolean isChunkLoaded(Location location) {
        World world = location.getWorld();
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding toward
        // negative infinity: x 17 gives chunk 1 and x -1 gives chunk -1.
        return world != null && world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }
}
