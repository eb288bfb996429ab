// Stand-in for the Paper server's online player (CraftPlayer): inventory and open view, experience, op and permission
// grants; what the player is sent is printed as "[NAME] text".
package standin.paper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final UUID uuid;
    private final String name;
    private final SimplePlayerInventory inventory = new SimplePlayerInventory(this);
    private final InventoryView crafting = new SimpleInventoryView(new SimpleInventory(this, 5, "Crafting"), this);
    /** Permission nodes set for this player (a permissions plugin's or an attachment's part). */
    final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile InventoryView view;
    private volatile boolean online = true;
    private final boolean op;
    private int level;
    private float exp;

    StandInPlayer(StandInServer server, UUID uuid, String name, boolean op) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.op = op;
    }

    public boolean isOp() {
        return op;
    }

    void quit() {
        closeInventory();
        online = false;
    }

    /** The view the player has open above their own inventory, or null. */
    InventoryView openView() {
        return view;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public long getFirstPlayed() {
        return server.known(uuid).first;
    }

    @Override
    public long getLastPlayed() {
        return server.known(uuid).last;
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.print(this, StandInServer.plain(message));
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    /**
     * Always the same spot in the one world, as a new Location on each call, whereas Paper gives
     * the player's current position.
     */
    @Override
    public Location getLocation() {
        return new Location(getWorld(), 0.5, 64, 0.5);
    }

    @Override
    public World getWorld() {
        return server.world;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Like Paper, an open view is closed first; the cursor's item goes back into the player's inventory. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new SimpleInventoryView(inventory, this);
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView open = view;
        return open != null ? open : crafting;
    }

    @Override
    public void closeInventory() {
        InventoryView open = getOpenInventory();
        view = null;
        if (open.getCursor() != null) {
            ItemStack cursor = open.getCursor();
            open.setCursor(null);
            inventory.addItem(cursor).values().forEach(left -> server.world.dropItemNaturally(getLocation(), left));
        }
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Ignores the value, unlike Paper, which sets the player's total experience; getLevel and
     * getExp stay as they were.
     */
    @Override
    public void setTotalExperience(int exp) {
    }

    /**
     * Does nothing, whereas Paper sends the sound to the player's client.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
