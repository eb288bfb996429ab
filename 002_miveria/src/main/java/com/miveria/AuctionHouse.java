/*
 * Registers the auction and bank table blocks, their block entities and block items, a dollar-sign
 * item and a creative tab, all through deferred registers in the `auctionhouse` namespace. The
 * static fields only describe entries. The constructor attaches each register to the mod event
 * bus, and entries are created later when the registry events fire. The constructor also hooks up
 * the config, payload networking, commands, the client HUD and the block entity renderers. On
 * server start it binds AuctionHouseManager to the running server, which loads the saved listings.
 */
package com.miveria;

import com.miveria.auction.AuctionHouseManager;
import com.miveria.block.AuctionTableBlock;
import com.miveria.block.BankTableBlock;
import com.miveria.blockentity.AuctionTableBlockEntity;
import com.miveria.blockentity.BankTableBlockEntity;
import com.miveria.client.AHClientOverlay;
import com.miveria.client.render.AuctionTableBER;
import com.miveria.client.render.BankTableBER;
import com.miveria.commands.AHDebugCommand;
import com.miveria.commands.AHMoneyCommand;
import com.miveria.network.AHNetworking;
import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * The loader calls the constructor below with this mod's event bus and container.
 */
@Mod(AuctionHouse.MODID)
public class AuctionHouse {

    /**
     * This namespace prefixes every registry name here and every path built by rl().
     */
    public static final String MODID = "auctionhouse";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * None of these four registers adds anything to the game until its register(modEventBus) call
     * in the constructor.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * For example, rl("auction_table") yields the location auctionhouse:auction_table.
     */
    public static ResourceLocation rl(String path) { return ResourceLocation.fromNamespaceAndPath(MODID, path); }

    // === BLOCKS ===
    public static final ResourceKey<Block> AUCTION_TABLE_KEY =
            ResourceKey.create(Registries.BLOCK, rl("auction_table"));
    /**
     * Each key's path matches the name used in the matching register call, so the id given through
     * setId and the registered name agree.
     */
    public static final ResourceKey<Block> BANK_TABLE_KEY =
            ResourceKey.create(Registries.BLOCK, rl("bank_table"));

    // === ITEM KEY(S) ===
    public static final ResourceKey<Item> DOLLAR_SIGN_KEY =
            ResourceKey.create(Registries.ITEM, rl("dollar_sign"));

    // === BLOCK REGISTRY ===
    public static final DeferredBlock<Block> AUCTION_TABLE = BLOCKS.register(
            "auction_table",
            () -> new AuctionTableBlock(Block.Properties.ofFullCopy(Blocks.LECTERN)
                    .setId(AUCTION_TABLE_KEY)
                    .noOcclusion()
                    .isSuffocating((s,l,p)->false)
                    .isViewBlocking((s,l,p)->false)
                    .isRedstoneConductor((s,l,p)->false))
    );

    /**
     * Copies the lectern's properties, then marks the block as non-occluding, non-suffocating,
     * non-view-blocking and not a redstone conductor. Each lambda receives block state, level and
     * position and always answers false.
     */
    public static final DeferredBlock<Block> BANK_TABLE = BLOCKS.register(
            "bank_table",
            () -> new BankTableBlock(Block.Properties.ofFullCopy(Blocks.LECTERN)
                    .setId(BANK_TABLE_KEY)
                    .noOcclusion()
                    .isSuffocating((s,l,p)->false)
                    .isViewBlocking((s,l,p)->false)
                    .isRedstoneConductor((s,l,p)->false))
    );

    // === BLOCK ENTITIES ===
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AuctionTableBlockEntity>> AUCTION_TABLE_BE =
            BLOCK_ENTITY_TYPES.register(
                    "auction_table",
                    () -> new BlockEntityType<>(AuctionTableBlockEntity::new, false, AUCTION_TABLE.get())
            );

    /**
     * The supplier runs only when block entity types are registered, so BANK_TABLE.get() is not
     * resolved during class initialisation.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BankTableBlockEntity>> BANK_TABLE_BE =
            BLOCK_ENTITY_TYPES.register(
                    "bank_table",
                    () -> new BlockEntityType<>(BankTableBlockEntity::new, false, BANK_TABLE.get())
            );

    // === BLOCK ITEMS ===
    public static final DeferredItem<BlockItem> AUCTION_TABLE_ITEM =
            ITEMS.registerSimpleBlockItem("auction_table", AUCTION_TABLE);

    /**
     * registerSimpleBlockItem creates a plain BlockItem under the same name as the block it
     * places.
     */
    public static final DeferredItem<BlockItem> BANK_TABLE_ITEM =
            ITEMS.registerSimpleBlockItem("bank_table", BANK_TABLE);

    // === ITEMS ===
    public static final DeferredItem<Item> DOLLAR_SIGN =
            ITEMS.register("dollar_sign", () -> new Item(new Item.Properties().setId(DOLLAR_SIGN_KEY)));

    // === CREATIVE TAB ===
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> AUCTION_HOUSE_TAB = CREATIVE_MODE_TABS.register(
            "auctionhouse",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.auctionhouse"))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> AUCTION_TABLE_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // The custom tab lists only the two table items; DOLLAR_SIGN is not added
                        // here or in addCreative.
                        output.accept(AUCTION_TABLE_ITEM.get());
                        output.accept(BANK_TABLE_ITEM.get());
                    })
                    .build()
    );

    /**
     * The registers are attached before the mod bus fires registry events, so every deferred entry
     * is created in time.
     */
    public AuctionHouse(IEventBus modEventBus, ModContainer modContainer) {

        // The common config is saved in its own file, auctionhouse-atm.toml, rather than a default
        // name.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.ATMConfig.SPEC, "auctionhouse-atm.toml");

        // PAYLOAD NETWORKING
        modEventBus.addListener(AHNetworking::registerPayloads);

        // HUD
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            // Only the physical client subscribes the HUD render handler; a dedicated server never
            // adds this listener.
            NeoForge.EVENT_BUS.addListener(AHClientOverlay::onRenderGui);
        }

        // COMMONS
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        // Server start and command registration are game events, so they go on NeoForge.EVENT_BUS
        // rather than the mod bus.
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);

        // Register blocks/items/etc
        BLOCKS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        ITEMS.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);

        // The mod bus delivers creative tab contents events, and each event lets this mod add
        // items to a tab.
        modEventBus.addListener(this::addCreative);

        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            // This runs only on the client. Renderer registration happens after the registries are
            // filled, so the .get() calls resolve to the registered types.
            modEventBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
                e.registerBlockEntityRenderer(AUCTION_TABLE_BE.get(), ctx -> new AuctionTableBER(ctx));
                e.registerBlockEntityRenderer(BANK_TABLE_BE.get(),    ctx -> new BankTableBER(ctx));
            });
        }
    }

    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Besides the custom tab, both table items are also placed in the vanilla Building Blocks
        // tab.
        if (event.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS) {
            event.accept(AUCTION_TABLE_ITEM.get());
            event.accept(BANK_TABLE_ITEM.get());
        }
    }

    /**
     * Both command trees are registered on the dispatcher each time the command registration event
     * fires.
     */
    public void onRegisterCommands(RegisterCommandsEvent event) {
        AHMoneyCommand.register(event.getDispatcher());
        AHDebugCommand.register(event.getDispatcher());
    }

    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("HELLO from server starting");

        // Binding clears the manager's in-memory list, reloads it from the JSON store, drops
        // entries whose UUID repeats and writes the file back. Until this runs, the manager's
        // save() skips writing because its server is null.
        AuctionHouseManager.INSTANCE.bindServer(event.getServer());
        LOGGER.info("[AuctionHouse] AuctionHouseManager bound to server.");
    }
}
