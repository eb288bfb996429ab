/*
 * Draws a five-row scrollable list of the listings held in AHClientCache, filtered by the search
 * text in AHState, and handles row selection, wheel scrolling and clicks on a buy button. init
 * must run before render and input, because every position comes from the stored panel origin,
 * size and uiScale. The selection is kept as a listing id in the shared AHState, not as a row
 * index, so it still points to the same listing after scrolling or re-filtering. A click on the
 * buy area sends that id through AHNetClient.buy and clears it. render, mouseClicked and
 * mouseScrolled each rebuild the filtered list, so they always work on the current cache contents.
 */
package com.miveria.client.ah.tabs;

import com.miveria.auction.dto.ListingDTO;
import com.miveria.client.ah.AHClientCache;
import com.miveria.client.ah.AHNetClient;
import com.miveria.client.ah.AHState;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class BrowseTab implements AHTab {

    private final AHState state;

    // Panel cache
    private int px, py, pw, ph;
    /**
     * Multiplies every layout constant through scaled(); stays 1 until init provides the real
     * value.
     */
    private float uiScale = 1.0f;

    private int scaled(int v) {
        // Rounds to the nearest pixel, e.g. ROW_H 28 at scale 1.5 gives 42 and at 1.25 gives 35.
        return Math.round(v * uiScale);
    }

    // Listing panel
    private static final int LIST_X_OFF = 118;
    private static final int LIST_Y_OFF = 100;

    private static final int LIST_W = 135;
    private static final int ROW_H = 28;
    /**
     * The list height, the row loop in render and the scroll limit all derive from this count.
     */
    private static final int VISIBLE_ROWS = 5;
    private int listX() {
        return px + scaled(LIST_X_OFF);
    }

    private int listY() {
        return py + scaled(LIST_Y_OFF);
    }

    private int listW() {
        return scaled(LIST_W);
    }

    private int rowH() {
        return scaled(ROW_H);
    }

    private int listH() {
        // At scale 1 this is 5 × 28 = 140 pixels.
        return VISIBLE_ROWS * rowH();
    }

    // ICON
    private static final int ICON_PAD_X = 3;
    private static final int ICON_PAD_Y = 3;

    // TEXT
    private static final int TEXT_X_OFF = 26;
    private static final int NAME_Y_OFF = 4;
    private static final int SELLER_Y_OFF = 14;


    // PRICE
    private static final int PRICE_PAD_RIGHT = 6;

    // BUY BUTTON (bottom-right of panel)
    private static final int BUY_W = 80;
    private static final int BUY_H = 18;
    private static final int BUY_PAD_RIGHT = 50;
    private static final int BUY_PAD_BOTTOM = 40;

    public int getBuyX() {
        // The button is anchored to the panel's right edge, e.g. px 0, pw 400 at scale 1 gives 400
        // − 80 − 50 = 270.
        return px + pw - scaled(BUY_W) - scaled(BUY_PAD_RIGHT);
    }

    public int getBuyY() {
        return py + ph - scaled(BUY_H) - scaled(BUY_PAD_BOTTOM);
    }

    public int getBuyW() {
        return scaled(BUY_W);
    }

    public int getBuyH() {
        return scaled(BUY_H);
    }

    public boolean canBuy() {
        return state.selectedListingId != null;
    }

    // Textures
    private static final ResourceLocation LIST_ROW_BG =
            ResourceLocation.fromNamespaceAndPath("auctionhouse", "textures/gui/list_row.png");
    private static final ResourceLocation LIST_ROW_BG_HOVER =
            ResourceLocation.fromNamespaceAndPath("auctionhouse", "textures/gui/list_row_hover.png");
    private static final ResourceLocation LIST_ROW_BG_SELECTED =
            ResourceLocation.fromNamespaceAndPath("auctionhouse", "textures/gui/list_row_selected.png");

    public BrowseTab(AHState state) {
        this.state = state;
    }

    @Override
    public void init(int panelX, int panelY, int panelW, int panelH, float uiScale) {
        this.px = panelX;
        this.py = panelY;
        this.pw = panelW;
        this.ph = panelH;
        this.uiScale = uiScale;
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;

        List<ListingDTO> listings = getFilteredListings();

        final int x = listX();
        final int y = listY();
        final int w = listW();
        final int h = listH();
        final int rh = rowH();

        // Outer frame
        gfx.fill(x, y, x + w, y + h, 0x33FFFFFF);

        // The filtered list can shrink between frames, so the stored offset is clamped here. With
        // 7 listings maxOffset is 2, and an offset of 4 becomes 2.
        final int maxOffset = Math.max(0, listings.size() - VISIBLE_ROWS);
        state.listingScrollOffset = Math.max(0, Math.min(state.listingScrollOffset, maxOffset));

        // Clips row drawing so that nothing spills outside the list rectangle.
        gfx.enableScissor(x, y, x + w, y + h);

        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int idx = state.listingScrollOffset + row;
            if (idx >= listings.size()) break;

            int ry = y + row * rh;
            boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= ry && mouseY < ry + rh;
            // Matching by id keeps the highlight on the same listing whatever row it lands in.
            boolean selected = listings.get(idx).id().equals(state.selectedListingId);

            ResourceLocation rowTex = LIST_ROW_BG;
            // Selected takes priority over hovered when both are true.
            if (selected) rowTex = LIST_ROW_BG_SELECTED;
            else if (hovered) rowTex = LIST_ROW_BG_HOVER;

            // Passing the row size as both region and texture size stretches the whole texture
            // once over the row.
            gfx.blit(RenderPipelines.GUI_TEXTURED, rowTex, x, ry, 0.0F, 0.0F, w, rh, w, rh);

            ListingDTO l = listings.get(idx);

            // Icon
            ItemStack stack = buildStackForUI(l);
            // Clamped to at least 1 so the label agrees with the stack size built in
            // buildStackForUI.
            int count = Math.max(1, l.count());

            int iconX = x + scaled(ICON_PAD_X);
            int iconY = ry + scaled(ICON_PAD_Y);

            gfx.renderItem(stack, iconX, iconY);

            // Show stack count overlay
            String overlay = (count > 1) ? String.valueOf(count) : "";
            gfx.renderItemDecorations(font, stack, iconX, iconY, overlay);

            // Text
            String itemName = stack.getHoverName().getString();

            gfx.drawString(
                    font,
                    Component.literal(itemName + "  x" + count),
                    x + scaled(TEXT_X_OFF),
                    ry + scaled(NAME_Y_OFF),
                    0xFFFFFFFF
            );

            gfx.drawString(
                    font,
                    Component.literal("Seller: " + l.sellerName()),
                    x + scaled(TEXT_X_OFF),
                    ry + scaled(SELLER_Y_OFF),
                    0xFF709C51
            );

            // Price (top-right)
            String priceStr = "$" + l.price();
            // The text width is measured so the price can be right-aligned, drawn on the same line
            // as the item name.
            int priceW = font.width(priceStr);

            gfx.drawString(
                    font,
                    Component.literal(priceStr),
                    x + w - priceW - scaled(PRICE_PAD_RIGHT),
                    ry + scaled(NAME_Y_OFF),
                    0xFFFFFFFF
            );

        }

        gfx.disableScissor();
        // Drawn after the scissor is disabled, because the bar sits just right of the list and
        // would be clipped.
        drawScrollbar(gfx, maxOffset);
    }

    /**
     * A 3-pixel track one pixel right of the list. A knob appears only when there is something to
     * scroll. Knob height is max(12 scaled, barH/3) and its top moves by offset/maxOffset of the
     * free track. At scale 1 with barH 140, the knob is 46 tall, and offset 1 of maxOffset 2 puts
     * it 47 pixels down.
     */
    private void drawScrollbar(GuiGraphics gfx, int maxOffset) {
        int x = listX();
        int y = listY();
        int w = listW();
        int h = listH();

        int barX = x + w + scaled(1);
        int barY = y;
        int barW = scaled(3);
        int barH = h;

        gfx.fill(barX, barY, barX + barW, barY + barH, 0x33000000);

        if (maxOffset > 0) {
            float t = (float) state.listingScrollOffset / maxOffset;
            int knobH = Math.max(scaled(12), barH / 3);
            int knobY = barY + (int) ((barH - knobH) * t);

            // The knob is inset one scaled pixel on each side of the track.
            gfx.fill(barX + scaled(1), knobY, barX + barW - scaled(1), knobY + knobH, 0xAA777777);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0) return false;

        List<ListingDTO> listings = getFilteredListings();
        // With no visible listings the method returns here, so the buy area is also ignored.
        if (listings.isEmpty()) return false;

        double mx = event.x();
        double my = event.y();

        // 1) По кнопке BUY? -> купить выбранный
        int bx = getBuyX();
        int by = getBuyY();
        int bw = getBuyW();
        int bh = getBuyH();
        // The buy area is tested before the list, so it wins if the two ever overlap.
        if (mx >= bx && mx < bx + bw && my >= by && my < by + bh) {
            if (state.selectedListingId != null) {
                AHNetClient.buy(state.selectedListingId);
                state.selectedListingId = null;
            }
            // The click is consumed even when nothing is selected.
            return true;
        }

        // 2) В списке лотов? -> просто выбор
        final int x = listX();
        final int y = listY();
        final int w = listW();
        final int h = listH();
        final int rh = rowH();

        if (mx >= x && mx < x + w && my >= y && my < y + h) {
            // For example my − y = 60 with rh 28 gives row 2, and with offset 3 that is index 5.
            // The bounds check ignores blank rows below the last listing.
            int row = (int) ((my - y) / rh);
            int idx = state.listingScrollOffset + row;
            if (idx >= 0 && idx < listings.size()) {
                state.selectedListingId = listings.get(idx).id();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        List<ListingDTO> listings = getFilteredListings();
        if (listings.isEmpty()) return false;

        final int x = listX();
        final int y = listY();
        final int w = listW();
        final int h = listH();

        boolean over = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        if (!over) return false;

        // один тик — одна строка
        state.listingScrollOffset += (vertical < 0) ? 1 : -1;

        int maxOffset = Math.max(0, listings.size() - VISIBLE_ROWS);
        // The same clamp as in render, e.g. 7 listings allow offsets 0 to 2.
        state.listingScrollOffset = Math.max(0, Math.min(state.listingScrollOffset, maxOffset));
        return true;
    }

    /**
     * Trims and lowercases the query. An empty query returns the cache list itself. Otherwise a
     * listing is kept when the query is a substring of its display name, item id or seller name,
     * all lowercased, and the result is a new list. Each call builds one stack per listing to get
     * the display names.
     */
    private List<ListingDTO> getFilteredListings() {
        String q = state.searchText == null ? "" : state.searchText.trim().toLowerCase();
        List<ListingDTO> all = AHClientCache.getListings();
        if (q.isEmpty()) return all;

        return all.stream().filter(l -> {
            ItemStack s = buildStackForUI(l);
            String name = s.getHoverName().getString().toLowerCase();
            String id = l.itemId() == null ? "" : l.itemId().toLowerCase();
            String seller = l.sellerName() == null ? "" : l.sellerName().toLowerCase();
            return name.contains(q) || id.contains(q) || seller.contains(q);
        }).toList();
    }

    /**
     * Resolves the listing's item by id, falling back to a barrier.
     * The registry result may be an Item or a Holder wrapping one.
     */
    private ItemStack buildStackForUI(ListingDTO l) {
        // The barrier is shown for any id that is null, unparseable, unregistered or fails to
        // resolve.
        Item item = Items.BARRIER;

        try {
            // tryParse yields null for a malformed id, and any exception is caught below, so the
            // barrier stays.
            ResourceLocation rl = ResourceLocation.tryParse(l.itemId());
            if (rl != null) {
                Optional<Item> opt = BuiltInRegistries.ITEM.getOptional(rl);
                if (opt.isPresent()) {
                    Object v = opt.get();
                    if (v instanceof Item it) {
                        item = it;
                    } else {
                        // Holder<Item> fallback
                        try {
                            // Calls a public no-argument value() by reflection to unwrap a holder;
                            // any failure leaves the barrier.
                            Method m = v.getClass().getMethod("value");
                            if (m.invoke(v) instanceof Item it2) item = it2;
                        } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}

        // The count is at least 1, because a stack with count 0 or less counts as empty and would
        // not render.
        return new ItemStack(item, Math.max(1, l.count()));
    }
}
