/*
 * Draws an ATM panel that shows the cached bank balance, the server-synced emerald rate and the
 * player's emerald count. It offers two icon buttons, each of which sends a one-emerald exchange
 * request to the server. init sizes and centres the panel, rebuilds both buttons and asks for a
 * fresh balance. On every frame, render recounts emeralds and free space from the local player and
 * uses them to enable or disable the buttons before the widgets are drawn.
 */
package com.miveria.client;

import com.miveria.AuctionHouse;
import com.miveria.client.ah.AHClientCache;
import com.miveria.client.ah.AHNetClient;
import com.miveria.client.widget.ItemIconButton;
import com.miveria.network.payload.C2SAtmExchange;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class BankTableScreen extends Screen {

    private static final ResourceLocation BG =
            ResourceLocation.fromNamespaceAndPath("auctionhouse", "textures/gui/bank_table.png");

    /**
     * Unscaled panel size in GUI pixels; init multiplies both by uiScale to get panelW and panelH.
     */
    private static final int PANEL_W = 300;
    private static final int PANEL_H = 300;

    /**
     * Top-left corner of the scaled panel, recomputed on every init so the panel stays centred.
     */
    private int px;
    private int py;

    // scaled panel metrics and scaled() helper
    private int panelW = PANEL_W;
    private int panelH = PANEL_H;
    private float uiScale = 1.0f;

    /**
     * Converts a layout offset designed for the 300-pixel panel to the current scale, rounding to
     * the nearest pixel; at scale 0.767, scaled(50) gives 38.
     */
    private int scaled(int v) { return Math.round(v * uiScale); }

    public BankTableScreen() {
        super(Component.literal("ATM"));
    }

    /**
     * Kept as fields so render can switch their active flags on every frame.
     */
    private Button buyEmeraldBtn;
    private Button sellEmeraldBtn;

    @Override
    protected void init() {
        // compute scale so the panel fits on screen (never upscale beyond 1.0)
        int margin = 20;
        float sx = (this.width - margin) / (float) PANEL_W;
        float sy = (this.height - margin) / (float) PANEL_H;
        // Worked case: a 250 by 400 window gives sx = 230/300 ≈ 0.767 and sy ≈ 1.267, so the scale
        // is 0.767 and the panel is 230 pixels square at px 10. Small windows are held at 0.6, so
        // at width 150 the 180-pixel panel overflows and px becomes -15.
        this.uiScale = Math.min(1.0f, Math.min(sx, sy));
        this.uiScale = Math.max(0.6f, this.uiScale);
        this.panelW = Math.round(PANEL_W * uiScale);
        this.panelH = Math.round(PANEL_H * uiScale);

        this.px = (this.width - panelW) / 2;
        this.py = (this.height - panelH) / 2;

        super.init();
        // Widgets are cleared before the buttons are added, so running init again, as on a resize,
        // leaves one pair of buttons instead of two.
        clearWidgets();
        // Asks the server for a fresh balance to fill the cached value that render reads.
        AHNetClient.requestBalance();

        // place two item buttons side by side
        int btnW = scaled(50);
        int btnH = scaled(30);
        int y = py + scaled(170);
        // Coins -> Emeralds (buy) on the left
        buyEmeraldBtn = addRenderableWidget(new ItemIconButton(
                px + panelW - scaled(75) - btnW * 2, y, btnW, btnH,
                new ItemStack(Items.EMERALD),
                b -> buyOneEmerald()
        ));
        // Emeralds -> Coins (sell) on the right
        sellEmeraldBtn = addRenderableWidget(new ItemIconButton(
                px + panelW - scaled(70) - btnW, y, btnW, btnH,
                new ItemStack(AuctionHouse.DOLLAR_SIGN.get()),
                b -> sellOneEmerald()
        ));
    }

    /**
     * Decides whether one more emerald can fit. It checks for a non-full emerald stack in slots 0
     * to 35, then for any empty slot there, then for the offhand slot when the container is large
     * enough. A null player counts as having no space.
     */
    private boolean canFitOneEmerald(Player p) {
        if (p == null) return false;
        Inventory inv = p.getInventory();

        // 1) Любой слот 0..35 с Emerald и запасом по стаку
        for (int i = 0; i <= 35; i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && st.is(Items.EMERALD) && st.getCount() < st.getMaxStackSize()) {
                return true;
            }
        }
        // 2) Любой пустой слот 0..35
        for (int i = 0; i <= 35; i++) {
            if (inv.getItem(i).isEmpty()) return true;
        }
        // 3) Проверим также offhand (40), если он есть
        int offhandSlot = 40;
        if (inv.getContainerSize() > offhandSlot) {
            ItemStack off = inv.getItem(offhandSlot);
            if (off.isEmpty()) return true;
            if (off.is(Items.EMERALD) && off.getCount() < off.getMaxStackSize()) return true;
        }
        return false;
    }

    /**
     * Sums emeralds over every slot of the container, not only slots 0 to 35, so emeralds in the
     * offhand or other extra slots also count toward enabling sell.
     */
    private int countEmeralds(Player p) {
        if (p == null) return 0;
        int total = 0;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && st.is(Items.EMERALD)) total += st.getCount();
        }
        return total;
    }

    private boolean removeEmeralds(Player p, int amount) {
        if (p == null || amount <= 0) return false;
        Inventory inv = p.getInventory();
        int remaining = amount;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && st.is(Items.EMERALD)) {
                int take = Math.min(st.getCount(), remaining);
                st.shrink(take);
                remaining -= take;
                if (remaining <= 0) return true;
            }
        }
        return false;
    }

    private boolean giveEmeralds(Player p, int amount) {
        if (p == null || amount <= 0) return false;
        return p.getInventory().add(new ItemStack(Items.EMERALD, amount));
    }

    /**
     * Sends a one-emerald buy request and changes nothing locally; render shows the outcome once
     * the cache and the player's inventory change.
     */
    private void buyOneEmerald() {
        ClientPacketDistributor.sendToServer(new C2SAtmExchange(true, 1));
    }

    /**
     * Works like the buy path but sends the flag as false, asking to sell one emerald.
     */
    private void sellOneEmerald() {
        ClientPacketDistributor.sendToServer(new C2SAtmExchange(false, 1));
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        gfx.fill(0, 0, this.width, this.height, 0xAA000000);
        // draw scaled background
        gfx.blit(RenderPipelines.GUI_TEXTURED, BG, px, py, 0, 0, panelW, panelH, panelW, panelH);
        gfx.drawString(this.font, Component.literal("ATM"), px + scaled(10), py + scaled(20), 0xFFFFFF);
        // Draw emerald count, balance and exchange rate
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;

        long bal = AHClientCache.getBalance();
        // The server's rate, synced when the table is opened.
        int rate = AHClientCache.getAtmRate();
        // Recounted on every frame, so the label and the sell button follow inventory changes
        // without reopening the screen.
        int emeralds = countEmeralds(p);

        // 1) Emeralds count (над кнопками по центру)
        String emStr = "Emeralds: " + emeralds;
        // The texts stack upward from emY: the balance sits 37 scaled pixels above it and the rate
        // 34 above that. Each x centres its string within panelW, and the emerald and balance
        // lines are nudged right.
        int emX = px + 22 + (panelW - this.font.width(emStr)) / 2;
        int emY = py + scaled(130);
        gfx.drawString(this.font, Component.literal(emStr), emX, emY, 0xFF55FF55); // зелёный

        // 2) Balance
        String balStr = "Balance: $" + bal;
        int balX = px + 20 + (panelW - this.font.width(balStr)) / 2;
        int balY = emY - scaled(37);
        gfx.drawString(this.font, Component.literal(balStr), balX, balY, 0xFFFFFFFF);

        // 3) Rate
        String rateStr = "Rate: $" + rate + " per Emerald";
        int rateX = px + (panelW - this.font.width(rateStr)) / 2;
        int rateY = balY - scaled(34);
        gfx.drawString(this.font, Component.literal(rateStr), rateX, rateY, 0xFFE0E0E0);

        // hasSpace feeds both the buy button and the warning below. Buying needs the balance to
        // reach the rate and room for one emerald: with rate 100, a balance of 99 keeps buy
        // disabled even with free slots. Selling needs only one emerald anywhere in the container.
        boolean hasSpace = canFitOneEmerald(p);

        // Update enabled states (can buy only if balance >= rate)
        if (buyEmeraldBtn != null) buyEmeraldBtn.active = bal >= rate && hasSpace;
        if (sellEmeraldBtn != null) sellEmeraldBtn.active = emeralds >= 1;

        // The warning appears 135 scaled pixels above the panel bottom whenever no slot can take
        // an emerald.
        if (!hasSpace) {
            String msg = "No inventory space";
            int msgX = px + (panelW - this.font.width(msg)) / 2;
            int msgY = py + panelH - scaled(135);
            gfx.drawString(Minecraft.getInstance().font, Component.literal(msg), msgX, msgY, 0xFFFF5555);
        }

        // Widgets are drawn last so the buttons sit on top of the background and the text.
        super.render(gfx, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Closing clears the current screen and returns control to the game.
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the ATM is open.
        return false;
    }
}
