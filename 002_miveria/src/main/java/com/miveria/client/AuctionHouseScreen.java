package com.miveria.client;

import com.miveria.AuctionHouse;
import com.miveria.client.ah.AHClientCache;
import com.miveria.client.ah.AHNetClient;
import com.miveria.client.ah.AHState;
import com.miveria.client.ah.tabs.AHTab;
import com.miveria.client.ah.tabs.BrowseTab;
import com.miveria.client.ah.tabs.SellTab;
import com.miveria.network.payload.C2SCreateListing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Auction screen holding Browse and Sell tabs over a shared AHState; widgets are rebuilt on every
 * tab switch.
 */
public class AuctionHouseScreen extends Screen {

    private static final ResourceLocation BG =
            ResourceLocation.fromNamespaceAndPath("auctionhouse", "textures/gui/auction_house.png");

    // base texture size (will be scaled to fit screen)
    private static final int PANEL_W = 300;
    private static final int PANEL_H = 300;

    private int px;
    private int py;

    // shared state (selection, search, browse paging, sell data)
    private final AHState state = new AHState();

    // tabs
    private final BrowseTab browseTab = new BrowseTab(state);
    private final SellTab sellTab = new SellTab(state);

    // current tab selection
    private enum Tab { BROWSE, SELL }
    private Tab activeTab = Tab.BROWSE;

    // widgets
    private EditBox searchBox;
    private EditBox priceBox;
    private Button createButton;
    private Button buyButton;
    private EditBox qtyBox;

    // scaled panel metrics
    private int panelW = PANEL_W;
    private int panelH = PANEL_H;
    private float uiScale = 1.0f;

    // convenience scaler
    private int scaled(int v) { return Math.round(v * uiScale); }

    public AuctionHouseScreen() {
        super(Component.literal("Auction House"));
    }

    @Override
    protected void init() {
        // compute scale so the panel fits on screen (never upscale beyond 1.0)
        int margin = 20;
        float sx = (this.width - margin) / (float) PANEL_W;
        float sy = (this.height - margin) / (float) PANEL_H;
        // Scale shrinks to fit the window but never grows past 1.0; a 250-pixel-tall window gives
        // 230/300 ≈ 0.77.
        this.uiScale = Math.min(1.0f, Math.min(sx, sy));
        // Below 0.6 the panel may overflow very small windows instead of becoming unreadable.
        this.uiScale = Math.max(0.6f, this.uiScale); // lower bound
        this.panelW = Math.round(PANEL_W * uiScale);
        this.panelH = Math.round(PANEL_H * uiScale);

        this.px = (this.width - panelW) / 2;
        this.py = (this.height - panelH) / 2;

        // Panel metrics must be set before the widgets below are placed with scaled().
        super.init();

        // request data
        AHNetClient.requestBalance();
        // Data is requested again on every rebuild, including each tab switch.
        AHNetClient.requestListings();

        // rebuild tab widgets
        this.clearWidgets();

        // tabs (top-left) — adjust positions according to scale
        int tabY = py + scaled(80);
        addRenderableWidget(Button.builder(tabLabel(Tab.BROWSE, "Browse"), b -> switchTab(Tab.BROWSE))
                .pos(px + scaled(40), tabY).size(scaled(70), scaled(18)).build());
        // The second tab sits 2 scaled pixels below the first tab's 18-pixel-tall button.
        addRenderableWidget(Button.builder(tabLabel(Tab.SELL, "Sell"), b -> switchTab(Tab.SELL))
                .pos(px + scaled(40), tabY + scaled(20)).size(scaled(60), scaled(18)).build());

        // shared search box (top bar)
        searchBox = new EditBox(this.font, px + scaled(120), tabY, scaled(135), scaled(18), Component.literal("Search"));
        searchBox.setHint(Component.literal("Search..."));
        searchBox.setMaxLength(64);
        searchBox.setValue(state.searchText);
        addRenderableWidget(searchBox);
        // Any search change drops the selection and scrolls back to the top, so no listing that the
        // new filter hides stays selected.
        searchBox.setResponder(text -> {
            state.searchText = text == null ? "" : text;
            state.selectedListingId = null;
            state.listingScrollOffset = 0;
        });

        // build current tab UI (positions delegate to tab code and will use uiScale)
        getActiveTab().init(px, py, panelW, panelH, uiScale);

        // Buy button shown only in Browse
        if (activeTab == Tab.BROWSE) {
            int bx = browseTab.getBuyX(), by = browseTab.getBuyY(), bw = browseTab.getBuyW(), bh = browseTab.getBuyH();
            buyButton = addRenderableWidget(Button.builder(Component.literal("Buy"), b -> {
                // With nothing selected the click does nothing.
                if (state.selectedListingId != null) AHNetClient.buy(state.selectedListingId);
                state.selectedListingId = null;
            }).pos(bx, by).size(bw, bh).build());
        } else {
            buyButton = null;
        }

        // Qty box, price box and Create button (Sell)
        if (activeTab == Tab.SELL) {
            addSellWidgets();
        } else {
            // Leaving Sell clears the chosen inventory slot.
            state.selectedSlot = -1;
        }

        // Search gets focus so typing goes there right after opening.
        setInitialFocus(searchBox);
    }

    /**
     * Client-side estimate of the 10% listing fee for display and gating: qty 5 at price 33 gives
     * 165 and a fee of 16; any nonzero total has a fee of at least 1.
     */
    private long computeListingFeeFromUI() {
        if (activeTab != Tab.SELL) return 0L;

        int qty = 1;
        // Text that does not parse, including an empty box, falls back to qty 1.
        try { qty = Integer.parseInt(qtyBox != null ? qtyBox.getValue() : "1"); } catch (Exception ignored) {}
        if (qty < 1) qty = 1;
        // Clamped to the selected stack, as createListing clamps what it sends.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && state.selectedSlot >= 0 && state.selectedSlot < 36) {
            int held = player.getInventory().getItem(state.selectedSlot).getCount();
            if (held > 0 && qty > held) qty = held;
        }

        int price = 0;
        try { price = Integer.parseInt(priceBox != null ? priceBox.getValue() : "0"); } catch (Exception ignored) {}
        if (price < 0) price = 0;

        // Multiplied in long so a 3-digit qty times a 9-digit price cannot overflow int.
        long total = (long) qty * price;
        if (total <= 0) return 0L;
        return Math.max(1L, total / 10L); // 10%
    }

    private boolean canAffordListingFee() {
        long fee = computeListingFeeFromUI();
        long bal = AHClientCache.getBalance();
        return bal >= fee;
    }

    private void addSellWidgets() {
        int y = py + panelH - scaled(60);

        // Qty at x ≈ 80..125 (still part of PANEL_W mapping)
        qtyBox = new EditBox(this.font, px + scaled(80), y, scaled(45), scaled(18), Component.literal("Qty"));
        qtyBox.setHint(Component.literal("Qty"));
        // Three digits caps the typed qty at 999 before clamping to the stack size.
        qtyBox.setMaxLength(3);
        // allow only digits if supported
        try { qtyBox.setFilter(s -> s.matches("\\d*")); } catch (Throwable ignored) {}
        qtyBox.setValue(String.valueOf(state.sellQty));
        addRenderableWidget(qtyBox);

        // Price box (to the right)
        priceBox = new EditBox(this.font, px + scaled(130), y, scaled(70), scaled(18), Component.literal("Price"));
        priceBox.setHint(Component.literal("Price"));
        // Nine digits keeps the price within int range for Integer.parseInt.
        priceBox.setMaxLength(9);
        try { priceBox.setFilter(s -> s.matches("\\d*")); } catch (Throwable ignored) {}
        addRenderableWidget(priceBox);

        createButton = addRenderableWidget(Button.builder(Component.literal("Create"), b -> createListing())
                .pos(px + scaled(205), y).size(scaled(55), scaled(18)).build());
    }

    private void createListing() {
        if (activeTab != Tab.SELL) return;
        // Only slots 0 to 35, the main inventory and hotbar, can be listed.
        if (state.selectedSlot < 0 || state.selectedSlot >= 36) {
            AuctionHouse.LOGGER.info("No slot selected.");
            return;
        }

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        Inventory inv = player.getInventory();
        ItemStack stack = inv.getItem(state.selectedSlot);
        if (stack.isEmpty()) {
            AuctionHouse.LOGGER.info("Selected slot is empty.");
            return;
        }

        // clamp qty to [1, stack size]
        int maxQty = stack.getCount();
        int qty = 1;
        try { qty = Integer.parseInt(qtyBox != null ? qtyBox.getValue() : "1"); } catch (Exception ignored) {}
        if (qty < 1) qty = 1;
        // Qty is clamped to what the stack holds, so a larger typed value sells the whole stack.
        if (qty > maxQty) qty = maxQty;

        if (activeTab == Tab.SELL) {
            // The fee counts the qty clamped to the stack, as sent.
            long fee = computeListingFeeFromUI();
            long bal = AHClientCache.getBalance();
            if (bal < fee) {
                // not enough balance for the fee — don't send
                return;
            }
        }

        // update shared state from UI (keeps state in sync)
        state.sellQty = qty;
        // Writes the clamped qty back so the box shows what was actually sent.
        if (qtyBox != null && !qtyBox.getValue().equals(String.valueOf(qty))) {
            qtyBox.setValue(String.valueOf(qty));
        }

        int price = 0;
        // An empty or invalid price is sent as 0.
        try { price = Integer.parseInt(priceBox != null ? priceBox.getValue() : "0"); } catch (Exception ignored) {}

        AuctionHouse.LOGGER.info("Create listing (UI): slot={} item={} qty={} price={}",
                state.selectedSlot, stack.getHoverName().getString(), qty, price);

        // The server receives the slot, qty and price and does the actual listing.
        ClientPacketDistributor.sendToServer(new C2SCreateListing(state.selectedSlot, qty, price));
        // Refreshes the balance, since creating a listing may charge the fee.
        AHNetClient.requestBalance();
    }

    private void switchTab(Tab tab) {
        if (activeTab == tab) return;
        activeTab = tab;
        // A full init rebuilds the widgets and requests data again.
        this.init(); // rebuild widgets for new tab
    }

    private Component tabLabel(Tab tab, String name) {
        return activeTab == tab ? Component.literal("> " + name) : Component.literal("  " + name);
    }

    private AHTab getActiveTab() {
        return activeTab == Tab.SELL ? sellTab : browseTab;
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Dims the world behind the panel.
        gfx.fill(0, 0, this.width, this.height, 0xAA000000);

        // draw scaled background
        gfx.blit(RenderPipelines.GUI_TEXTURED, BG, px, py, 0, 0, panelW, panelH, panelW, panelH);

        gfx.drawString(this.font, Component.literal("Auction House"), px + scaled(10), py + scaled(30), 0xFFFFFFFF);

        // active tab rendering (lists, previews, side info)
        getActiveTab().render(gfx, mouseX, mouseY, partialTick);

        // buyButton visibility & geometry (scaled via tab)
        if (buyButton != null) {
            boolean show = activeTab == Tab.BROWSE;
            buyButton.visible = show;
            if (show) {
                // The Buy button follows the tab's current geometry every frame, and it is enabled
                // only when the tab says a purchase is possible.
                buyButton.setX(browseTab.getBuyX());
                buyButton.setY(browseTab.getBuyY());
                buyButton.setWidth(browseTab.getBuyW());
                buyButton.setHeight(browseTab.getBuyH());
                buyButton.active = browseTab.canBuy();
            }
        }

        // Sell-time: fee line & Create button affordability
        if (activeTab == Tab.SELL) {
            // fee line just above the sell controls area (scaled)
            long fee = computeListingFeeFromUI();
            long bal = AHClientCache.getBalance();
            boolean afford = bal >= fee;

            int feeY = py + panelH - scaled(75);
            int warnY = feeY - scaled(15);
            if (!afford) {
                gfx.drawString(this.font, Component.literal("Not enough money for fee!"),
                        px + scaled(70), warnY, 0xFFFF5555);
            }
            gfx.drawString(this.font, Component.literal("Listing fee (10%): $" + fee),
                    px + scaled(80), feeY, 0xFFFFCC66);

            // Create is disabled when the cached balance cannot cover the fee; createListing
            // checks again on click.
            if (createButton != null) createButton.active = afford;
        }

        // Widgets are drawn after the panel and tab content so they appear on top.
        super.render(gfx, mouseX, mouseY, partialTick);

        // HUD balance (scaled)
        long bal = AHClientCache.getBalance();
        String balStr = "$" + bal;
        int x = px + panelW - scaled(40) - this.font.width(balStr);
        int y = py + scaled(35);
        gfx.drawString(this.font, Component.literal(balStr), x, y, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        // Screen widgets get the click first; only unhandled clicks reach the tab.
        return getActiveTab().mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // The tab gets the scroll first so its lists can scroll before the screen handles it.
        if (getActiveTab().mouseScrolled(mouseX, mouseY, horizontal, vertical)) return true;
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // Does not pause, so a single-player world keeps running while the screen is open.
        return false;
    }
}
