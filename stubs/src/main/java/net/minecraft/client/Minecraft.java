// Stand-in for Minecraft's net.minecraft.client.Minecraft (the client's state: player, level, screen, connection).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.phys.HitResult;

/**
 * Unlike Minecraft, setScreen here calls no removed() on the old screen, and null stays null where
 * Minecraft opens the title screen when no level is loaded.
 */
public class Minecraft {

    private static Minecraft instance;

    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public Screen screen;

    private final User user;
    private final Window window;
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private ClientPacketListener connection;

    public Minecraft(User user, Window window) {
        this.user = user;
        this.window = window;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() { return user; }

    public Window getWindow() { return window; }

    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }

    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Opens the screen at the window's size, or closes the open one with null. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
}
