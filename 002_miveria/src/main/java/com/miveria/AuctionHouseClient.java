/*
 * A client-only entry point for the same mod id. It is loaded only on the physical client. It
 * offers a config screen, logs at client setup and registers the client-side payload handlers.
 */
package com.miveria;

import com.miveria.network.AHNetworking;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = AuctionHouse.MODID, dist = Dist.CLIENT)
public class AuctionHouseClient {
    public AuctionHouseClient(IEventBus modEventBus, ModContainer container) {

        // This lets the mod list open NeoForge's generic configuration screen for this mod's
        // configs.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);

        modEventBus.addListener(this::onClientSetup);

        // PAYLOAD NETWORKING
        modEventBus.addListener(AHNetworking::registerClientPayloads);
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        AuctionHouse.LOGGER.info("HELLO FROM CLIENT SETUP");
        // This reads the logged-in user's name from the client instance, which only exists on the
        // client.
        AuctionHouse.LOGGER.info("MINECRAFT NAME >> {}", Minecraft.getInstance().getUser().getName());
    }
}
