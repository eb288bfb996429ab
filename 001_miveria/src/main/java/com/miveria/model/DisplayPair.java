/*
 * Describes one display: where its sign block sits, which item frame entity shows the item and
 * where, and which listing it currently shows. Positions are kept as world names plus coordinates
 * and turned into a Location on each call, so a pair still exists while its world is unloaded.
 * Only the current listing id can change after construction.
 */
package com.miveria.model;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public final class DisplayPair {
    private final UUID id;
    private final AuctionMode mode;
    private final String worldName;
    private final int signX;
    private final int signY;
    private final int signZ;
    private final UUID itemFrameId;
    private final String frameWorldName;
    private final double frameX;
    private final double frameY;
    private final double frameZ;
    private UUID currentListingId;

    public DisplayPair(UUID id, AuctionMode mode, String worldName, int signX, int signY, int signZ,
                       UUID itemFrameId, String frameWorldName, double frameX, double frameY, double frameZ,
                       UUID currentListingId) {
        this.id = id;
        // A null mode becomes BUY.
        this.mode = mode == null ? AuctionMode.BUY : mode;
        this.worldName = worldName;
        this.signX = signX;
        this.signY = signY;
        this.signZ = signZ;
        this.itemFrameId = itemFrameId;
        this.frameWorldName = frameWorldName;
        this.frameX = frameX;
        this.frameY = frameY;
        this.frameZ = frameZ;
        this.currentListingId = currentListingId;
    }

    public UUID getId() {
        return id;
    }

    public AuctionMode getMode() {
        return mode;
    }

    public String getWorldName() {
        return worldName;
    }

    public int getSignX() {
        return signX;
    }

    public int getSignY() {
        return signY;
    }

    public int getSignZ() {
        return signZ;
    }

    public UUID getItemFrameId() {
        return itemFrameId;
    }

    public String getFrameWorldName() {
        return frameWorldName;
    }

    public double getFrameX() {
        return frameX;
    }

    public double getFrameY() {
        return frameY;
    }

    public double getFrameZ() {
        return frameZ;
    }

    public UUID getCurrentListingId() {
        return currentListingId;
    }

    public void setCurrentListingId(UUID currentListingId) {
        this.currentListingId = currentListingId;
    }

    /**
     * Null when the world is not loaded; callers then fall back to the frame location or skip
     * drawing.
     */
    public Location getSignLocation() {
        World world = Bukkit.getWorld(worldName);
        return world == null ? null : new Location(world, signX, signY, signZ);
    }

    public Location getFrameLocation() {
        World world = Bukkit.getWorld(frameWorldName);
        return world == null ? null : new Location(world, frameX, frameY, frameZ);
    }

    /**
     * Matches by world name and block coordinates, so any point inside the sign's block counts: x
     * 10.7 and x 10.0 both give block 10. A location without a world never matches.
     */
    public boolean isSignAt(Location location) {
        return location.getWorld() != null
                && location.getWorld().getName().equals(worldName)
                && location.getBlockX() == signX
                && location.getBlockY() == signY
                && location.getBlockZ() == signZ;
    }
}
