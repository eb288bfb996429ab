// Stand-in for the Paper API's org.bukkit.Bukkit: the static facade over the one Server (only the members called).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.paper.ItemFactoryImpl;

public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    /**
     * Sets the one server. As on Bukkit a second server cannot replace a running one; a stand-in server
     * that stops hands back with {@code setServer(null)}, so tests may start another.
     */
    public static void setServer(Server newServer) {
        if (newServer != null && server != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        server = newServer;
        if (newServer != null) newServer.getLogger().info("This server is running " + newServer.getName() + " version " + newServer.getVersion());
    }

    public static String getName() {
        return server.getName();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /** Works without a server too (unit tests): then the stand-in's own factory makes the meta. */
    public static ItemFactory getItemFactory() {
        Server s = server;
        return s == null ? ItemFactoryImpl.INSTANCE : s.getItemFactory();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }
}
