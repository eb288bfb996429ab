// Stand-in for the Paper server's console, with lines standing in for what players do in the game (README): each
// line runs on the main thread (chat off it, as on Paper), then the console waits for the work it started and prints
// every open inventory that changed.
package standin.paper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import io.papermc.paper.event.player.AsyncChatEvent;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.black_ixx.playerpoints.PlayerPoints;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.plugin.Plugin;

import standin.paper.plugins.EssentialsStandIn;
import standin.paper.plugins.JobsStandIn;
import standin.paper.plugins.LuckPermsStandIn;
import standin.paper.plugins.VaultStandIn;
import standin.paper.plugins.WorldGuardStandIn;

final class Console {

    private static final String HELP = "Lines: join NAME [op] | quit NAME | NAME /command ... | NAME tab /command ... | give NAME MATERIAL [N]"
            + " | click NAME SLOT [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT] | drag NAME SLOT... | close NAME | chat NAME text | inv NAME | view NAME"
            + " | money NAME [AMOUNT] | xp NAME [LEVEL] | gamemode NAME MODE | perm NAME NODE [true|false] | meta NAME KEY VALUE | flag FLAG allow|deny|none"
            + " | papi NAME text | jobs NAME | wait SECONDS | skip SECONDS | stop";
    private static final long SETTLE_MILLIS = 10_000;

    private final StandInServer server;
    /** What was last printed of each player's open inventory. */
    private final Map<UUID, String> shown = new HashMap<>();

    Console(StandInServer server) {
        this.server = server;
    }

    boolean execute(String line) {
        String text = line.stripLeading();
        String[] w = text.strip().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return server.isRunning();
        try {
            switch (w[0]) {
                case "stop" -> {
                    server.stop();
                    return false;
                }
                case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                case "chat" -> chat(player(w[1]), rest(text, 2));
                default -> server.callSync(() -> {
                    run(w, text);
                    return null;
                });
            }
            settle();
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            server.println(e instanceof ArrayIndexOutOfBoundsException ? HELP : e.getMessage());
        } catch (Exception e) {
            server.getLogger().log(Level.SEVERE, "Console line failed: " + line, e);
        }
        return server.isRunning();
    }

    /** Waits until the work a line started is done, then prints the open inventories that changed. */
    void settle() throws Exception {
        if (!server.scheduler().awaitIdle(server.scheduler().currentTick() + 1, SETTLE_MILLIS)) {
            server.println("(work still running after " + SETTLE_MILLIS / 1000 + " s)");
        }
        server.callSync(() -> {
            for (Player p : server.getOnlinePlayers()) {
                InventoryView view = ((StandInPlayer) p).openView();
                String now = view == null ? null : render(p, view);
                String before = shown.put(p.getUniqueId(), now);
                if (!Objects.equals(before, now)) server.println(now != null ? now : "[" + p.getName() + "] closed the inventory");
            }
            return null;
        });
    }

    /** The text after the first n words. */
    private static String rest(String text, int n) {
        String[] parts = text.split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private <T extends Plugin> T plugin(String name, Class<T> type) {
        Plugin plugin = server.getPluginManager().getPlugin(name);
        if (!type.isInstance(plugin)) throw new IllegalArgumentException(name + " is not loaded (start with --with " + name + ")");
        return type.cast(plugin);
    }

    private void run(String[] w, String text) {
        switch (w[0]) {
            case "help" -> server.println(HELP);
            case "join" -> {
                if (server.getPlayerExact(w[1]) != null) throw new IllegalArgumentException(w[1] + " is already online");
                StandInPlayer player = server.join(w[1], w.length > 2 && w[2].equals("op"));
                // Only PlayerJoinEvent is fired here. Paper fires login events before it, such as
                // AsyncPlayerPreLoginEvent and PlayerLoginEvent, and those are not fired.
                server.getPluginManager().callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                StandInPlayer player = player(w[1]);
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                server.quit(player);
                shown.remove(player.getUniqueId());
            }
            case "give" -> give(player(w[1]), w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]), w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "drag" -> drag(player(w[1]), Arrays.stream(w, 2, w.length).mapToInt(Integer::parseInt).toArray());
            case "close" -> player(w[1]).closeInventory();
            case "inv" -> {
                PlayerInventory inv = player(w[1]).getInventory();
                server.println(render("[" + w[1] + "] inventory (main hand: slot " + inv.getHeldItemSlot() + ")", inv));
            }
            case "view" -> {
                StandInPlayer player = player(w[1]);
                InventoryView view = player.openView();
                shown.put(player.getUniqueId(), view == null ? null : render(player, view));
                server.println(view == null ? "[" + w[1] + "] no inventory open" : render(player, view));
            }
            case "money" -> money(w);
            case "xp" -> {
                StandInPlayer player = player(w[1]);
                if (w.length > 2) {
                    int level = Integer.parseInt(w[2]);
                    player.setLevel(level);
                    player.setExp(0);
                    player.setTotalExperience(pointsAt(level));
                }
                int points = pointsAt(player.getLevel()) + Math.round(player.getExp() * toNext(player.getLevel()));
                server.println(w[1] + ": level " + player.getLevel() + ", " + points + " experience points");
            }
            case "gamemode" -> {
                StandInPlayer player = player(w[1]);
                // The field is set directly, so no PlayerGameModeChangeEvent is fired, unlike a
                // game mode change on Paper.
                player.gameMode = GameMode.valueOf(w[2].toUpperCase(Locale.ROOT));
                server.println(w[1] + ": game mode " + player.gameMode);
            }
            case "perm" -> {
                boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
                player(w[1]).grants.put(w[2], value);
                server.println(w[1] + ": " + w[2] + " = " + value);
            }
            case "meta" -> {
                plugin("LuckPerms", LuckPermsStandIn.class).setMeta(server.getOfflinePlayer(w[1]).getUniqueId(), w[2], rest(text, 3));
                server.println(w[1] + ": meta " + w[2] + " = " + rest(text, 3));
            }
            case "flag" -> {
                plugin("WorldGuard", WorldGuardStandIn.class).setAnswer(w[1], w[2]);
                server.println("regions answer " + w[2] + " for flag " + w[1]);
            }
            case "papi" -> {
                plugin("PlaceholderAPI", Plugin.class);
                server.println(PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(w[1]), rest(text, 2)));
            }
            case "jobs" -> plugin("Jobs", JobsStandIn.class).pay(player(w[1]));
            case "skip" -> server.scheduler().skip(Math.round(Double.parseDouble(w[1]) * 20));
            default -> {
                if (w.length > 1 && w[1].startsWith("/")) command(player(w[0]), rest(text, 1));
                else if (w.length > 2 && w[1].equals("tab")) tab(player(w[0]), rest(text, 2));
                else throw new IllegalArgumentException(HELP);
            }
        }
    }

    /** Like Bukkit's command map: the label picks the plugin.yml command, the words after it are the arguments. */
    private void command(StandInPlayer player, String line) {
        String[] words = line.substring(1).split(" ");
        PluginCommand command = server.command(words[0]);
        if (command == null) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        server.getLogger().info(player.getName() + " issued server command: " + line);
        try {
            command.execute(player, words[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), e);
            player.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** The last word is the one completed (empty after a trailing space); a null answer completes player names. */
    private void tab(StandInPlayer player, String line) {
        String[] words = line.substring(1).split(" ", -1);
        List<String> result;
        if (words.length == 1) {
            result = server.commandsView().stream().map(c -> c.getName()).distinct().filter(n -> n.startsWith(words[0])).sorted().toList();
        } else {
            PluginCommand command = server.command(words[0]);
            if (command == null) throw new IllegalArgumentException("Unknown command " + words[0]);
            result = command.tabComplete(player, words[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(words, 1, words.length));
            if (result == null) {
                String last = words[words.length - 1].toLowerCase(Locale.ROOT);
                result = server.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
            }
        }
        server.print(player, "tab: " + String.join(", ", result));
    }

    /** The stack goes into the main hand; what the hand held, and what is over a stack, goes into the inventory. */
    private void give(StandInPlayer player, String name, int amount) {
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isItem() || material.isAir()) throw new IllegalArgumentException("Unknown item " + name);
        PlayerInventory inv = player.getInventory();
        List<ItemStack> more = new ArrayList<>();
        ItemStack held = inv.getItemInMainHand();
        if (!held.isEmpty()) more.add(held);
        int max = material.getMaxStackSize();
        inv.setItemInMainHand(new ItemStack(material, Math.min(amount, max)));
        for (int left = amount - max; left > 0; left -= max) more.add(new ItemStack(material, Math.min(left, max)));
        for (ItemStack stack : more) inv.addItem(stack).values().forEach(s -> server.world.dropItemNaturally(player.getLocation(), s));
        server.println("Gave " + amount + " " + material + " to " + player.getName());
    }

    /** Fires the click; only if no handler denied it are items moved, roughly as vanilla does. */
    private void click(StandInPlayer player, int rawSlot, ClickType type) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        server.getPluginManager().callEvent(event);
        // A click outside the window (a negative slot) does nothing here, whereas vanilla drops
        // what the cursor holds.
        if (event.isCancelled() || player.getOpenInventory() != view || rawSlot < 0 || rawSlot >= view.countSlots()) return;
        ItemStack slot = view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        if (type.isShiftClick()) {
            if (slot == null) return;
            Inventory target = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
            view.setItem(rawSlot, target.addItem(slot.clone()).get(0));
        } else if (cursor == null) {
            if (slot == null) return;
            int take = type == ClickType.RIGHT ? (slot.getAmount() + 1) / 2 : slot.getAmount();
            ItemStack picked = slot.clone();
            picked.setAmount(take);
            view.setCursor(picked);
            slot.setAmount(slot.getAmount() - take);
            if (slot.getAmount() == 0) view.setItem(rawSlot, null);
        } else if (type == ClickType.RIGHT && slot != null && slot.getItemMeta() instanceof BundleMeta bundle) {
            // As in vanilla, a right click on a bundle puts in what the cursor holds, as far as its 64 units of room go.
            List<ItemStack> items = new ArrayList<>(bundle.getItems());
            // Every item weighs 64 divided by its stack size, so a nested bundle counts as a full
            // 64, whereas vanilla weighs a bundle inside as 4 plus its contents. For example, 16
            // ender pearls (stack size 16) weigh 16 × 4 = 64 and fill the bundle.
            int used = items.stream().mapToInt(s -> s.getAmount() * (64 / s.getMaxStackSize())).sum();
            int put = Math.min(cursor.getAmount(), (64 - used) / (64 / cursor.getMaxStackSize()));
            if (put <= 0) return;
            ItemStack in = cursor.clone();
            in.setAmount(put);
            items.add(0, in);
            bundle.setItems(items);
            slot.setItemMeta(bundle);
            view.setItem(rawSlot, slot);
            cursor.setAmount(cursor.getAmount() - put);
            view.setCursor(cursor.getAmount() > 0 ? cursor : null);
        } else if (slot == null || slot.isSimilar(cursor)) {
            int have = slot == null ? 0 : slot.getAmount();
            int put = Math.min(type == ClickType.RIGHT ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
            if (put <= 0) return;
            ItemStack placed = cursor.clone();
            placed.setAmount(have + put);
            view.setItem(rawSlot, placed);
            cursor.setAmount(cursor.getAmount() - put);
            view.setCursor(cursor.getAmount() > 0 ? cursor : null);
        } else {
            view.setItem(rawSlot, cursor);
            view.setCursor(slot);
        }
    }

    /** Spreads the cursor evenly over the slots (a left drag); only if no handler denied it are items moved. */
    private void drag(StandInPlayer player, int[] rawSlots) {
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = view.getCursor();
        if (cursor == null || cursor.getAmount() < rawSlots.length) throw new IllegalArgumentException(player.getName() + " has too little on the cursor");
        int each = cursor.getAmount() / rawSlots.length;
        Map<Integer, ItemStack> added = new LinkedHashMap<>();
        for (int raw : rawSlots) {
            ItemStack there = view.getItem(raw);
            // Vanilla leaves a slot that holds another item out of the drag, but here the whole
            // line fails instead.
            if (there != null && !there.isSimilar(cursor)) throw new IllegalArgumentException("Slot " + raw + " holds another item");
            ItemStack stack = cursor.clone();
            // The sum is not capped at the stack size, whereas vanilla fills a slot only up to the
            // stack size and leaves the rest on the cursor. For example, 40 spread over 2 slots
            // that hold 60 each gives 80 per slot here.
            stack.setAmount((there == null ? 0 : there.getAmount()) + each);
            added.put(raw, stack);
        }
        InventoryDragEvent event = new InventoryDragEvent(view, cursor.clone(), added);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        added.forEach(view::setItem);
        cursor.setAmount(cursor.getAmount() - each * rawSlots.length);
        view.setCursor(cursor.getAmount() > 0 ? cursor : null);
    }

    /** Paper's order: the legacy event first, then Paper's with its cancel state; both off the main thread. */
    private void chat(StandInPlayer player, String message) {
        server.scheduler().schedule(null, () -> {
            Set<Player> recipients = new HashSet<>(server.getOnlinePlayers());
            AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, message, recipients);
            server.getPluginManager().callEvent(legacy);
            AsyncChatEvent paper = new AsyncChatEvent(true, player, new HashSet<Audience>(recipients), Component.text(legacy.getMessage()));
            paper.setCancelled(legacy.isCancelled());
            server.getPluginManager().callEvent(paper);
            // The message is only logged, not sent to the recipients, unlike Paper, which shows it
            // to each viewer in the event.
            if (!paper.isCancelled()) server.getLogger().info("<" + player.getName() + "> " + StandInServer.plain(paper.message()));
        }, false, 0, -1);
    }

    /** Sets (with an amount) and shows the player's balance in each stand-in economy plugin loaded. */
    private void money(String[] w) {
        OfflinePlayer player = server.getOfflinePlayer(w[1]);
        UUID id = player.getUniqueId();
        Double amount = w.length > 2 ? Double.valueOf(w[2]) : null;
        List<String> shownBalances = new ArrayList<>();
        if (server.getPluginManager().getPlugin("Vault") instanceof VaultStandIn vault) {
            if (amount != null) vault.setBalance(id, amount);
            shownBalances.add("Vault " + vault.getEconomy().format(vault.getEconomy().getBalance(player)));
        }
        if (server.getPluginManager().getPlugin("PlayerPoints") instanceof PlayerPoints points) {
            if (amount != null) points.getAPI().set(id, amount.intValue());
            shownBalances.add("PlayerPoints " + points.getAPI().look(id));
        }
        if (server.getPluginManager().getPlugin("Essentials") instanceof EssentialsStandIn essentials) {
            if (amount != null) essentials.setMoney(id, amount);
            shownBalances.add("Essentials " + essentials.account(id).getMoney().toPlainString());
        }
        if (shownBalances.isEmpty()) throw new IllegalArgumentException("No economy plugin loaded (start with --with Vault, PlayerPoints or Essentials)");
        server.println(w[1] + ": " + String.join(", ", shownBalances));
    }

    /** Vanilla: the experience points a player has at the start of the level. */
    private static int pointsAt(int level) {
        if (level <= 16) return level * level + 6 * level;
        if (level <= 31) return (int) (2.5 * level * level - 40.5 * level + 360);
        return (int) (4.5 * level * level - 162.5 * level + 2220);
    }

    private static int toNext(int level) {
        return level <= 15 ? 2 * level + 7 : level <= 30 ? 5 * level - 38 : 9 * level - 158;
    }

    private static String render(Player player, InventoryView view) {
        String title = StandInServer.plain(LegacyComponentSerializer.legacySection().deserialize(view.getTitle()));
        return render("[" + player.getName() + "] view: " + title + " (" + view.getTopInventory().getSize() + " slots)", view.getTopInventory());
    }

    /** The header, then "  SLOT: MATERIAL xN name | lore" per item; equal items in neighbouring slots share a "FROM-TO" line. */
    private static String render(String header, Inventory inventory) {
        StringBuilder text = new StringBuilder(header);
        int size = inventory.getSize();
        for (int slot = 0; slot < size; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            String described = StandInServer.describe(item);
            int last = slot;
            while (last + 1 < size && inventory.getItem(last + 1) != null && StandInServer.describe(inventory.getItem(last + 1)).equals(described)) last++;
            text.append(System.lineSeparator()).append("  ").append(slot == last ? slot : slot + "-" + last).append(": ").append(described);
            slot = last;
        }
        return text.toString();
    }
}
