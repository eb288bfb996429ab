package com.miveria;

import com.miveria.command.AuctionCommand;
import com.miveria.command.AuctionTabCompleter;
import com.miveria.config.AuctionConfig;
import com.miveria.config.ConfigValidator;
import com.miveria.config.GuiConfigManager;
import com.miveria.config.Messages;
import com.miveria.economy.CategoryEconomyRouter;
import com.miveria.economy.EconomyProvider;
import com.miveria.economy.EssentialsEconomyProvider;
import com.miveria.economy.ExperienceEconomyProvider;
import com.miveria.economy.PlayerPointsEconomyProvider;
import com.miveria.economy.VaultEconomyProvider;
import com.miveria.engine.MatchingEngine;
import com.miveria.gui.FilterManager;
import com.miveria.hook.AuctionPlaceholderExpansion;
import com.miveria.hook.LuckPermsHook;
import com.miveria.hook.WorldGuardHook;
import com.miveria.lib.bstats.bukkit.Metrics;
import com.miveria.listener.AntiSpamListener;
import com.miveria.listener.ExperienceEconomyListener;
import com.miveria.listener.ExpiredItemReturnListener;
import com.miveria.listener.GuiListener;
import com.miveria.listener.JobsIntegrationListener;
import com.miveria.manager.AuctionManager;
import com.miveria.manager.BuyOrderManager;
import com.miveria.manager.ExpirationManager;
import com.miveria.manager.ExportManager;
import com.miveria.manager.MailboxManager;
import com.miveria.manager.PriceNotificationManager;
import com.miveria.manager.PriceSuggestionManager;
import com.miveria.manager.SaleLimitManager;
import com.miveria.manager.SilentBidManager;
import com.miveria.manager.TransactionLogger;
import com.miveria.migration.MigrationEngine;
import com.miveria.model.AuctionCategory;
import com.miveria.module.ModuleManager;
import com.miveria.storage.StorageFactory;
import com.miveria.storage.StorageProvider;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.SignInputUtil;
import com.miveria.util.TaskHandle;
import com.miveria.util.TransactionLock;
import com.miveria.util.UpdateChecker;
import com.miveria.webhook.DiscordListener;
import com.miveria.webhook.DiscordWebhookManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.ess3.api.IEssentials;
import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPoints;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. onEnable builds the managers in dependency order and stops early, disabling
 * the plugin, when the Pro module, economy or storage cannot be set up. Because of that early
 * exit, any field may still be null when onDisable runs.
 */
public class AuctionHousePlugin extends JavaPlugin {

    /**
     * Set in onEnable and cleared in onDisable, so getInstance() returns null before enable, after
     * disable, and whenever onEnable returns before this assignment.
     */
    private static AuctionHousePlugin instance;
    private ProFeatures proFeatures;

    private AuctionConfig auctionConfig;
    private GuiConfigManager guiConfigManager;
    private ModuleManager moduleManager;
    private StorageProvider storage;
    private EconomyProvider economyProvider;
    /** The one XP provider of the "experience" category overrides when the default is another economy. */
    private ExperienceEconomyProvider experienceOverrideProvider;
    private AuctionManager auctionManager;
    private ExpirationManager expirationManager;
    private PriceSuggestionManager priceSuggestionManager;
    private FilterManager filterManager;
    private TransactionLogger transactionLogger;
    private MailboxManager mailboxManager;
    private MigrationEngine migrationEngine;
    private DiscordWebhookManager discordWebhookManager;

    // Pro managers — null until set by the Pro module via initManagers()
    private BuyOrderManager buyOrderManager;
    private MatchingEngine matchingEngine;
    private SaleLimitManager saleLimitManager;
    private SilentBidManager silentBidManager;
    private ExportManager exportManager;
    private PriceNotificationManager priceNotificationManager;

    private boolean worldGuardHooked = false;
    private boolean luckPermsHooked = false;
    /**
     * Assigned in onEnable, not at construction, so it stays null until the plugin is enabled.
     */
    public NamespacedKey LISTING_ID_KEY;

    /**
     * Tracks the task that purges old transactions and auctions so it can
     * be cancelled on disable.
     */
    private TaskHandle autoPurgeTask;

    /**
     * Periodic sweep that evicts idle entries from {@link TransactionLock}.
     */
    private TaskHandle lockSweepTask;

    /**
     * The WorldGuard flag is registered here because WorldGuard only accepts new flags while
     * plugins are loading. saveDefaultConfig runs first so the hooks.worldguard setting can be
     * read on a fresh install.
     */
    @Override
    public void onLoad() {
        // Save default config first so hooks flag is available
        saveDefaultConfig();
        // Register WorldGuard flag in onLoad, before onEnable
        boolean wgHookEnabled = getConfig().getBoolean("hooks.worldguard", true);
        // Both checks are needed: the config switch, and the WorldGuard plugin actually being
        // present. Without the presence check, the hook would touch WorldGuard classes that may
        // not exist.
        if (wgHookEnabled && getServer().getPluginManager().getPlugin("WorldGuard") != null) {
            try {
                worldGuardHooked = WorldGuardHook.registerFlag(getLogger());
            } catch (NoClassDefFoundError e) {
                getLogger().info("WorldGuard classes not available, skipping flag registration.");
            }
        }
    }

    @Override
    public void onEnable() {
        instance = this;
        LISTING_ID_KEY = new NamespacedKey(this, "listing_id");

        // ── Load Pro/Enterprise implementation via reflection ─────────────
        try {
            // The implementation is loaded by name, so this class never refers to it directly. If
            // it is missing or fails to construct, the plugin disables itself, because later steps
            // call proFeatures without null checks.
            Class<?> clazz = Class.forName("com.miveria.ProFeaturesImpl");
            proFeatures = (ProFeatures) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            getLogger().severe("Failed to load ProFeaturesImpl: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Save embedded config files
        saveDefaultConfig();
        // Must run after saveDefaultConfig and before AuctionConfig reads the file. That way, keys
        // added in newer bundled defaults are already written into an existing config.yml.
        mergeConfigDefaults(); // self-heal: add any keys missing from existing configs after updates
        // With replace set to false, files already on disk are left untouched; only missing ones
        // are written.
        saveResource("messages.yml", false);
        saveResource("categories.yml", false);

        // Initialize config
        auctionConfig = new AuctionConfig(this);
        auctionConfig.loadCategories(this);

        // Init GUI config system (after AuctionConfig, before any GUI)
        guiConfigManager = new GuiConfigManager(this);
        guiConfigManager.init();
        Messages.load(this);

        // bStats metrics, unless disabled in config
        if (getConfig().getBoolean("metrics", true)) {
            // The metrics id comes from the Pro module, which is why this must run after
            // proFeatures is created.
            new Metrics(this, proFeatures.getBstatsPluginId());
        }

        // Setup economy
        if (!setupEconomy()) {
            getLogger().severe("No economy provider available! Disabling...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Setup storage
        storage = StorageFactory.create(auctionConfig, getDataFolder());
        // A storage failure disables the plugin. The return also skips every manager and task
        // below, which is why onDisable checks each one for null.
        try {
            storage.initialize();
        } catch (Exception e) {
            getLogger().severe("Storage init failed: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Initialize module manager before the other managers
        moduleManager = new ModuleManager(this);

        // Initialize core managers
        auctionManager = new AuctionManager(this);
        expirationManager = new ExpirationManager(this);
        priceSuggestionManager = new PriceSuggestionManager(this);
        filterManager = new FilterManager();
        transactionLogger = new TransactionLogger(this);
        mailboxManager = new MailboxManager(this);
        migrationEngine = new MigrationEngine(this);

        // Initialize Pro managers via the Pro module
        proFeatures.initManagers(this);

        // Discord webhook manager
        discordWebhookManager = new DiscordWebhookManager(this);
        // Each listener is registered in its own try block, so one failing listener only logs a
        // warning and does not abort start-up.
        try {
            getServer().getPluginManager().registerEvents(new DiscordListener(this, discordWebhookManager), this);
        } catch (Exception e) {
            getLogger().warning("Failed to register DiscordListener: " + e.getMessage());
        }

        // Register Pro listeners
        proFeatures.registerListeners(this);

        // Register command
        AuctionCommand cmd = new AuctionCommand(this);
        // getCommand returns null if "ah" is not declared in plugin.yml, and this line would then
        // fail.
        getCommand("ah").setExecutor(cmd);
        getCommand("ah").setTabCompleter(new AuctionTabCompleter(this));

        // Register listeners
        try {
            getServer().getPluginManager().registerEvents(new GuiListener(this), this);
        } catch (Exception e) { getLogger().warning("Failed to register GuiListener: " + e.getMessage()); }
        try {
            getServer().getPluginManager().registerEvents(filterManager, this);
        } catch (Exception e) { getLogger().warning("Failed to register FilterManager: " + e.getMessage()); }
        try {
            getServer().getPluginManager().registerEvents(new ExpiredItemReturnListener(this), this);
        } catch (Exception e) { getLogger().warning("Failed to register ExpiredItemReturnListener: " + e.getMessage()); }

        // Anti-Spam Listener
        if (auctionConfig.isModuleEnabled("anti_spam")) {
            try {
                getServer().getPluginManager().registerEvents(new AntiSpamListener(this), this);
            } catch (Exception e) { getLogger().warning("Failed to register AntiSpamListener: " + e.getMessage()); }
        }

        // Jobs integration
        if (auctionConfig.isModuleEnabled("jobs_integration") && getServer().getPluginManager().isPluginEnabled("Jobs")) {
            try {
                getServer().getPluginManager().registerEvents(new JobsIntegrationListener(this), this);
            } catch (Exception e) { getLogger().warning("Failed to register JobsIntegrationListener: " + e.getMessage()); }
        }

        // LuckPerms hook
        if (auctionConfig.isHookEnabled("luckperms") && getServer().getPluginManager().getPlugin("LuckPerms") != null) {
            try {
                luckPermsHooked = LuckPermsHook.init(getLogger());
            } catch (NoClassDefFoundError e) {
                getLogger().info("LuckPerms classes not available, skipping integration.");
            }
        }

        // PlaceholderAPI — wrapped in its own guard so it never breaks core start-up
        if (auctionConfig.isHookEnabled("placeholderapi")
                && getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                new AuctionPlaceholderExpansion(this).register();
                getLogger().info("PlaceholderAPI integration enabled.");
            } catch (Exception e) {
                getLogger().warning("Failed to register PlaceholderAPI expansion: " + e.getMessage());
            }
        }

        // Start expiration task
        expirationManager.startExpirationTask();

        // Schedule a periodic sweep of idle entries in the TransactionLock map.
        // Runs every 6000 ticks (5 minutes) asynchronously.
        lockSweepTask = SchedulerUtil.runAsyncTimer(this, () -> {
            // Ticks are 1/20 s, so 6,000 ticks is 5 minutes. The first sweep also runs after 5
            // minutes.
            int removed = TransactionLock.sweepIdleLocks();
            if (removed > 0 && getLogger().isLoggable(Level.FINE)) {
                getLogger().fine("[TransactionLock] Swept " + removed + " idle locks");
            }
        }, 6_000L, 6_000L);

        // Schedule transaction / auction auto-purge only when the configured day count
        // is greater than zero. First run after one hour, then every 24 hours.
        int purgeDays = auctionConfig.getTransactionAutoPurgeDays();
        // A value of 0 or less turns purging off, and autoPurgeTask then stays null.
        if (purgeDays > 0) {
            // The long literal forces 64-bit multiplication; int arithmetic would overflow past 24
            // days. For example, 30 days gives 30 × 86,400,000 = 2,592,000,000 ms.
            final long olderThanMs = purgeDays * 86_400_000L;
            // The first run is after 72,000 ticks (1 hour), then every 1,728,000 ticks (24 hours).
            // The cutoff is recomputed on each run, so the purge window moves forward with the
            // clock.
            autoPurgeTask = SchedulerUtil.runAsyncTimer(this, () -> {
                // Transactions and auctions are purged against the same cutoff instant.
                long cutoff = System.currentTimeMillis() - olderThanMs;
                storage.purgeOldTransactions(cutoff);
                storage.purgeOldAuctions(cutoff);
            }, 72_000L, 72_000L * 24L);
        }

        // Run config validator
        new ConfigValidator(this).validateAll();

        getLogger().info("AuctionHouse v" + getDescription().getVersion() + " enabled!");

        // Update check
        UpdateChecker.check(this, 133636);
    }

    /**
     * Tear-down order: stop the scheduled tasks first, then shut down the Pro managers, webhooks
     * and modules, and close storage last, so nothing still running writes to a closed store.
     */
    @Override
    public void onDisable() {
        // Save pending XP deposits before shutdown
        if (economyProvider instanceof ExperienceEconomyProvider xpProvider) {
            savePendingDeposits(xpProvider);
        } else if (economyProvider instanceof CategoryEconomyRouter router
                && router.getDefaultProvider() instanceof ExperienceEconomyProvider xpProvider) {
            savePendingDeposits(xpProvider);
        }
        if (experienceOverrideProvider != null) savePendingDeposits(experienceOverrideProvider);

        if (autoPurgeTask != null) autoPurgeTask.cancel();
        if (lockSweepTask != null) lockSweepTask.cancel();
        if (expirationManager != null) expirationManager.stopExpirationTask();
        if (proFeatures != null) proFeatures.shutdownManagers();
        if (discordWebhookManager != null) discordWebhookManager.shutdown();
        if (moduleManager != null) moduleManager.disableAll();
        if (storage != null) storage.shutdown();
        // Runs after the tasks are cancelled, so the sweep cannot repopulate the lock map
        // afterwards.
        TransactionLock.clearAll();
        SignInputUtil.shutdown();
        instance = null;
    }

    /**
     * Sets the buy order manager. Called by the Pro module during initialization.
     *
     * @param mgr the buy order manager
     */
    void setBuyOrderManager(final BuyOrderManager mgr) {
        this.buyOrderManager = mgr;
    }

    /**
     * Sets the matching engine. Called by the Pro module during initialization.
     *
     * @param engine the matching engine
     */
    void setMatchingEngine(final MatchingEngine engine) {
        this.matchingEngine = engine;
    }

    /**
     * Sets the sale limit manager. Called by the Pro module during initialization.
     *
     * @param mgr the sale limit manager
     */
    void setSaleLimitManager(final SaleLimitManager mgr) {
        this.saleLimitManager = mgr;
    }

    /**
     * Sets the silent bid manager. Called by the Pro module during initialization.
     *
     * @param mgr the silent bid manager
     */
    void setSilentBidManager(final SilentBidManager mgr) {
        this.silentBidManager = mgr;
    }

    /**
     * Sets the export manager. Called by the Pro module during initialization.
     *
     * @param mgr the export manager
     */
    void setExportManager(final ExportManager mgr) {
        this.exportManager = mgr;
    }

    /**
     * Sets the price notification manager. Called by the Pro module during initialization.
     *
     * @param mgr the price notification manager
     */
    void setPriceNotificationManager(final PriceNotificationManager mgr) {
        this.priceNotificationManager = mgr;
    }

    /**
     * Extracts the embedded config.yml default and applies it as the YAML fallback,
     * then saves the merged result. This ensures newly added keys are present
     * in the server's config.yml on existing installations.
     *
     * <p>User-set values always take priority. Keys that exist in the bundled default
     * but are absent from the file on disk are added silently.
     */
    private void mergeConfigDefaults() {
        // If the jar has no bundled config.yml, this does nothing. Any read or save error only
        // logs a warning, and the existing config is kept as it was.
        try (InputStream defaultsStream = getResource("config.yml")) {
            if (defaultsStream == null) return;
            try (InputStreamReader reader = new InputStreamReader(defaultsStream, StandardCharsets.UTF_8)) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
                getConfig().setDefaults(defaults);
                // copyDefaults(true) makes saveConfig write the missing default keys into the
                // file; values already set are not overwritten.
                getConfig().options().copyDefaults(true);
                saveConfig();
            }
        } catch (Exception e) {
            getLogger().warning("Could not self-heal config.yml defaults: " + e.getMessage());
        }
    }

    private boolean setupEconomy() {
        // Any value other than the four named providers, such as "auto", falls through to
        // auto-detection. Detection order is Vault, then PlayerPoints, then Essentials, then XP.
        String provider = auctionConfig.getEconomyProvider().toLowerCase();

        switch (provider) {
            case "vault":
                if (tryVault()) { buildCategoryRouter(); return true; }
                getLogger().severe("Economy provider set to 'vault' but Vault was not found!");
                return false;

            case "playerpoints":
                if (tryPlayerPoints()) { buildCategoryRouter(); return true; }
                getLogger().severe("Economy provider set to 'playerpoints' but PlayerPoints was not found!");
                return false;

            case "essentials":
                if (tryEssentials()) { buildCategoryRouter(); return true; }
                getLogger().severe("Economy provider set to 'essentials' but EssentialsX was not found!");
                return false;

            // Choosing XP explicitly cannot fail, because it needs no external plugin.
            case "experience":
                setupExperienceEconomy();
                buildCategoryRouter();
                return true;

            default:
                // Auto-detect
                if (tryVault()) { buildCategoryRouter(); return true; }
                if (tryPlayerPoints()) { buildCategoryRouter(); return true; }
                if (tryEssentials()) { buildCategoryRouter(); return true; }

                // No external economy — fall back to XP
                getLogger().info("No external economy found, falling back to Experience (XP) economy.");
                setupExperienceEconomy();
                buildCategoryRouter();
                return true;
        }
    }

    /**
     * Checks if any category overrides name an economy provider other than "default",
     * and if so, wraps the default provider in a {@link CategoryEconomyRouter}.
     */
    private void buildCategoryRouter() {
        // Every branch of setupEconomy that succeeds sets economyProvider before calling this, so
        // the router always wraps a non-null default provider.
        Map<AuctionCategory, EconomyProvider> overrides = new EnumMap<>(AuctionCategory.class);

        for (AuctionCategory cat : AuctionCategory.values()) {
            String catProvider = auctionConfig.getCategoryProvider(cat);
            // A category set to "default" needs no override. An unknown name logs a warning, and
            // that category also falls back to the default.
            if ("default".equals(catProvider)) continue;

            EconomyProvider ep = resolveProviderByName(catProvider);
            if (ep != null) {
                overrides.put(cat, ep);
                getLogger().info("Category " + cat.name() + " will use economy: " + ep.getName());
            } else {
                getLogger().warning("Unknown economy provider '" + catProvider
                        + "' for category " + cat.name() + ", falling back to default.");
            }
        }

        // The router is added only when at least one override resolved. Otherwise the default
        // provider is used directly, with no extra layer.
        if (!overrides.isEmpty()) {
            economyProvider = new CategoryEconomyRouter(economyProvider, overrides);
            getLogger().info("Economy: Multi-Provider Router active ("
                    + overrides.size() + " category override(s)).");
        }
    }

    /**
     * Resolves an economy provider instance by its config name.
     * Does NOT mutate {@link #economyProvider} — returns a new instance (for "experience", the
     * shared XP provider) or null.
     */
    private EconomyProvider resolveProviderByName(String name) {
        EconomyProvider provider;
        switch (name.toLowerCase()) {
            case "vault":
                // For "vault", tryVaultSilent checks that a registration exists before getProvider
                // is called on it.
                provider = tryVaultSilent() ? new VaultEconomyProvider(getServer().getServicesManager().getRegistration(Economy.class).getProvider()) : null;
                break;
            case "playerpoints":
                PlayerPoints pp = (PlayerPoints) getServer().getPluginManager().getPlugin("PlayerPoints");
                provider = pp != null ? new PlayerPointsEconomyProvider(pp) : null;
                break;
            case "essentials":
                IEssentials ess = tryGetEssentials();
                provider = ess != null ? new EssentialsEconomyProvider(ess) : null;
                break;
            case "experience":
                // All "experience" overrides share one provider: the default one when that is XP,
                // else one that, like setupExperienceEconomy's, loads the saved pending deposits and
                // pays them on join. onDisable saves its deposits.
                if (economyProvider instanceof ExperienceEconomyProvider) {
                    provider = economyProvider;
                    break;
                }
                if (experienceOverrideProvider == null) {
                    experienceOverrideProvider = new ExperienceEconomyProvider(this);
                    loadPendingDeposits(experienceOverrideProvider);
                    getServer().getPluginManager().registerEvents(new ExperienceEconomyListener(experienceOverrideProvider), this);
                }
                provider = experienceOverrideProvider;
                break;
            default:
                provider = null;
                break;
        }
        return provider;
    }

    /** Like tryVault() but does NOT set {@link #economyProvider}. */
    private boolean tryVaultSilent() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) return false;
        try {
            return getServer().getServicesManager().getRegistration(Economy.class) != null;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    private boolean tryVault() {
        // The plugin presence check comes before any Vault type is touched. The catch still covers
        // the case where the Vault plugin exists but its classes do not resolve.
        if (getServer().getPluginManager().getPlugin("Vault") == null) return false;
        try {
            RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
            if (rsp == null) return false;
            economyProvider = new VaultEconomyProvider(rsp.getProvider());
            getLogger().info("Economy: Using " + economyProvider.getName());
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    private boolean tryPlayerPoints() {
        if (getServer().getPluginManager().getPlugin("PlayerPoints") == null) return false;
        try {
            PlayerPoints pp = (PlayerPoints) getServer().getPluginManager().getPlugin("PlayerPoints");
            if (pp == null) return false;
            economyProvider = new PlayerPointsEconomyProvider(pp);
            getLogger().info("Economy: Using " + economyProvider.getName());
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    private boolean tryEssentials() {
        IEssentials ess = tryGetEssentials();
        if (ess == null) return false;
        economyProvider = new EssentialsEconomyProvider(ess);
        getLogger().info("Economy: Using " + economyProvider.getName());
        return true;
    }

    private IEssentials tryGetEssentials() {
        if (getServer().getPluginManager().getPlugin("Essentials") == null) return null;
        try {
            Object ess = getServer().getPluginManager().getPlugin("Essentials");
            // The instanceof check returns null when the plugin named "Essentials" does not
            // implement IEssentials, instead of throwing a ClassCastException.
            if (!(ess instanceof IEssentials)) return null;
            return (IEssentials) ess;
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

    private void setupExperienceEconomy() {
        ExperienceEconomyProvider xpProvider = new ExperienceEconomyProvider(this);

        // Load pending deposits saved on the last shutdown
        loadPendingDeposits(xpProvider);

        // Register the offline deposit listener
        try {
            getServer().getPluginManager().registerEvents(new ExperienceEconomyListener(xpProvider), this);
        } catch (Exception e) { getLogger().warning("Failed to register ExperienceEconomyListener: " + e.getMessage()); }

        economyProvider = xpProvider;
        getLogger().info("Economy: Using " + economyProvider.getName());
    }

    private void loadPendingDeposits(ExperienceEconomyProvider provider) {
        File file = new File(getDataFolder(), "pending-xp-deposits.yml");
        if (!file.exists()) return;

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        Map<UUID, Integer> deposits = new HashMap<>();
        // Keys that are not valid UUIDs are skipped. Amounts of zero or less, including missing or
        // non-numeric values read as 0, are dropped.
        for (String key : cfg.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                int amount = cfg.getInt(key);
                if (amount > 0) deposits.put(uuid, amount);
            } catch (IllegalArgumentException ignored) { /* Skip malformed entries */ }
        }
        provider.loadPendingDeposits(deposits);
        if (!deposits.isEmpty()) {
            getLogger().info("Loaded " + deposits.size() + " pending XP deposit(s).");
        }
    }

    private void savePendingDeposits(ExperienceEconomyProvider provider) {
        Map<UUID, Integer> deposits = provider.getPendingDeposits();
        File file = new File(getDataFolder(), "pending-xp-deposits.yml");
        // The file is rebuilt from scratch each time, so deposits already paid out are not carried
        // over. An empty map writes an empty file, which clears the old entries.
        YamlConfiguration cfg = new YamlConfiguration();
        for (Map.Entry<UUID, Integer> entry : deposits.entrySet()) {
            cfg.set(entry.getKey().toString(), entry.getValue());
        }
        try {
            cfg.save(file);
            if (!deposits.isEmpty()) {
                getLogger().info("Saved " + deposits.size() + " pending XP deposit(s).");
            }
        } catch (IOException e) {
            getLogger().severe("Failed to save pending XP deposits: " + e.getMessage());
        }
    }

    // --- Getters ---
    public static AuctionHousePlugin getInstance() { return instance; }
    public ProFeatures getProFeatures() { return proFeatures; }
    public AuctionConfig getAuctionConfig() { return auctionConfig; }
    public GuiConfigManager getGuiConfigManager() { return guiConfigManager; }
    public ModuleManager getModuleManager() { return moduleManager; }
    public StorageProvider getStorage() { return storage; }
    public EconomyProvider getEconomyProvider() { return economyProvider; }
    public AuctionManager getAuctionManager() { return auctionManager; }
    public BuyOrderManager getBuyOrderManager() { return buyOrderManager; }
    public MatchingEngine getMatchingEngine() { return matchingEngine; }
    public ExpirationManager getExpirationManager() { return expirationManager; }
    public PriceSuggestionManager getPriceSuggestionManager() { return priceSuggestionManager; }
    public SaleLimitManager getSaleLimitManager() { return saleLimitManager; }
    public SilentBidManager getSilentBidManager() { return silentBidManager; }
    public ExportManager getExportManager() { return exportManager; }
    public PriceNotificationManager getPriceNotificationManager() { return priceNotificationManager; }
    public FilterManager getFilterManager() { return filterManager; }
    public TransactionLogger getTransactionLogger() { return transactionLogger; }
    public MailboxManager getMailboxManager() { return mailboxManager; }
    public MigrationEngine getMigrationEngine() { return migrationEngine; }
    public DiscordWebhookManager getDiscordWebhookManager() { return discordWebhookManager; }
    public boolean isWorldGuardHooked() { return worldGuardHooked; }
    public boolean isLuckPermsHooked() { return luckPermsHooked; }
}
