// Stand-in for a NeoForge game: the physical client with its integrated server in one process. It constructs the
// @Mod classes of a mod jar or folder, fires the loading events, starts the server and reads console lines (see
// HostMain). Payloads pass through their stream codecs between the two sides; nothing is drawn: GuiGraphics and the
// submit collector record what would be, and `screen` prints it.
package standin.neoforge;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class Host implements Consumer<String> {

    /** Packed light of a block under the open daytime sky. */
    private static final int SKY_LIGHT = 15 << 20;

    private final Path dir;
    private final Consumer<String> out;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<ResourceLocation, PayloadRegistrar.Registration<?>> payloads = new HashMap<>();
    private final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> clientHandlers = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer> renderers = new HashMap<>();
    private final Map<Block, BlockPos> placed = new LinkedHashMap<>();
    private final Deque<Runnable> mainThread = new ArrayDeque<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Minecraft mc = new Minecraft(new User("Dev"), new Window(640, 360));
    private final ClientLevel clientLevel = new ClientLevel();
    private final MinecraftServer server;
    private final long started = System.nanoTime();
    private ServerPlayer local;
    private Screen shown;
    private int mouseX = -1, mouseY = -1;

    public Host(Path dir, Path modPath, Consumer<String> out) throws Exception {
        this.dir = dir;
        this.out = out;
        FMLEnvironment.dist = Dist.CLIENT;
        Path root = Files.isDirectory(modPath) ? modPath : FileSystems.newFileSystem(modPath).getPath("/");
        constructMods(root);
        for (ModContainer mod : mods.values()) for (ModConfig config : mod.getConfigs()) loadConfig(config);
        // Only these four registries get a RegisterEvent here, each posted on its own; NeoForge
        // fires one for every registry in the game.
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.CREATIVE_MODE_TAB)) {
            postToMods(new RegisterEvent(registry));
            print("registered " + registry.key().location().getPath() + ": " + registry.keySet().stream()
                    .filter(id -> !id.getNamespace().equals("minecraft")).map(String::valueOf).collect(Collectors.joining(", ")));
        }
        postToMods(new RegisterPayloadHandlersEvent()).getRegistrations().forEach(r -> payloads.put(r.type().id(), r));
        clientHandlers.putAll(postToMods(new RegisterClientPayloadHandlersEvent()).getHandlers());
        print("payloads: " + payloads.values().stream().map(r -> r.type().id() + (r.handler() != null ? " (to server)"
                : clientHandlers.containsKey(r.type()) ? " (to client)" : " (to client, no handler)")).sorted().collect(Collectors.joining(", ")));

        loadLanguage(root);
        postToMods(new FMLClientSetupEvent());
        postToMods(new EntityRenderersEvent.RegisterRenderers()).getBlockEntityRenderers()
                .forEach((type, provider) -> renderers.put(type, provider.create(new BlockEntityRendererProvider.Context())));
        print("block entity renderers: " + renderers.keySet().stream()
                .map(type -> String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)))
                .sorted().collect(Collectors.joining(", ")));
        buildCreativeTabs();

        server = new MinecraftServer(dir.resolve("world"));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        print("commands: " + commands.getRoot().getChildren().stream().map(c -> "/" + c.getName()).collect(Collectors.joining(", ")));
        print("server started, world " + dir.resolve("world"));
        tick();
    }

    /** Finds the classes annotated @Mod and constructs those of this side, common ones before client ones. */
    private void constructMods(Path root) throws Exception {
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // Unlike NeoForge, no neoforge.mods.toml is read here: any class in the tree whose
                // bytes name the @Mod annotation is constructed, whatever its id, where NeoForge
                // requires each @Mod id to match a mods.toml entry.
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                String name = root.relativize(file).toString().replace('/', '.');
                Class<?> c = Class.forName(name.substring(0, name.length() - ".class".length()), false, getClass().getClassLoader());
                if (c.isAnnotationPresent(Mod.class)) found.add(c);
            }
        }
        found.sort(Comparator.comparing(c -> !List.of(c.getAnnotation(Mod.class).dist()).contains(Dist.DEDICATED_SERVER)));
        for (Class<?> c : found) {
            Mod mod = c.getAnnotation(Mod.class);
            if (!List.of(mod.dist()).contains(FMLEnvironment.getDist())) continue;
            ModContainer container = mods.computeIfAbsent(mod.value(), id -> new ModContainer(id, new EventBus()));
            Constructor<?> constructor = c.getConstructors()[0];
            constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(type -> type == IEventBus.class
                    ? container.getEventBus() : type == ModContainer.class ? container : type == Dist.class ? Dist.CLIENT : null).toArray());
            print("constructed mod " + mod.value() + ": " + c.getName());
        }
    }

    private <E extends Event> E postToMods(E event) {
        for (ModContainer mod : mods.values()) mod.getEventBus().post(event);
        return event;
    }

    /** Reads <dir>/config/<file> (key = value lines), writing it with the defaults first when it is missing. */
    private void loadConfig(ModConfig config) throws IOException {
        // Every config goes to <dir>/config here, read during construction; NeoForge keeps SERVER
        // configs per world under serverconfig and loads them when the server starts.
        Path file = dir.resolve("config").resolve(config.getFileName());
        List<ModConfigSpec.ConfigValue<?>> values = ((ModConfigSpec) config.getSpec()).getValues();
        if (!Files.exists(file)) {
            StringBuilder toml = new StringBuilder();
            for (ModConfigSpec.ConfigValue<?> value : values) {
                if (!value.getComment().isEmpty()) toml.append("# ").append(value.getComment().replace("\n", "\n# ")).append('\n');
                toml.append(value.getPath()).append(" = ").append(value.getDefault()).append("\n\n");
            }
            Files.createDirectories(file.getParent());
            Files.writeString(file, toml);
        }
        Map<String, String> read = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            int eq = line.indexOf('=');
            // Only flat key = value lines are understood here, unlike NeoForge's TOML reading:
            // sections, quoted strings and trailing comments after a value are not handled.
            if (eq > 0 && !line.trim().startsWith("#")) read.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        for (ModConfigSpec.ConfigValue<?> value : values) {
            String text = read.get(value.getPath());
            // Only IntValue entries take the file's value here; NeoForge also loads booleans,
            // doubles, strings, enums and lists, and corrects values outside a spec's range.
            if (value instanceof ModConfigSpec.IntValue intValue) intValue.set(text != null ? Integer.valueOf(text) : intValue.getDefault());
        }
        print("config " + file + ": " + values.stream().map(v -> v.getPath() + " = " + v.get()).collect(Collectors.joining(", ")));
    }

    private void loadLanguage(Path root) throws IOException {
        Map<String, String> translations = new HashMap<>();
        for (String modId : mods.keySet()) {
            // Only each mod's own en_us.json is read, straight from the mod root; the game loads
            // the selected language over en_us from every resource pack, vanilla included.
            Path file = root.resolve("assets/" + modId + "/lang/en_us.json");
            if (Files.exists(file)) translations.putAll(new Gson().fromJson(Files.readString(file), new TypeToken<Map<String, String>>() {}.getType()));
        }
        Language.inject(new Language(translations));
    }

    /** Fills every tab (the vanilla ones the mods name and the registered ones) and prints those with items. */
    private void buildCreativeTabs() {
        // Of the vanilla tabs, only these two are offered to BuildCreativeModeTabContentsEvent
        // here; the game posts the event for every tab.
        List<ResourceKey<CreativeModeTab>> tabs = new ArrayList<>(List.of(CreativeModeTabs.BUILDING_BLOCKS, CreativeModeTabs.COMBAT));
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) tabs.add(ResourceKey.create(Registries.CREATIVE_MODE_TAB, id));
        for (ResourceKey<CreativeModeTab> key : tabs) {
            List<ItemStack> items = new ArrayList<>();
            BuiltInRegistries.CREATIVE_MODE_TAB.getOptional(key.location()).ifPresent(tab -> items.addAll(tab.getDisplayItems()));
            items.addAll(postToMods(new BuildCreativeModeTabContentsEvent(key)).getParentEntries());
            String title = BuiltInRegistries.CREATIVE_MODE_TAB.getOptional(key.location()).map(tab -> " \"" + tab.getDisplayName().getString() + "\"").orElse("");
            if (!items.isEmpty()) print("creative tab " + key.location() + title + ": " + items.stream()
                    .map(s -> String.valueOf(BuiltInRegistries.ITEM.getKey(s.getItem()))).collect(Collectors.joining(", ")));
        }
    }

    /** Handles one console line; see HostMain for the commands. */
    @Override
    public void accept(String line) {
        String[] w = line.trim().split("\\s+");
        // The game runs 20 ticks a second: the client level's time is the ticks since the start.
        clientLevel.setGameTime((System.nanoTime() - started) / 50_000_000L);
        try {
            if (w.length > 1 && w[1].startsWith("/")) {
                command(player(w[0]), rest(line, 1).substring(1));
            } else switch (w[0]) {
                case "" -> {}
                case "join" -> join(w[1]);
                case "give" -> give(player(w[1]), w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
                case "inv" -> inv(player(w[1]));
                case "use" -> use(player(w[1]), w[2]);
                case "screen" -> screen();
                case "press" -> press(rest(line, 1));
                case "type" -> type(w[1], rest(line, 2));
                case "click" -> click(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                case "scroll" -> {
                    frame();
                    mc.screen.mouseScrolled(Integer.parseInt(w[1]), Integer.parseInt(w[2]), 0, Double.parseDouble(w[3]));
                }
                case "stop" -> stop();
                default -> print("Unknown command. Commands: join, NAME /cmd, give, inv, use, screen, press, type, click, scroll, stop");
            }
            tick();
        } catch (Exception e) {
            print("error: " + e);
        }
    }

    /** The line's text after its first n words. */
    private static String rest(String line, int n) {
        String[] parts = line.trim().split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private void print(String line) {
        out.accept(line);
    }

    /** Runs what the two sides queued for their main threads, then sends the local player's inventory to the client. */
    private void tick() {
        for (Runnable task; (task = mainThread.poll()) != null; ) task.run();
        if (local != null) {
            Inventory from = local.getInventory(), to = mc.player.getInventory();
            // Each console line copies every slot as a bare item and count, so components such as
            // a custom name or damage do not reach the client; the game syncs changed slots
            // through container packets instead.
            for (int i = 0; i < from.getContainerSize(); i++) to.setItem(i, new ItemStack(from.getItem(i).getItem(), from.getItem(i).getCount()));
        }
        if (mc.screen != shown) {
            shown = mc.screen;
            print("[" + local.getName().getString() + "] " + (shown == null ? "screen closed" : "screen opened: " + shown.getTitle().getString()));
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** Offline-mode ids, as a server without authentication gives them; the first player is the client's own, an op. */
    private void join(String name) {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server.overworld(), id, name);
        new ServerGamePacketListenerImpl(player, packet -> toClient(player, packet));
        server.getPlayerList().getPlayers().add(player);
        if (local == null) {
            local = player;
            mc.level = clientLevel;
            mc.player = new LocalPlayer(clientLevel, id, name);
            mc.setConnection(new ClientPacketListener(this::toServer));
        }
        print(name + " joined the game");
    }

    private void command(ServerPlayer player, String command) {
        String name = player.getName().getString();
        CommandSourceStack source = new CommandSourceStack(server, player, player == local ? 4 : 0,
                text -> print("[" + name + "] " + text.getString()));
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            print("[" + name + "] " + e.getMessage());
        }
    }

    private void give(ServerPlayer player, String itemId, int count) {
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(itemId))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + itemId));
        player.getInventory().add(new ItemStack(item, count));
        print("Gave " + count + " [" + itemId + "] to " + player.getName().getString());
    }

    private void inv(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        print(player.getName().getString() + "'s inventory:");
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (!inventory.getItem(i).isEmpty()) print("  slot " + i + ": " + inventory.getItem(i));
        }
    }

    /**
     * The block is placed on first use, each kind in its own spot; the player steps in front of it, looks at it
     * and right-clicks: the block's use hook runs on the client (for the local player) and then on the server.
     */
    private void use(ServerPlayer player, String blockId) {
        Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.tryParse(blockId))
                .orElseThrow(() -> new IllegalArgumentException("Unknown block " + blockId));
        BlockPos pos = placed.computeIfAbsent(block, b -> {
            BlockPos at = new BlockPos(3 * placed.size(), 64, 0);
            server.overworld().setBlock(at, b.defaultBlockState(), 3);
            clientLevel.setBlock(at, b.defaultBlockState(), 3);
            return at;
        });
        BlockHitResult hit = new BlockHitResult(pos);
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        print(player.getName().getString() + " uses " + blockId + " at " + pos.getX() + "," + pos.getY() + "," + pos.getZ());
        // The use goes straight to the block state on both sides: unlike the game, there is no
        // reach check, no PlayerInteractEvent.RightClickBlock and no held item's useItemOn before
        // useWithoutItem.
        if (player == local) {
            mc.player.setPos(player.getX(), player.getY(), player.getZ());
            mc.hitResult = hit;
            clientLevel.getBlockState(pos).useWithoutItem(clientLevel, mc.player, hit);
        }
        server.overworld().getBlockState(pos).useWithoutItem(server.overworld(), player, hit);
    }

    /** One frame: the block entity renderers' submissions, the HUD, then the open screen with its widgets. */
    private void screen() {
        placed.forEach((block, pos) -> {
            BlockEntity blockEntity = clientLevel.getBlockEntity(pos);
            BlockEntityRenderer renderer = blockEntity == null ? null : renderers.get(blockEntity.getType());
            if (renderer == null) return;
            BlockEntityRenderState state = renderer.createRenderState();
            // Light is always full sky light here, whatever surrounds the block; the game takes it
            // from the level.
            state.lightCoords = SKY_LIGHT;
            PoseStack poseStack = new PoseStack();
            poseStack.translate(pos.getX(), pos.getY(), pos.getZ());
            renderer.submit(state, poseStack, (pose, stack, context, light, overlay, outline) -> {
                Vector3f at = pose.pose().transformPosition(new Vector3f());
                Vector3f turn = pose.pose().getUnnormalizedRotation(new Quaternionf()).getEulerAnglesYXZ(new Vector3f()).mul((float) (180 / Math.PI));
                Vector3f scale = pose.pose().getScale(new Vector3f());
                print(String.format("world %s at %d,%d,%d: item %s %s at %.2f,%.2f,%.2f rotation %.1f,%.1f,%.1f scale %.2f,%.2f,%.2f light %d",
                        BuiltInRegistries.BLOCK.getKey(block), pos.getX(), pos.getY(), pos.getZ(), stack, context, at.x, at.y, at.z,
                        turn.x, turn.y, turn.z, scale.x, scale.y, scale.z, light));
            }, new CameraRenderState());
        });
        GuiGraphics hud = new GuiGraphics(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud));
        hud.drawn().forEach(line -> print("hud " + line));
        if (mc.screen == null) {
            print("no screen is open");
            return;
        }
        print("screen " + mc.screen.getTitle().getString() + ":");
        frame().drawn().forEach(line -> print("  " + line));
        for (AbstractWidget widget : widgets()) {
            print("  " + (widget instanceof EditBox box ? "editbox " + widget.getMessage().getString() + " \"" + box.getValue() + "\""
                    : "button " + label(widget)) + " " + widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "x"
                    + widget.getHeight() + (widget.active ? "" : " inactive") + (widget.visible ? "" : " hidden"));
        }
    }

    /** Renders the open screen, as the game does every frame before it takes input. */
    private GuiGraphics frame() {
        if (mc.screen == null) throw new IllegalStateException("No screen is open");
        GuiGraphics gfx = new GuiGraphics(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        // Partial tick is always 0 here, and the mouse stays at -1,-1 until the first click, so
        // hover effects only follow clicks.
        mc.screen.render(gfx, mouseX, mouseY, 0);
        return gfx;
    }

    private List<AbstractWidget> widgets() {
        return mc.screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
    }

    /** A widget's text, or for a button without one the id of the item drawn on it. */
    private static String label(AbstractWidget widget) {
        String text = widget.getMessage().getString().trim();
        if (!text.isEmpty()) return text;
        GuiGraphics gfx = new GuiGraphics(0, 0);
        widget.render(gfx, -1, -1, 0);
        return gfx.drawn().stream().filter(l -> l.startsWith("item ")).map(l -> l.substring(l.lastIndexOf(' ') + 1)).findFirst().orElse("");
    }

    /** Clicks the middle of the visible button whose label (without a tab's "> " mark, or the item's path) is given. */
    private void press(String wanted) {
        frame();
        AbstractWidget button = widgets().stream().filter(w -> w.visible && !(w instanceof EditBox)).filter(w -> {
            String label = label(w).replaceFirst("^> ", "");
            return label.equalsIgnoreCase(wanted) || label.endsWith(":" + wanted);
        }).findFirst().orElseThrow(() -> new IllegalArgumentException("No button " + wanted + " on the screen"));
        click(button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2);
    }

    /** Replaces the text of the edit box of that name, as selecting it all and typing would. */
    private void type(String field, String text) {
        frame();
        EditBox box = (EditBox) widgets().stream().filter(w -> w instanceof EditBox && w.getMessage().getString().equalsIgnoreCase(field))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No field " + field + " on the screen"));
        box.setValue(text);
    }

    private void click(int x, int y) {
        frame();
        mouseX = x;
        mouseY = y;
        // Only the press is sent here; the game follows it with mouseReleased, so a screen's
        // release and drag handlers never run.
        mc.screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    private void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        // Only the overworld's saved data is written here; the game also saves chunks, players and
        // every other level when it stops.
        server.overworld().getDataStorage().saveAndJoin();
        ServerLifecycleHooks.handleServerStopped(server);
        print("server stopped");
    }

    /** Encodes the payload with its registered codec and decodes what the other side would read. */
    private CustomPacketPayload overTheWire(CustomPacketPayload payload, boolean toServer) {
        PayloadRegistrar.Registration registration = payloads.get(payload.type().id());
        // Direction comes only from whether a server handler is set, so a payload with handlers on
        // both sides can travel only to the server here, unlike NeoForge's bidirectional
        // registrations.
        if (registration == null || (registration.handler() != null) != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the " + (toServer ? "server" : "client"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((StreamCodec) registration.codec()).encode(buf, payload);
        CustomPacketPayload read = (CustomPacketPayload) ((StreamCodec) registration.codec()).decode(buf);
        if (buf.isReadable()) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        return read;
    }

    private void toServer(Packet packet) {
        CustomPacketPayload payload = overTheWire(((ServerboundCustomPayloadPacket) packet).payload(), true);
        IPayloadHandler handler = payloads.get(payload.type().id()).handler();
        ServerPlayer sender = local;
        mainThread.add(() -> handler.handle(payload, context(sender)));
    }

    /** Only the local player has a client here; what is sent to the others is encoded and dropped. */
    private void toClient(ServerPlayer player, Packet packet) {
        CustomPacketPayload payload = overTheWire(((ClientboundCustomPayloadPacket) packet).payload(), false);
        if (player != local) return;
        IPayloadHandler handler = clientHandlers.get(payload.type());
        if (handler == null) throw new IllegalStateException("No client handler for payload " + payload.type().id());
        mainThread.add(() -> handler.handle(payload, context(mc.player)));
    }

    /** Handlers already run on the receiving side's main thread, so queued work runs at once. */
    private static IPayloadContext context(Player player) {
        return new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public Player player() {
                return player;
            }
        };
    }
}
