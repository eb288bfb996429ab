/*
 * Handles money for the auction house through one of three backends chosen by economy.mode: a
 * Vault economy reached by reflection, balances kept in memory and in balances.yml, or items of a
 * configured material in a player's inventory. load() must run before any other call, because it
 * picks the backend, falls back to internal when Vault cannot be hooked, and fills the balance
 * map. getBalance, has, withdraw and deposit each switch on the backend, and every internal change
 * rewrites balances.yml at once. pay() credits sellers, and when an item deposit fails it puts
 * currency items into their collection bin.
 */
package com.miveria.economy;

import com.miveria.AuctionHousePlugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class EconomyService {

    /**
     * Names match economy.mode values in any letter case, through parseMode.
     */
    private enum Backend { VAULT, INTERNAL, ITEM }

    private final AuctionHousePlugin plugin;
    /**
     * Read and written only by the internal backend; a player with no entry here is treated as
     * having the configured starting balance.
     */
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    private File balancesFile;
    /**
     * Stays INTERNAL until load() runs.
     */
    private Backend backend = Backend.INTERNAL;
    private Object vaultEconomy; // net.milkbowl.vault.economy.Economy, reached reflectively

    // Reflected Vault methods (null when Vault absent).
    private Method vGetBalance;
    private Method vHas;
    private Method vWithdraw;
    private Method vDeposit;
    /**
     * Called on the EconomyResponse object that withdrawPlayer and depositPlayer return, to read
     * whether the transaction succeeded.
     */
    private Method vSuccess;

    public EconomyService(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing state first lets load() be called again on reload without keeping balances or a
        // provider from an earlier mode.
        balances.clear();
        vaultEconomy = null;
        backend = parseMode(plugin.getConfig().getString("economy.mode", "vault"));

        if (backend == Backend.VAULT && !hookVault()) {
            plugin.getLogger().warning("Vault economy was not found. Falling back to internal balances.");
            backend = Backend.INTERNAL;
        }

        if (backend == Backend.INTERNAL) {
            balancesFile = new File(plugin.getDataFolder(), "balances.yml");
            // No balances are read for the Vault or item backends, so the map stays empty for
            // them.
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(balancesFile);
            for (String key : yaml.getKeys(false)) {
                try {
                    balances.put(UUID.fromString(key), yaml.getDouble(key));
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Skipping invalid balance UUID: " + key);
                }
            }
        }

        plugin.getLogger().info("Economy backend: " + backend.name().toLowerCase(Locale.ROOT));
    }

    public void save() {
        // balancesFile is set only by an internal load, so a save before load() does nothing.
        if (backend != Backend.INTERNAL || balancesFile == null) {
            return;
        }
        // The whole file is rebuilt from the map on every save, so entries removed from the map
        // also disappear from disk.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, Double> entry : balances.entrySet()) {
            yaml.set(entry.getKey().toString(), entry.getValue());
        }
        try {
            yaml.save(balancesFile);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save balances.yml", ex);
        }
    }

    /** True when the plugin tracks its own balances and can credit offline players directly. */
    public boolean usesInternalBalances() {
        return backend == Backend.INTERNAL;
    }

    public String backendName() {
        return backend.name().toLowerCase(Locale.ROOT);
    }

    public String format(double amount) {
        String symbol = plugin.getConfig().getString("economy.currency-symbol", "$");
        // A value within 1e-7 of a whole number prints with no decimals: 1234.0 gives "$1,234",
        // while 1234.5 gives "$1,234.50".
        if (Math.abs(amount - Math.rint(amount)) < 1.0e-7) {
            return symbol + String.format(Locale.US, "%,.0f", amount);
        }
        return symbol + String.format(Locale.US, "%,.2f", amount);
    }

    public double getBalance(OfflinePlayer player) {
        return switch (backend) {
            case VAULT -> invokeBalance(player);
            // The starting balance is returned but not stored, so the first withdraw or deposit
            // writes it in as the base.
            case INTERNAL -> balances.getOrDefault(
                    player.getUniqueId(), plugin.getConfig().getDouble("economy.starting-balance", 0.0));
            // An offline player's inventory cannot be read here, so the item backend reports 0 for
            // them.
            case ITEM -> player.isOnline() ? countCurrency(((Player) player).getInventory().getContents()) : 0.0;
        };
    }

    public boolean has(OfflinePlayer player, double amount) {
        if (amount <= 0) {
            return true;
        }
        // The 1e-7 slack lets a balance that is short only by floating-point error, such as
        // 0.29999999 against 0.3, still pass.
        return backend == Backend.VAULT ? invokeHas(player, amount) : getBalance(player) + 1.0e-7 >= amount;
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        if (amount <= 0) {
            return true;
        }
        // Checking has() first keeps internal balances from going below zero, apart from the 1e-7
        // slack.
        if (!has(player, amount)) {
            return false;
        }
        return switch (backend) {
            case VAULT -> invokeWithdraw(player, amount);
            case INTERNAL -> {
                balances.put(player.getUniqueId(), getBalance(player) - amount);
                save();
                yield true;
            }
            // Item withdrawals round up, so 2.1 removes 3 items.
            case ITEM -> player.isOnline() && removeCurrency((Player) player, (int) Math.ceil(amount));
        };
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        if (amount <= 0) {
            return true;
        }
        return switch (backend) {
            case VAULT -> invokeDeposit(player, amount);
            case INTERNAL -> {
                balances.put(player.getUniqueId(), getBalance(player) + amount);
                save();
                yield true;
            }
            // Deposits round down, so 2.9 gives 2 items; an offline player, or an amount below one
            // item, is never credited here and the call returns false, so pay() parks it.
            case ITEM -> !player.isOnline() || amount < 1 ? false : giveCurrency((Player) player, (int) Math.floor(amount));
        };
    }

    /** Pay a seller, parking the amount in their collection bin if crediting fails (e.g. item economy). */
    public void pay(UUID sellerId, double amount) {
        OfflinePlayer seller = Bukkit.getOfflinePlayer(sellerId);
        if (deposit(seller, amount)) {
            return;
        }
        if (backend == Backend.ITEM) {
            // At least one item is parked, so a 0.5 payment that failed because it is below one
            // item still parks 1 item, and 2.9 owed to an offline seller parks 2.
            int quantity = (int) Math.max(1, Math.floor(amount));
            plugin.collections().add(sellerId, new ItemStack(currencyItem(), quantity));
        } else if (backend == Backend.INTERNAL) {
            // The internal deposit returns true for any positive amount, so this branch is reached
            // only when that deposit reports failure.
            balances.put(sellerId, getBalance(seller) + amount);
            save();
        }
    }

    public boolean setBalance(OfflinePlayer player, double amount) {
        if (backend != Backend.INTERNAL) {
            return false;
        }
        // Negative amounts are clamped to zero; the other backends refuse the call and return
        // false.
        balances.put(player.getUniqueId(), Math.max(0.0, amount));
        save();
        return true;
    }

    // ---- internals ------------------------------------------------------------------------------------------

    private Backend parseMode(String raw) {
        try {
            // For example "item" gives ITEM, while an unknown value such as "mysql" logs a warning
            // and uses INTERNAL.
            return Backend.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Unknown economy.mode '" + raw + "', using internal.");
            return Backend.INTERNAL;
        }
    }

    private boolean hookVault() {
        try {
            // When Vault is not installed this throws ClassNotFoundException, which the catch
            // below turns into false.
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(economyClass);
            // Vault can be present with no economy plugin registered behind it, and then there is
            // no provider.
            if (rsp == null) {
                return false;
            }
            vaultEconomy = rsp.getProvider();
            // The methods are looked up once here and reused on every call, since the plugin does
            // not compile against Vault.
            vGetBalance = economyClass.getMethod("getBalance", OfflinePlayer.class);
            vHas = economyClass.getMethod("has", OfflinePlayer.class, double.class);
            vWithdraw = economyClass.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            vDeposit = economyClass.getMethod("depositPlayer", OfflinePlayer.class, double.class);
            vSuccess = Class.forName("net.milkbowl.vault.economy.EconomyResponse").getMethod("transactionSuccess");
            return true;
        } catch (ReflectiveOperationException ex) {
            return false;
        }
    }

    private double invokeBalance(OfflinePlayer player) {
        try {
            Object result = vGetBalance.invoke(vaultEconomy, player);
            // A null or non-numeric result is read as a balance of 0.
            return result instanceof Number n ? n.doubleValue() : 0.0;
        } catch (ReflectiveOperationException ex) {
            plugin.getLogger().log(Level.WARNING, "Vault getBalance failed", ex);
            return 0.0;
        }
    }

    private boolean invokeHas(OfflinePlayer player, double amount) {
        try {
            Object result = vHas.invoke(vaultEconomy, player, amount);
            // Any failure or odd return is read as not enough money, so the withdrawal is refused.
            return result instanceof Boolean b && b;
        } catch (ReflectiveOperationException ex) {
            plugin.getLogger().log(Level.WARNING, "Vault has failed", ex);
            return false;
        }
    }

    private boolean invokeWithdraw(OfflinePlayer player, double amount) {
        return invokeTransaction(vWithdraw, player, amount);
    }

    private boolean invokeDeposit(OfflinePlayer player, double amount) {
        return invokeTransaction(vDeposit, player, amount);
    }

    private boolean invokeTransaction(Method method, OfflinePlayer player, double amount) {
        try {
            Object response = method.invoke(vaultEconomy, player, amount);
            Object success = vSuccess.invoke(response);
            return success instanceof Boolean b && b;
        } catch (ReflectiveOperationException ex) {
            plugin.getLogger().log(Level.WARNING, "Vault transaction failed", ex);
            return false;
        }
    }

    // ---- item-currency backend ------------------------------------------------------------------------------

    private Material currencyItem() {
        String name = plugin.getConfig().getString("economy.currency-item", "GOLD_INGOT");
        // An unknown material name falls back to gold ingots, so the count, remove and give
        // helpers always use a real item.
        Material material = Material.matchMaterial(name);
        return material == null ? Material.GOLD_INGOT : material;
    }

    private double countCurrency(ItemStack[] contents) {
        Material currency = currencyItem();
        int total = 0;
        for (ItemStack item : contents) {
            if (item != null && item.getType() == currency) {
                total += item.getAmount();
            }
        }
        return total;
    }

    private boolean removeCurrency(Player player, int amount) {
        Material currency = currencyItem();
        // Counting first means the loop below never takes away only part of a payment the player
        // cannot cover.
        if (countCurrency(player.getInventory().getContents()) < amount) {
            return false;
        }
        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();
        // Slots are emptied in order: taking 5 from stacks of 3 and 4 clears the first stack and
        // leaves 2 in the second.
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType() != currency) {
                continue;
            }
            int take = Math.min(remaining, item.getAmount());
            item.setAmount(item.getAmount() - take);
            if (item.getAmount() <= 0) {
                contents[i] = null;
            }
            remaining -= take;
        }
        // The edited array is written back to the inventory so the changed stack sizes take
        // effect.
        player.getInventory().setContents(contents);
        return remaining == 0;
    }

    private boolean giveCurrency(Player player, int amount) {
        if (amount <= 0) {
            return true;
        }
        ItemStack stack = new ItemStack(currencyItem(), amount);
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
        // Items that do not fit are dropped at the player's location, so the deposit still counts
        // as successful.
        leftover.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        return true;
    }
}
