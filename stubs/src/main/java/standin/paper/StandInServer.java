// Stand-in for the Paper server itself (CraftServer and the dedicated server around it): loads the plugin jars of
// <dir>/plugins by their plugin.yml, enables and disables them, ticks the scheduler 20 times a second on its main
// thread, keeps the players, the commands of plugin.yml and one world, and reads console lines (Console, README).
package standin.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {

    /** The stand-in plugins {@code --with} loads, by plugin name. */
    static final Map<String, String> STAND_INS = Map.of(
            "Vault", "standin.paper.plugins.VaultStandIn",
            "PlayerPoints", "org.black_ixx.playerpoints.PlayerPoints",
            "Essentials", "standin.paper.plugins.EssentialsStandIn",
            "PlaceholderAPI", "standin.paper.plugins.PlaceholderApiStandIn",
            "WorldGuard", "standin.paper.plugins.WorldGuardStandIn",
            "LuckPerms", "standin.paper.plugins.LuckPermsStandIn",
            "Jobs", "standin.paper.plugins.JobsStandIn");

    static final class Known {
        String name;
        long first;
        long last;
    }

    private final File dir;
    private final File pluginsDir;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final SimplePluginManager pluginManager = new SimplePluginManager(this);
    private final SimpleServicesManager servicesManager = new SimpleServicesManager();
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, Known> known = new ConcurrentHashMap<>();
    private final Console console = new Console(this);
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");

    {
        mainThread.setDaemon(true);
    }
    private volatile boolean running;
    private ProxySelector previousProxySelector;

    final World world = new World() {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public Item dropItemNaturally(Location location, ItemStack item) {
            ItemStack copy = item.clone();
            out.println("[world] dropped on the ground: " + describe(copy));
            return new DroppedItem(copy, location);
        }
    };

    public StandInServer(File dir, PrintStream out) {
        this.dir = dir;
        this.pluginsDir = new File(dir, "plugins");
        this.out = out;
        logger.setUseParentHandlers(false);
        Handler console = new Handler() {
            private final DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm:ss");

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                StringBuilder line = new StringBuilder("[" + LocalTime.now().format(time) + " " + record.getLevel() + "]: " + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                out.println(line);
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        };
        console.setLevel(Level.INFO);
        logger.addHandler(console);
    }

    /**
     * Starts the server: loads the stand-in plugins named in {@code with}, the jars in plugins/ and, when
     * {@code classpathPlugin} is given, the plugin whose plugin.yml and classes are on that class loader (as in
     * tests); then enables them all in load order, on the main thread.
     */
    public void start(List<String> with, ClassLoader classpathPlugin) throws Exception {
        long started = System.currentTimeMillis();
        Bukkit.setServer(this);
        pluginsDir.mkdirs();
        // Like an admin who opts out: bStats then sends nothing (and starts no thread).
        File bStats = new File(pluginsDir, "bStats/config.yml");
        if (!bStats.exists()) {
            YamlConfiguration config = new YamlConfiguration();
            config.set("enabled", false);
            config.save(bStats);
        }
        // Nothing leaves this machine: connections to any other host go to a closed local port and fail at once.
        previousProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                boolean local = host == null || host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]");
                return List.of(local ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        File cache = new File(dir, "players.yml");
        YamlConfiguration players = YamlConfiguration.loadConfiguration(cache);
        for (String id : players.getKeys(false)) {
            Known k = new Known();
            k.name = players.getString(id + ".name");
            k.first = players.getLong(id + ".first-played", 0);
            k.last = players.getLong(id + ".last-played", 0);
            known.put(UUID.fromString(id), k);
        }
        running = true;
        mainThread.start();
        callSync(() -> {
            for (String name : with) {
                String main = STAND_INS.get(name);
                if (main == null) throw new IllegalArgumentException("No stand-in plugin " + name + "; known: " + STAND_INS.keySet());
                pluginManager.loadPlugin(pluginManager.getLoader().loadPlugin(new PluginDescriptionFile(name, "1.0 (stand-in)", main),
                        new File(pluginsDir, name), getClass().getClassLoader()));
            }
            pluginManager.loadPlugins(pluginsDir);
            if (classpathPlugin != null) {
                try (InputStream yml = classpathPlugin.getResourceAsStream("plugin.yml")) {
                    PluginDescriptionFile description = new PluginDescriptionFile(yml);
                    pluginManager.loadPlugin(pluginManager.getLoader().loadPlugin(description, new File(pluginsDir, description.getName()), classpathPlugin));
                }
            }
            for (Plugin plugin : pluginManager.getPlugins()) {
                registerCommands(plugin);
                pluginManager.enablePlugin(plugin);
            }
            logger.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.currentTimeMillis() - started) / 1000.0));
            return null;
        });
        console.settle();
    }

    private void registerCommands(Plugin plugin) {
        plugin.getDescription().getCommands().forEach((name, entry) -> {
            Object aliases = entry.get("aliases");
            List<String> names = aliases instanceof List<?> list ? list.stream().map(Object::toString).toList()
                    : aliases == null ? List.of() : List.of(aliases.toString());
            Object usage = entry.get("usage");
            PluginCommand command = new PluginCommand(name, names, usage == null ? null : usage.toString(), plugin);
            String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
            for (String label : concat(name, names)) {
                commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
                commands.put(prefix + label.toLowerCase(Locale.ROOT), command);
            }
        });
    }

    private static List<String> concat(String first, List<String> rest) {
        List<String> all = new ArrayList<>(List.of(first));
        all.addAll(rest);
        return all;
    }

    /** Runs the console line and waits for the work it started; false once the server has stopped. */
    public boolean execute(String line) {
        return console.execute(line);
    }

    /** Reads console lines until {@code stop} or the end of the input. */
    public void readConsole(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while (running && (line = reader.readLine()) != null) execute(line);
        if (running) execute("stop");
    }

    /** Disables the plugins (the last loaded first), saves what the server knows of players and stops the threads. */
    public void stop() throws Exception {
        if (!running) return;
        callSync(() -> {
            logger.info("Stopping server");
            pluginManager.disablePlugins();
            for (StandInPlayer player : players.values()) quit(player);
            saveKnown();
            running = false;
            return null;
        });
        mainThread.join();
        scheduler.shutdown();
        ProxySelector.setDefault(previousProxySelector);
        Bukkit.setServer(null);
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            scheduler.tick();
            next += 50_000_000L;
            long sleep = (next - System.nanoTime()) / 1_000_000L;
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** Runs the work on the main thread at the next tick and returns its result. */
    <T> T callSync(Callable<T> work) throws Exception {
        if (Thread.currentThread() == mainThread) return work.call();
        CompletableFuture<T> result = new CompletableFuture<>();
        scheduler.schedule(null, () -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        }, true, 0, -1);
        try {
            return result.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    boolean isRunning() {
        return running;
    }

    Collection<PluginCommand> commandsView() {
        return commands.values();
    }

    PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    // ---- players ----

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    Known known(UUID uuid) {
        return known.get(uuid);
    }

    StandInPlayer join(String name, boolean op) {
        UUID uuid = offlineUuid(name);
        StandInPlayer player = new StandInPlayer(this, uuid, name, op);
        Known k = known.computeIfAbsent(uuid, id -> new Known());
        k.name = name;
        k.last = System.currentTimeMillis();
        if (k.first == 0) k.first = k.last;
        players.put(uuid, player);
        saveKnown();
        logger.info(name + " joined the game");
        return player;
    }

    void quit(StandInPlayer player) {
        player.quit();
        players.remove(player.getUniqueId());
        known.get(player.getUniqueId()).last = System.currentTimeMillis();
        logger.info(player.getName() + " left the game");
    }

    private void saveKnown() {
        YamlConfiguration config = new YamlConfiguration();
        known.forEach((uuid, k) -> {
            config.set(uuid + ".name", k.name);
            config.set(uuid + ".first-played", k.first);
            config.set(uuid + ".last-played", k.last);
        });
        try {
            config.save(new File(dir, "players.yml"));
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save players.yml", e);
        }
    }

    /**
     * Like Bukkit: the player's grants and the plugin.yml defaults that apply (op or not), each with its children;
     * a node set nowhere falls back to its declared default, an undeclared one to "op".
     */
    boolean hasPermission(StandInPlayer player, String node) {
        Map<String, Boolean> effective = new HashMap<>();
        for (Plugin plugin : pluginManager.getPlugins()) {
            for (Permission permission : plugin.getDescription().getPermissions()) {
                if (permission.getDefault().getValue(player.isOp())) grant(effective, permission.getName(), true, 0);
            }
        }
        player.grants.forEach((name, value) -> grant(effective, name, value, 0));
        Boolean value = effective.get(node);
        if (value != null) return value;
        Permission declared = pluginManager.getPermission(node);
        return (declared != null ? declared.getDefault() : Permission.DEFAULT_PERMISSION).getValue(player.isOp());
    }

    private void grant(Map<String, Boolean> effective, String node, boolean value, int depth) {
        effective.put(node, value);
        Permission permission = pluginManager.getPermission(node);
        if (permission == null || depth > 16) return;
        permission.getChildren().forEach((child, childValue) -> grant(effective, child, childValue == value, depth + 1));
    }

    // ---- output ----

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** What a player is sent, one "[NAME] text" line per line of it. */
    void print(Player player, String text) {
        StringBuilder lines = new StringBuilder();
        for (String line : text.split("\n", -1)) lines.append(lines.isEmpty() ? "" : System.lineSeparator()).append('[').append(player.getName()).append("] ").append(line);
        out.println(lines);
    }

    void println(String text) {
        out.println(text);
    }

    /** "MATERIAL xN name | lore | lore" with names and lore as plain text. */
    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        var meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName() && !plain(meta.displayName()).isBlank()) text.append(' ').append(plain(meta.displayName()).strip());
        if (meta != null && meta.hasLore()) meta.lore().forEach(line -> text.append(" | ").append(plain(line)));
        return text.toString();
    }

    // ---- Server ----

    @Override
    public String getName() {
        return "Paper (stand-in)";
    }

    @Override
    public String getVersion() {
        return "1.21.1-R0.1-SNAPSHOT";
    }

    /** Offline mode: a player's UUID comes from their name, as on an offline-mode server. */
    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<StandInPlayer> online = new ArrayList<>(players.values());
        online.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return List.copyOf(online);
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        for (StandInPlayer player : players.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new StandInOfflinePlayer(this, id, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        for (Map.Entry<UUID, Known> entry : known.entrySet()) {
            if (name.equalsIgnoreCase(entry.getValue().name)) return new StandInOfflinePlayer(this, entry.getKey(), null);
        }
        return new StandInOfflinePlayer(this, offlineUuid(name), name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ItemFactory getItemFactory() {
        return ItemFactoryImpl.INSTANCE;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return command(name);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        checkSize(size);
        return new SimpleInventory(owner, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        checkSize(size);
        return new SimpleInventory(owner, size, title);
    }

    private static void checkSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        }
    }

    /** An item lying in the one world. */
    private final class DroppedItem implements Item {
        private final UUID uuid = UUID.randomUUID();
        private final Location location;

        /**
         * The stack argument is not stored, unlike a dropped item in Paper, which carries its item
         * stack.
         */
        DroppedItem(ItemStack stack, Location location) {
            this.location = location;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public void sendMessage(String message) {
        }

        @Override
        public void sendMessage(Component message) {
        }

        @Override
        public String getName() {
            return "Item";
        }

        /**
         * Always false, whereas Paper checks an entity's permissions against each permission's
         * default, so a node whose default is true gives true.
         */
        @Override
        public boolean hasPermission(String name) {
            return false;
        }
    }

    /**
     * {@code --dir DIR} (default run), {@code --plugin JAR[,JAR]} copies plugin jars into DIR/plugins,
     * {@code --with Vault,PlayerPoints,...} loads stand-in plugins; then reads console lines from standard input.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File("run");
        List<String> with = new ArrayList<>();
        List<File> jars = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[i + 1]);
                case "--plugin" -> { for (String jar : args[i + 1].split(",")) jars.add(new File(jar)); }
                case "--with" -> with.addAll(List.of(args[i + 1].split(",")));
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        File plugins = new File(dir, "plugins");
        plugins.mkdirs();
        for (File jar : jars) Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        StandInServer server = new StandInServer(dir, System.out);
        // The whole process logs like the server (libraries too, through SLF4J).
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(server.getLogger().getHandlers()[0]);
        int status = 0;
        try {
            server.start(with, null);
            server.readConsole(System.in);
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        }
        System.exit(status);
    }
}
