/*
 * Routes clicks, drags, chat lines and quits for the auction plugin's chest menus.
 * onInventoryClick recognises a menu by the class of its top inventory's holder and cancels the
 * vanilla item move. It then applies GuiSecurity rate limiting and any permission checks, and
 * passes the raw slot to a per-menu handler, or handles it inline. Those handlers open the next
 * menu, call the auction, buy order, mailbox or storage managers, or edit and save the plugin
 * config. Some flows leave per-player state in the pending maps, which onPlayerChat consumes on
 * the next chat line and onPlayerQuit discards. Storage reads run through SchedulerUtil.runAsync,
 * and their results come back to the player through SchedulerUtil.runOnEntity.
 */
package com.miveria.listener;

import com.miveria.AuctionHousePlugin;
import com.miveria.command.AuctionCommand;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.gui.AdminDashboardGui;
import com.miveria.gui.AdminDashboardGuiHolder;
import com.miveria.gui.AdminTab;
import com.miveria.gui.AuctionGui;
import com.miveria.gui.AuctionGuiHolder;
import com.miveria.gui.BlacklistGui;
import com.miveria.gui.BlacklistGuiHolder;
import com.miveria.gui.BuyConfirmationGui;
import com.miveria.gui.BuyConfirmationGuiHolder;
import com.miveria.gui.BuyOrderBrowseGui;
import com.miveria.gui.BuyOrderBrowseGuiHolder;
import com.miveria.gui.BuyOrderHubGui;
import com.miveria.gui.BuyOrderHubGuiHolder;
import com.miveria.gui.BuyOrderInboxGui;
import com.miveria.gui.BuyOrderInboxGuiHolder;
import com.miveria.gui.CategoryEditorGui;
import com.miveria.gui.CategoryEditorGuiHolder;
import com.miveria.gui.CategoryGuiHolder;
import com.miveria.gui.ContainerPreviewGui;
import com.miveria.gui.ContainerPreviewGuiHolder;
import com.miveria.gui.FillConfirmationGui;
import com.miveria.gui.FillConfirmationGuiHolder;
import com.miveria.gui.FilterGui;
import com.miveria.gui.FilterGuiHolder;
import com.miveria.gui.FilterState;
import com.miveria.gui.MailboxGui;
import com.miveria.gui.MailboxGuiHolder;
import com.miveria.gui.MarketDemandDetailGui;
import com.miveria.gui.MarketDemandDetailGuiHolder;
import com.miveria.gui.MarketDemandGui;
import com.miveria.gui.MarketDemandGuiHolder;
import com.miveria.gui.MaterialBrowserGui;
import com.miveria.gui.MaterialBrowserGuiHolder;
import com.miveria.gui.ModerationGui;
import com.miveria.gui.ModerationGuiHolder;
import com.miveria.gui.MyListingsGui;
import com.miveria.gui.MyListingsGuiHolder;
import com.miveria.gui.PriceHistoryGui;
import com.miveria.gui.PriceHistoryGuiHolder;
import com.miveria.gui.QuantitySelectorGui;
import com.miveria.gui.QuantitySelectorGuiHolder;
import com.miveria.gui.SellConfirmationGui;
import com.miveria.gui.SellConfirmationGuiHolder;
import com.miveria.gui.SellWizardGui;
import com.miveria.gui.SellWizardGuiHolder;
import com.miveria.gui.SellerInfoGui;
import com.miveria.gui.SellerInfoGuiHolder;
import com.miveria.model.Auction;
import com.miveria.model.AuctionCategory;
import com.miveria.model.AuctionStatus;
import com.miveria.model.BuyOrder;
import com.miveria.model.MailboxItem;
import com.miveria.model.MarketStats;
import com.miveria.util.GuiSecurity;
import com.miveria.util.ItemSerializer;
import com.miveria.util.MoneyUtil;
import com.miveria.util.SchedulerUtil;
import com.miveria.util.SignInputUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A single Bukkit listener serves every plugin menu, so any new menu holder must be added in three
 * places: the isPluginGui chain in onInventoryClick, the static isPluginGui used by the drag
 * handler, and a new else-if branch below. Otherwise its clicks or drags would move real items.
 * The instance holds per-player pending-input maps. Register only one instance, because a second
 * instance would keep separate maps.
 */
public class GuiListener implements Listener {

    /**
     * Every handler reaches configuration, managers, storage and the logger through this plugin
     * instance rather than through static state.
     */
    private final AuctionHousePlugin plugin;

    // ── track players pending filter text input ──────
    /** Players who have a pending chat input tied to a specific filter field. */
    private final Map<UUID, String> pendingFilterInput = new ConcurrentHashMap<>();

    // ── buy order price/qty chat input ──
    /** Player UUID -> pending buy order material and creation time. */
    private final Map<UUID, PendingBuyOrder> pendingBuyOrder = new ConcurrentHashMap<>();

    // ── custom quantity input via chat ──────────────────────────────────────
    private final Map<UUID, PendingCustomQty> pendingCustomQuantity = new ConcurrentHashMap<>();

    /**
     * A single 30-second window covers the buy order, custom quantity and force-cancel chat
     * prompts. It is measured against each pending entry's stored creation time when the chat line
     * arrives, not by a scheduled task. An entry created at t and answered at t + 31 000 ms is
     * therefore rejected with the timeout message.
     */
    private static final long PENDING_TIMEOUT_MS = 30_000L;

    public GuiListener(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    // ════════════════════════════════════════════════════════════
    // INVENTORY CLICK
    // ════════════════════════════════════════════════════════════

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks from non-player entities are ignored. The pattern variable gives every later
        // branch a typed Player.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // event.getInventory() is the top inventory of the open view, so a click in the player's
        // own inventory beneath a plugin menu also resolves to the menu's holder. That click is
        // cancelled as well.
        InventoryHolder holder = event.getInventory().getHolder();

        // Guard: only handle clicks inside our own GUI containers
        boolean isPluginGui = holder instanceof AuctionGuiHolder
                || holder instanceof MyListingsGuiHolder
                || holder instanceof FilterGuiHolder
                || holder instanceof CategoryGuiHolder
                || holder instanceof QuantitySelectorGuiHolder
                || holder instanceof SellWizardGuiHolder
                || holder instanceof SellConfirmationGuiHolder
                || holder instanceof BuyConfirmationGuiHolder
                || holder instanceof FillConfirmationGuiHolder
                || holder instanceof MailboxGuiHolder
                || holder instanceof BuyOrderInboxGuiHolder
                || holder instanceof BuyOrderBrowseGuiHolder
                || holder instanceof BuyOrderHubGuiHolder
                || holder instanceof MarketDemandGuiHolder
                || holder instanceof MarketDemandDetailGuiHolder
                || holder instanceof PriceHistoryGuiHolder
                || holder instanceof AdminDashboardGuiHolder
                || holder instanceof BlacklistGuiHolder
                || holder instanceof ContainerPreviewGuiHolder
                || holder instanceof ModerationGuiHolder
                || holder instanceof CategoryEditorGuiHolder
                || holder instanceof SellerInfoGuiHolder
                || holder instanceof MaterialBrowserGuiHolder;

        // Snapshot the cursor before the click is denied
        ItemStack blacklistCursor = null;
        // The cursor is read only when the admin dashboard shows its BLACKLIST tab. It is taken
        // here, before setCancelled and setResult below, and then passed down to
        // handleAdminDashboardClick as cursorSnapshot.
        if (holder instanceof AdminDashboardGuiHolder adh
                && adh.getActiveTab() == AdminTab.BLACKLIST) {
            blacklistCursor = event.getCursor();
        }

        // Cancelling before any rate-limit or permission check means that even a click which is
        // then dropped cannot move an item. Every holder type handled by the branches below
        // appears in the chain above, so each of them is cancelled here.
        if (isPluginGui) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
        }

        // ── AUCTION BROWSER ─────────────────────────────────────
        if (holder instanceof AuctionGuiHolder auctionHolder) {
            // A rate-limited click returns before the sound or any handler runs. The event stays
            // cancelled, so the only effect is that nothing happens.
            if (GuiSecurity.isRateLimited(player.getUniqueId())) {
                return;
            }

            int slot = event.getRawSlot();
            ClickType click = event.getClick();

            // ── listing slots from config GUI ──
            GuiConfig gc = plugin.getGuiConfigManager().get("main-menu");
            // Listing positions come from the "main-menu" GUI config, so a changed layout changes
            // which raw slots count as listings. getListingIndexForSlot returns the position of
            // the slot in that array, or -1 for navigation and filler slots.
            int[] listingSlots = gc.getListingSlots();
            int listingIndex = getListingIndexForSlot(listingSlots, slot);

            if (listingIndex >= 0) {
                List<Auction> auctions = auctionHolder.getCachedAuctions();
                // The holder may already carry the list it was rendered with. When it does not,
                // the list is rebuilt for this player with AuctionGui.buildAuctionList, which is
                // what keeps the clicked index pointing at the item the player saw.
                if (auctions == null) auctions = AuctionGui.buildAuctionList(player, plugin);
                // The page offset is the page number times the listing slots per page. With 28
                // listing slots, page 2 and listing index 3 give 2 × 28 + 3 = 59. An index past
                // the end, such as an empty slot on the last page, does nothing.
                int index = auctionHolder.getPage() * listingSlots.length + listingIndex;
                if (index < auctions.size()) {
                    Auction auction = auctions.get(index);
                    playClickSound(player);
                    // Click types are tested in this order. Shift-left opens the price graph, but
                    // only while the price_history module is on. Right-click previews a container
                    // item, or otherwise shows the seller's info. Shift-right goes to the
                    // moderation features, but only with auction.admin.moderate. Every other
                    // click, including shift-left with the module off and shift-right without the
                    // permission, falls through to the normal buy or bid path.
                    if (click == ClickType.SHIFT_LEFT && plugin.getAuctionConfig().isModuleEnabled("price_history")) {
                        PriceHistoryGui.open(player, plugin, auction.getItem());
                    } else if (click == ClickType.RIGHT) {
                        if (ContainerPreviewGui.isPreviewable(auction.getItem())) {
                            ContainerPreviewGui.open(player, plugin, auction, auctionHolder.getPage());
                        } else {
                            SellerInfoGui.open(player, plugin, auction.getSeller(),
                                    auction.getSellerName(), auction.getId(), auctionHolder.getPage(), false);
                        }
                    } else if (click == ClickType.SHIFT_RIGHT && player.hasPermission("auction.admin.moderate")) {
                        plugin.getProFeatures().handleAuctionItemClick(
                                player, auction, click, auctionHolder.getPage(), plugin);
                    } else {
                        handleAuctionItemClick(player, auction, auctionHolder.getPage());
                    }
                }
            } else {
                // Any slot that is not a listing slot is treated as a possible navigation button.
                // The click sound plays even when the slot matches no configured button.
                playClickSound(player);
                handleAuctionNavClick(player, auctionHolder, slot);
            }
        }

        // ── MY LISTINGS ─────────────────────────────────────────
        else if (holder instanceof MyListingsGuiHolder myListingsHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (GuiSecurity.isRateLimited(player.getUniqueId())) {
                return;
            }
            playClickSound(player);
            handleMyListingsGuiClick(player, myListingsHolder, event.getRawSlot());
        }

        // ── CATEGORY BROWSER ────────────────────────────────────
        else if (holder instanceof CategoryGuiHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (GuiSecurity.isRateLimited(player.getUniqueId())) {
                return;
            }
            playClickSound(player);
            handleCategoryGuiClick(player, event.getRawSlot());
        }

        // ── FILTER MENU ─────────────────────────────────────────
        else if (holder instanceof FilterGuiHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (GuiSecurity.isRateLimited(player.getUniqueId())) {
                return;
            }
            playClickSound(player);
            handleFilterGuiClick(player, event.getRawSlot());
        }

        // ── MAILBOX ─────────────────────────────────────────────
        else if (holder instanceof MailboxGuiHolder mailboxHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (!GuiSecurity.isRateLimited(player.getUniqueId())) {
                playClickSound(player);
                handleMailboxGuiClick(player, mailboxHolder, event.getRawSlot());
            }
        }

        // ── QUANTITY SELECTOR ───────────────────────────────────
        else if (holder instanceof QuantitySelectorGuiHolder qtyHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (!GuiSecurity.isRateLimited(player.getUniqueId())) {
                playClickSound(player);
                handleQuantitySelectorClick(player, qtyHolder, event.getRawSlot());
            }
        }

        // ── SELL WIZARD ─────────────────────────────────────────
        else if (holder instanceof SellWizardGuiHolder wizardHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (!GuiSecurity.isRateLimited(player.getUniqueId())) {
                playClickSound(player);
                handleSellWizardClick(player, wizardHolder, event.getRawSlot());
            }
        }

        // ── SELL CONFIRMATION ───────────────────────────────────
        else if (holder instanceof SellConfirmationGuiHolder confirmHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (!GuiSecurity.isRateLimited(player.getUniqueId())) {
                playClickSound(player);
                handleSellConfirmationClick(player, confirmHolder, event.getRawSlot());
            }
        }

        // ── BUY CONFIRMATION ──────────────────────────────────
        else if (holder instanceof BuyConfirmationGuiHolder buyConfirmHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (!GuiSecurity.isRateLimited(player.getUniqueId())) {
                playClickSound(player);
                handleBuyConfirmationClick(player, buyConfirmHolder, event.getRawSlot());
            }
        }

        // ── FILL CONFIRMATION ─────────────────────────────────
        else if (holder instanceof FillConfirmationGuiHolder fillConfirmHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (!GuiSecurity.isRateLimited(player.getUniqueId())) {
                playClickSound(player);
                handleFillConfirmationClick(player, fillConfirmHolder, event.getRawSlot());
            }
        }

        // ── PRICE HISTORY GRAPH ─────────────────────────────────
        else if (holder instanceof PriceHistoryGuiHolder phHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (GuiSecurity.isRateLimited(player.getUniqueId())) {
                return;
            }
            playClickSound(player);
            handlePriceHistoryGuiClick(player, phHolder, event.getRawSlot());
        }

        // ── ADMIN DASHBOARD ─────────────────────────────────────
        else if (holder instanceof AdminDashboardGuiHolder) {
            // cooldown prevents rapid-click toggle/reopen spam
            if (GuiSecurity.isRateLimited(player.getUniqueId())) {
                return;
            }
            // Both admin menus pass the open view and the menu's expected title to
            // GuiSecurity.verifyAdminContext, along with the plugin logger. A false result drops
            // the click before any dashboard setting can be changed.
            if (!GuiSecurity.verifyAdminContext(player, event.getView(),
                            AdminDashboardGui.TITLE, plugin.getLogger())) {
                return;
            }
            playClickSound(player);
            // The whole event is passed on instead of just the slot. The blacklist tab needs
            // event.getCurrentItem(), and the numeric spinners need the click type.
            handleAdminDashboardClick(player, event, blacklistCursor);
        }

        // ── BLACKLIST ───────
        else if (holder instanceof BlacklistGuiHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (GuiSecurity.isRateLimited(player.getUniqueId())) {
                return;
            }
            if (!GuiSecurity.verifyAdminContext(player, event.getView(),
                            BlacklistGui.getTitleString(), plugin.getLogger()))
                return;
            playClickSound(player);
            handleBlacklistGuiClick(player, event);
        }

        // ── MARKET DEMANDS ──────────────────────────────────────
        else if (holder instanceof MarketDemandGuiHolder demandHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (GuiSecurity.isRateLimited(player.getUniqueId())) {
                return;
            }
            playClickSound(player);
            handleMarketDemandGuiClick(player, demandHolder, event.getRawSlot());
        }

        // ── MARKET DEMANDS DETAIL ───────────────────────────────
        else if (holder instanceof MarketDemandDetailGuiHolder detailHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (!GuiSecurity.isRateLimited(player.getUniqueId())) {
                playClickSound(player);
                handleMarketDemandDetailGuiClick(player, detailHolder, event.getRawSlot());
            }
        }

        // ── BUY ORDER INBOX ─────────────────────────────────────
        else if (holder instanceof BuyOrderInboxGuiHolder inboxHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (!GuiSecurity.isRateLimited(player.getUniqueId())) {
                playClickSound(player);
                // The inbox needs the click type because right-click cancels a buy order while
                // other clicks claim its fills.
                handleBuyOrderInboxClick(player, inboxHolder, event.getRawSlot(), event.getClick());
            }
        }

        // ── BUY ORDER HUB ────────────────────────────────────────
        else if (holder instanceof BuyOrderHubGuiHolder hubHolder) {
            // Already cancelled/denied at top — no need to repeat
            if (GuiSecurity.isRateLimited(player.getUniqueId())) {
                return;
            }
            playClickSound(player);
            handleBuyOrderHubClick(player, hubHolder, event.getRawSlot());
        }

        // ── BUY ORDER BROWSE ────────────────────────────────────
        else if (holder instanceof BuyOrderBrowseGuiHolder browseHolder) {
            // Already cancelled/denied at top — no need to repeat
            if (GuiSecurity.isRateLimited(player.getUniqueId())) {
                return;
            }
            playClickSound(player);
            handleBuyOrderBrowseGuiClick(player, browseHolder, event.getRawSlot());
        }

        // ── CONTAINER PREVIEW ────────────────────────────────────
        else if (holder instanceof ContainerPreviewGuiHolder previewHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            // only the back button is clickable
            GuiConfig cpGc = plugin.getGuiConfigManager().get("container-preview");
            // The preview only displays a container's contents, so the "back" slot is the one
            // control. It returns to the auction browser page stored in the holder, and any other
            // click is simply swallowed.
            if (cpGc.isSlotFor("back", event.getRawSlot())
                    && !GuiSecurity.isRateLimited(player.getUniqueId())) {
                playClickSound(player);
                AuctionGui.open(player, plugin, previewHolder.getReturnPage());
            }
        }

        // ── MODERATION ───────────────────────────────────────────
        else if (holder instanceof ModerationGuiHolder modHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (GuiSecurity.isRateLimited(player.getUniqueId()))
                return;
            // The moderate permission is checked on every click, not only when the menu is opened.
            // A player who loses the permission while the menu is open can no longer act through
            // it.
            if (!player.hasPermission("auction.admin.moderate")) return;
            playClickSound(player);
            handleModerationGuiClick(player, modHolder, event.getRawSlot());
        }

        // ── CATEGORY EDITOR ──────────────────────────────────────
        else if (holder instanceof CategoryEditorGuiHolder editorHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (GuiSecurity.isRateLimited(player.getUniqueId()))
                return;
            if (!player.hasPermission("auction.admin")) return;
            playClickSound(player);
            int rawSlot = event.getRawSlot();
            // SLOT_ADD opens the material browser in CATEGORY_EDITOR mode on page 0, and that
            // browser returns to this editor when its back button is used. All other slots go to
            // handleCategoryEditorGuiClick.
            if (rawSlot == CategoryEditorGui.SLOT_ADD) {
                MaterialBrowserGui.open(player, plugin, MaterialBrowserGuiHolder.Mode.CATEGORY_EDITOR,
                        editorHolder.getCategory(), 0);
            } else {
                handleCategoryEditorGuiClick(player, editorHolder, rawSlot);
            }
        }

        // ── SELLER INFO ──────────────────────────────────────────
        else if (holder instanceof SellerInfoGuiHolder sellerHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (GuiSecurity.isRateLimited(player.getUniqueId()))
                return;
            playClickSound(player);
            int rawSlot = event.getRawSlot();
            GuiConfig siGc = plugin.getGuiConfigManager().get("seller-info");
            if (siGc.isSlotFor("back", rawSlot)) {
                // A seller-info view reached from moderation returns to the moderation view, which
                // needs the auction again. That auction is re-read from storage off the main
                // thread. If it has been deleted by the time the read completes, the player falls
                // back to the auction browser page instead.
                if (sellerHolder.isFromModeration()) {
                    int auctionId = sellerHolder.getAuctionId();
                    int returnPage = sellerHolder.getReturnPage();
                    SchedulerUtil.runAsync(plugin, () -> {
                        Auction a = plugin.getStorage().getAuction(auctionId);
                        SchedulerUtil.runOnEntity(plugin, player, () -> {
                            // runOnEntity can run after the player has logged out during the async
                            // read, so opening an inventory is skipped for offline players.
                            if (!player.isOnline()) return;
                            if (a != null) {
                                ModerationGui.open(player, plugin, a, returnPage);
                            } else {
                                AuctionGui.open(player, plugin, returnPage);
                            }
                        });
                    });
                } else {
                    AuctionGui.open(player, plugin, sellerHolder.getReturnPage());
                }
            } else if (siGc.isSlotFor("view-listings", rawSlot)) {
                // "View listings" works by writing the seller name into the player's shared
                // FilterState and opening page 0. Any category, price or search filter already set
                // stays in effect together with it.
                FilterState state = plugin.getFilterManager().getFilter(player.getUniqueId());
                state.setSellerName(sellerHolder.getSellerName());
                AuctionGui.open(player, plugin, 0);
            }
        }

        // ── MATERIAL BROWSER ─────────────────────────────────────
        else if (holder instanceof MaterialBrowserGuiHolder materialHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            if (GuiSecurity.isRateLimited(player.getUniqueId()))
                return;
            if (!player.hasPermission("auction.admin"))
                return;
            playClickSound(player);
            handleMaterialBrowserClick(player, materialHolder, event.getRawSlot(), event.getClick());
        }
    }

    // ════════════════════════════════════════════════════════════
    // CHAT — pending chat input
    // ════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Input is trimmed and cut to 100 characters before any parsing, so every pending-input
        // branch below sees the same bounded string.
        String input = event.getMessage().trim();
        if (input.length() > 100) input = input.substring(0, 100);

        // ── buy order price/quantity input ──
        PendingBuyOrder pendingOrder = pendingBuyOrder.remove(uuid);
        if (pendingOrder != null) {
            // Cancelling the event keeps the reply out of public chat. This handler runs at LOWEST
            // priority, so it acts before other listeners on the same event.
            event.setCancelled(true);
            // An expired entry still swallows the message, but only sends the timeout notice. The
            // player has to start the buy order flow again.
            if (System.currentTimeMillis() - pendingOrder.createdAt() > PENDING_TIMEOUT_MS) {
                player.sendMessage(Messages.prefixed("qty-selector-custom-timeout"));
                return;
            }
            // Allow cancel
            if (input.equalsIgnoreCase("cancel")) {
                player.sendMessage(Messages.prefixed("gui-buyorder-browse-cancelled"));
                SchedulerUtil.runOnEntity(plugin, player, () -> BuyOrderBrowseGui.open(player, plugin));
                return;
            }
            // Parse format: <price> [quantity]  e.g. "0.50" or "0.50 64"
            String[] parts = input.split("\\s+");
            double price;
            int quantity = 1;
            try {
                price = Double.parseDouble(parts[0]);
                if (parts.length >= 2) quantity = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                player.sendMessage(Messages.prefixed("gui-buyorder-browse-invalid"));
                return;
            }
            // The quantity must be from 1 to 1 000 000 inclusive. 0, -5 and 1 000 001 are all
            // rejected with the invalid-amount message.
            if (quantity <= 0 || quantity > 1_000_000) {
                Messages.sendMessage(player, "invalid-amount", "{max}", "1000000");
                return;
            }
            final int finalQty = quantity;
            final Material finalMat = pendingOrder.material();
            // The chat event runs off the main thread, so creating the order is scheduled onto the
            // player's entity scheduler through SchedulerUtil.runOnEntity. The values are copied
            // into effectively-final locals for the lambda.
            SchedulerUtil.runOnEntity(plugin, player, () ->
                    plugin.getBuyOrderManager().createBuyOrder(player, finalMat, price, finalQty));
            return;
        }

        // ── custom quantity input ──
        PendingCustomQty pendingQty = pendingCustomQuantity.remove(uuid);
        if (pendingQty != null) {
            event.setCancelled(true);
            if (System.currentTimeMillis() - pendingQty.createdAt() > PENDING_TIMEOUT_MS) {
                player.sendMessage(Messages.prefixed("qty-selector-custom-timeout"));
                return;
            }
            // allow cancel via chat
            if (input.equalsIgnoreCase("cancel")) {
                player.sendMessage(Messages.prefixed("gui-buyorder-browse-cancelled"));
                int aId = pendingQty.auctionId();
                // On "cancel", the quantity selector is reopened if the auction still exists. If
                // it is gone, the player is sent to page 0 of the browser instead.
                SchedulerUtil.runOnEntity(plugin, player, () -> {
                    Auction auction = plugin.getAuctionManager().getAuction(aId);
                    if (auction != null) {
                        QuantitySelectorGui.open(player, plugin, auction);
                    } else {
                        AuctionGui.open(player, plugin, 0);
                    }
                });
                return;
            }
            int qty;
            try {
                qty = Integer.parseInt(input);
            } catch (NumberFormatException e) {
                player.sendMessage(Messages.prefixed("qty-selector-custom-invalid"));
                return;
            }
            if (qty <= 0) {
                Messages.sendRaw(player, "qty-selector-custom-invalid");
                return;
            }
            // The upper bound is the maxQuantity recorded when the prompt was created, not the
            // auction's current stock. The auction's status is re-checked on the entity thread
            // before buyPartialAuction is called.
            if (qty > pendingQty.maxQuantity()) {
                player.sendMessage(Messages.prefixed("qty-selector-custom-too-high",
                        "{max}", String.valueOf(pendingQty.maxQuantity())));
                return;
            }
            final int auctionId = pendingQty.auctionId();
            SchedulerUtil.runOnEntity(plugin, player, () -> {
                if (!player.isOnline()) return;
                Auction auction = plugin.getAuctionManager().getAuction(auctionId);
                if (auction != null && auction.getStatus() == AuctionStatus.ACTIVE) {
                    plugin.getAuctionManager().buyPartialAuction(auctionId, player, qty);
                } else {
                    Messages.sendMessage(player, "auction-not-active");
                }
            });
            return;
        }

        // ── force-cancel input ──
        Long forceCancelTime = pendingForceCancel.remove(uuid);
        if (forceCancelTime != null) {
            event.setCancelled(true);
            if (System.currentTimeMillis() - forceCancelTime > PENDING_TIMEOUT_MS) {
                Messages.sendMessage(player, "qty-selector-custom-timeout");
                return;
            }
            if (input.equalsIgnoreCase("cancel")) {
                Messages.sendMessage(player, "gui-buyorder-browse-cancelled");
                SchedulerUtil.runOnEntity(plugin, player, () -> AdminDashboardGui.open(player, plugin, AdminTab.ACTIONS));
                return;
            }
            int auctionId;
            try {
                auctionId = Integer.parseInt(input);
            } catch (NumberFormatException e) {
                Messages.sendMessage(player, "invalid-args");
                return;
            }
            SchedulerUtil.runOnEntity(plugin, player, () -> {
                if (!player.isOnline()) return;
                Auction auction = plugin.getAuctionManager().getAuction(auctionId);
                if (auction == null) {
                    Messages.sendMessage(player, "auction-not-found");
                    return;
                }
                // Only ACTIVE or SCHEDULED listings can be force-cancelled. Sold, expired or
                // already cancelled auctions are refused with the not-active message.
                if (auction.getStatus() != AuctionStatus.ACTIVE
                        && auction.getStatus() != AuctionStatus.SCHEDULED) {
                    Messages.sendMessage(player, "auction-not-active");
                    return;
                }
                auction.setStatus(AuctionStatus.CANCELLED);
                plugin.getStorage().updateAuction(auction);
                // The auction is marked CANCELLED, saved, and removed from the active cache before
                // the item is mailed back. The quantity mailed is listing quantity times stack
                // size, so 3 lots of a 16-item stack return 48 items. The reason string carries
                // the auction id.
                plugin.getAuctionManager().invalidateActiveAuctionsCache();

                // Return item to seller's mailbox.
                plugin.getMailboxManager().sendStacksToMailbox(
                        auction.getSeller(), auction.getItem(),
                        auction.getQuantity() * auction.getItem().getAmount(),
                        auction.getItemName(),
                        "admin_cancel:" + auctionId);

                // The seller is notified only if online. A notice is only attempted for an online
                // seller, and the mailbox copy is what they recover later.
                Player seller = Bukkit.getPlayer(auction.getSeller());
                if (seller != null && seller.isOnline()) {
                    Messages.sendMessage(seller, "admin-forcecancel-notify",
                            "{id}", String.valueOf(auctionId),
                            "{admin}", player.getName());
                }
                plugin.getTransactionLogger().logAdminCancel(auction, player.getUniqueId(), player.getName());

                Messages.sendMessage(player, "admin-forcecancel-done",
                        "{id}", String.valueOf(auctionId), "{item}", auction.getItemName());
            });
            return;
        }

        // sell-wizard chat-based price input
        if (handleSellWizardPriceInput(player, input)) {
            event.setCancelled(true);
            return;
        }

        // ── filter text input ──
        String field = pendingFilterInput.remove(uuid);
        if (field == null) return;

        event.setCancelled(true);
        // The FilterState is fetched and modified on the chat thread. Only reopening the filter
        // menu is scheduled onto the player's entity thread.
        FilterState state = plugin.getFilterManager().getFilter(uuid);

        // Allow cancelling
        if (input.equalsIgnoreCase("cancel")) {
            SchedulerUtil.runOnEntity(plugin, player, () -> FilterGui.open(player, plugin));
            return;
        }

        // The pending value names which field the reply fills. An unknown field name leaves the
        // state untouched but still reopens the filter menu.
        switch (field) {
            case "min-price" -> {
                try {
                    double val = Double.parseDouble(input);
                    if (!Double.isNaN(val) && !Double.isInfinite(val) && val >= 0) {
                        // A positive price is stored as given, and exactly 0 is stored as -1. NaN,
                        // infinity and negatives are rejected, so "0" and "-3" lead to different
                        // outcomes.
                        state.setMinPrice(val > 0 ? val : -1);
                    } else {
                        Messages.sendRaw(player, "invalid-price");
                    }
                }
                catch (NumberFormatException e) { player.sendMessage(Messages.prefixed("invalid-price")); }
            }
            case "max-price" -> {
                try {
                    double val = Double.parseDouble(input);
                    if (!Double.isNaN(val) && !Double.isInfinite(val) && val >= 0) {
                        state.setMaxPrice(val > 0 ? val : -1);
                    } else {
                        Messages.sendRaw(player, "invalid-price");
                    }
                }
                catch (NumberFormatException e) { player.sendMessage(Messages.prefixed("invalid-price")); }
            }
            // Seller input is already trimmed, so an empty reply clears the seller filter by
            // setting it to null.
            case "seller" -> state.setSellerName(input.isEmpty() ? null : input);
        }
        SchedulerUtil.runOnEntity(plugin, player, () -> FilterGui.open(player, plugin));
    }

    // ════════════════════════════════════════════════════════════
    // CLEANUP
    // ════════════════════════════════════════════════════════════

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Every pending map is cleared on quit. An old prompt therefore cannot capture the
        // player's first chat line after rejoining, and the maps do not grow with players who left
        // mid-prompt.
        UUID id = event.getPlayer().getUniqueId();
        pendingFilterInput.remove(id);
        pendingBuyOrder.remove(id);
        pendingCustomQuantity.remove(id);
        pendingPurgeConfirm.remove(id);
        pendingForceCancel.remove(id);
        pendingSellWizardPrice.remove(id);

        // Memory leak prevention: prune per-player caches
        SignInputUtil.cleanup(id);
        // The rate-limit cooldown and the cached mailbox are also dropped. The mailbox manager is
        // null-checked because the quit can happen while it is unavailable.
        GuiSecurity.clearCooldown(id);
        if (plugin.getMailboxManager() != null) plugin.getMailboxManager().invalidateCache(id);
    }

    // ════════════════════════════════════════════════════════════
    // HELPERS
    // ════════════════════════════════════════════════════════════

    private void playClickSound(Player player) {
        // The sound comes from the "gui-click" config entry. A null sound, for example when it is
        // not configured, plays nothing, and offline players are skipped.
        Sound sound = plugin.getAuctionConfig().getSound("gui-click");
        if (sound != null && player.isOnline()) {
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    // ── Auction item click ──────────────────────────────────────

    private void handleAuctionItemClick(Player player, Auction auction, int page) {
        // The listing is re-fetched from the auction manager, because the cached browser copy may
        // already be sold or cancelled. A stale click reports not-active and redraws the same
        // page.
        Auction fresh = plugin.getAuctionManager().getAuction(auction.getId());
        if (fresh == null || fresh.getStatus() != AuctionStatus.ACTIVE) {
            Messages.sendMessage(player, "auction-not-active");
            AuctionGui.open(player, plugin, page);
            return;
        }

        if (fresh.isAuctionType()) {
            // In both the bid and buy branches, a click by the seller on their own listing cancels
            // it through cancelAuction and redraws the page. The auction never reaches a bid or
            // purchase by its seller through this path.
            if (fresh.getSeller().equals(player.getUniqueId())) {
                plugin.getAuctionManager().cancelAuction(fresh.getId(), player);
                AuctionGui.open(player, plugin, page);
            } else {
                // The inventory is closed before the sign prompt opens. The hint shows the minimum
                // bid computed by calculateMinBid, formatted as currency followed by "min".
                player.closeInventory();
                double minBid = calculateMinBid(fresh);
                String hint = plugin.getAuctionConfig().formatCurrency(minBid) + " min";
                // A null or empty reply ends silently without reopening the browser. Every parsed
                // reply, accepted or not by the bid manager, reopens the same page. Open auctions
                // use placeOpenBid with the auction object; silent ones use placeBid with the id.
                SignInputUtil.requestInput(player, plugin, "Enter bid", hint, input -> {
                    if (input == null || input.isEmpty()) {
                        return;
                    }
                    try {
                        double bid = Double.parseDouble(input);
                        if (fresh.isOpenAuction()) {
                            // open auction bid
                            plugin.getSilentBidManager().placeOpenBid(player, fresh, bid);
                        } else {
                            // silent auction bid
                            plugin.getSilentBidManager().placeBid(player, fresh.getId(), bid);
                        }
                    } catch (NumberFormatException e) {
                        Messages.sendMessage(player, "invalid-price");
                    }
                    AuctionGui.open(player, plugin, page);
                });
            }
        } else {
            if (fresh.getSeller().equals(player.getUniqueId())) {
                plugin.getAuctionManager().cancelAuction(fresh.getId(), player);
                AuctionGui.open(player, plugin, page);
            } else if (fresh.getQuantity() > 1 && plugin.getAuctionConfig().isPartialBuyingEnabled()) {
                QuantitySelectorGui.open(player, plugin, fresh);
            } else {
                // confirmation dialog before buying
                BuyConfirmationGui.open(player, plugin, fresh, page);
            }
        }
    }

    /**
     * Calculates the minimum acceptable bid for an auction:
     * the start price if there is no bid yet, otherwise the highest bid plus
     * the larger of the flat and percentage increments.
     */
    private double calculateMinBid(Auction auction) {
        double current = auction.getHighestBid();
        double startPrice = auction.getPrice();

        double base = current > 0 ? current : startPrice;
        double flat = plugin.getAuctionConfig().getBidIncrementAmount();
        double pct = plugin.getAuctionConfig().getBidIncrementPercent() / 100.0;

        // With no bid yet, the start price is the minimum. Otherwise the minimum is the highest
        // bid plus the larger increment. For a highest bid of 100, flat 5 and 10 %, that is 100 +
        // max(5, 10) = 110; for flat 20 it is 120. Because base equals current in that branch,
        // startPrice no longer matters once a bid exists.
        return current > 0 ? current + Math.max(flat, base * pct) : startPrice;
    }

    // ── Navigation ──────────────────────────────────────────────

    private void handleAuctionNavClick(Player player, AuctionGuiHolder holder, int slot) {
        // Each button is identified by a named slot in the "main-menu" config rather than a fixed
        // number. A slot bound to no name falls through every test and does nothing.
        int page = holder.getPage();
        GuiConfig config = plugin.getGuiConfigManager().get("main-menu");

        if (config.isSlotFor("previous-page", slot)) {
            if (page > 0) AuctionGui.open(player, plugin, page - 1);
        } else if (config.isSlotFor("filter", slot)) {
            if (plugin.getAuctionConfig().isModuleEnabled("filters")) {
                FilterGui.open(player, plugin);
            } else {
                Messages.sendMessage(player, "module-disabled");
            }
        } else if (config.isSlotFor("my-listings", slot)) {
            MyListingsGui.open(player, plugin, 0);
        } else if (config.isSlotFor("page-info", slot) || config.isSlotFor("refresh", slot)) {
            AuctionGui.open(player, plugin, page); // refresh current page
        } else if (config.isSlotFor("buy-orders", slot)) {
            if (plugin.getAuctionConfig().isModuleEnabled("buyorders")) {
                MarketDemandGui.open(player, plugin, 0);
            }
        } else if (config.isSlotFor("market-demands", slot)) {
            if (plugin.getAuctionConfig().isModuleEnabled("buyorders")) {
                MarketDemandGui.open(player, plugin, 0);
            }
        } else if (config.isSlotFor("mailbox", slot)) {
            if (plugin.getAuctionConfig().isModuleEnabled("mailbox")) {
                plugin.getMailboxManager().openClaimGui(player);
            } else {
                Messages.sendMessage(player, "module-disabled");
            }
        } else if (config.isSlotFor("next-page", slot)) {
            // Use cached auction list instead of rebuilding
            List<Auction> auctions = holder.getCachedAuctions();
            if (auctions == null) {
                auctions = AuctionGui.buildAuctionList(player, plugin);
            }
            // There is a next page only when the items already covered are fewer than the total.
            // With 28 per page on page 0, 28 < 40 allows page 1, but 56 < 40 stops it on page 1.
            int pageSize = config.getListingSlotsPerPage();
            if ((page + 1) * pageSize < auctions.size()) {
                AuctionGui.open(player, plugin, page + 1);
            }
        }
    }

    // ── Material Browser (blacklist + category editor) ──────────

    private void handleMaterialBrowserClick(Player player, MaterialBrowserGuiHolder holder, int slot, ClickType click) {
        // The browser has two levels. First it shows a grid of vanilla categories plus a
        // custom-items button, then a paged material list. Mode decides whether picking a material
        // edits a category or the blacklist.
        MaterialBrowserGuiHolder.Mode mode = holder.getMode();
        int page = holder.getPage();

        // In the category grid, a category slot opens its material list at page 0. The
        // custom-items slot opens the custom list. Back returns to the category editor when one is
        // attached, and otherwise to the blacklist tab.
        if (holder.isShowingCategories()) {
            AuctionCategory clickedCat = MaterialBrowserGui.getCategoryAtSlot(slot);
            if (clickedCat != null) {
                MaterialBrowserGui.openMaterials(player, plugin, mode,
                        holder.getEditorCategory(), clickedCat, 0);
                return;
            }
            if (slot == MaterialBrowserGui.getCustomItemsSlot()) {
                MaterialBrowserGui.openCustomItems(player, plugin, mode,
                        holder.getEditorCategory(), 0);
                return;
            }
            if (slot == MaterialBrowserGui.SLOT_BACK) {
                if (mode == MaterialBrowserGuiHolder.Mode.CATEGORY_EDITOR
                        && holder.getEditorCategory() != null) {
                    CategoryEditorGui.open(player, plugin, holder.getEditorCategory(), 0);
                } else {
                    AdminDashboardGui.open(player, plugin, AdminTab.BLACKLIST);
                }
            }
            return;
        }

        // Slots outside the material grid, including negative raw slots from clicks outside the
        // window, are control buttons. The page count is computed first so that next stops on the
        // last page.
        if (slot < 0 || slot >= MaterialBrowserGui.ITEMS_PER_PAGE) {
            List<Material> materials = holder.isShowingCustomItems()
                    ? MaterialBrowserGui.getCustomItemsList()
                    : MaterialBrowserGui.getMaterialsForCategory(holder.getSelectedCategory());
            // The page count is the ceiling of size over page size, with a floor of 1. For
            // example, with 45 per page, 100 materials give 3 pages and an empty or null list
            // gives 1, so next never moves past page 0.
            int totalPages = Math.max(1, (int) Math.ceil((double) (materials != null ? materials.size() : 0) / MaterialBrowserGui.ITEMS_PER_PAGE));
            switch (slot) {
                case MaterialBrowserGui.SLOT_PREV -> { if (page > 0) {
                    if (holder.isShowingCustomItems())
                        MaterialBrowserGui.openCustomItems(player, plugin, mode,
                                holder.getEditorCategory(), page - 1);
                    else
                        MaterialBrowserGui.openMaterials(player, plugin, mode,
                                holder.getEditorCategory(), holder.getSelectedCategory(), page - 1);
                } }
                case MaterialBrowserGui.SLOT_NEXT -> { if (page < totalPages - 1) {
                    if (holder.isShowingCustomItems())
                        MaterialBrowserGui.openCustomItems(player, plugin, mode,
                                holder.getEditorCategory(), page + 1);
                    else
                        MaterialBrowserGui.openMaterials(player, plugin, mode,
                                holder.getEditorCategory(), holder.getSelectedCategory(), page + 1);
                } }
                case MaterialBrowserGui.SLOT_BACK -> MaterialBrowserGui.open(player, plugin, mode, holder.getEditorCategory(), 0);
            }
            return;
        }

        // The material list is resolved again on each click instead of being read from the holder.
        // getMaterialAt maps slot and page to an entry and returns null for empty grid cells,
        // which are ignored.
        List<Material> materials = holder.isShowingCustomItems()
                ? MaterialBrowserGui.getCustomItemsList()
                : MaterialBrowserGui.getMaterialsForCategory(holder.getSelectedCategory());
        Material selected = MaterialBrowserGui.getMaterialAt(slot, page, materials);
        if (selected == null) return;

        // Right and shift-right remove. Every other click type, including middle or drop clicks,
        // is treated as add.
        boolean isRightClick = click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT;

        // In editor mode, removeMaterial and addMaterial report whether anything changed. Removing
        // a material that is not in the category sends no message, while adding a duplicate sends
        // "already-in". The same page is then reopened so the grid reflects the change.
        if (mode == MaterialBrowserGuiHolder.Mode.CATEGORY_EDITOR) {
            AuctionCategory cat = holder.getEditorCategory();
            if (cat == null) return;
            if (isRightClick) {
                if (CategoryEditorGui.removeMaterial(plugin, cat, selected)) {
                    Messages.sendMessage(player, "material-browser-removed",
                            "{item}", MaterialBrowserGui.formatName(selected),
                            "{category}", cat.getDisplayName());
                }
            } else {
                if (CategoryEditorGui.addMaterial(plugin, cat, selected)) {
                    Messages.sendMessage(player, "material-browser-added",
                            "{item}", MaterialBrowserGui.formatName(selected),
                            "{category}", cat.getDisplayName());
                } else {
                    Messages.sendMessage(player, "material-browser-already-in",
                            "{item}", MaterialBrowserGui.formatName(selected));
                }
            }
            if (holder.isShowingCustomItems())
                MaterialBrowserGui.openCustomItems(player, plugin, mode, cat, page);
            else
                MaterialBrowserGui.openMaterials(player, plugin, mode, cat, holder.getSelectedCategory(), page);
        } else {
            String matName = selected.name();
            // The config list is copied into a new ArrayList before editing. The updated list is
            // written back, saved to disk and followed by an AuctionConfig reload, so the
            // blacklist takes effect immediately. Removing an entry that is not present changes
            // nothing and sends no message.
            List<String> blacklist = new ArrayList<>(plugin.getConfig().getStringList("blacklist"));
            if (isRightClick) {
                if (blacklist.remove(matName)) {
                    plugin.getConfig().set("blacklist", blacklist);
                    plugin.saveConfig();
                    plugin.getAuctionConfig().reload();
                    Messages.sendMessage(player, "material-browser-unblacklisted",
                            "{item}", MaterialBrowserGui.formatName(selected));
                }
            } else {
                if (!blacklist.contains(matName)) {
                    blacklist.add(matName);
                    plugin.getConfig().set("blacklist", blacklist);
                    plugin.saveConfig();
                    plugin.getAuctionConfig().reload();
                    Messages.sendMessage(player, "material-browser-blacklisted",
                            "{item}", MaterialBrowserGui.formatName(selected));
                } else {
                    Messages.sendMessage(player, "material-browser-already-blacklisted",
                            "{item}", MaterialBrowserGui.formatName(selected));
                }
            }
            if (holder.isShowingCustomItems())
                MaterialBrowserGui.openCustomItems(player, plugin, mode, holder.getEditorCategory(), page);
            else
                MaterialBrowserGui.openMaterials(player, plugin, mode, holder.getEditorCategory(), holder.getSelectedCategory(), page);
        }
    }

    // ── Category Editor ──

    private void handleCategoryEditorGuiClick(Player player, CategoryEditorGuiHolder holder, int slot) {
        // The editor shows 36 material slots per page, in raw slots 0 to 35. A click in that range
        // removes the material at that position, and the higher slots are fixed control buttons
        // compared against the CategoryEditorGui constants.
        AuctionCategory category = holder.getCategory();
        int page = holder.getPage();

        // content slots (0-35): remove item
        if (slot >= 0 && slot < 36) {
            List<Material> materials = CategoryEditorGui.getEditableMaterials(plugin, category);
            // The index is page × 36 + slot, so page 1, slot 4 is material 40. Clicks past the end
            // of the list do nothing and do not redraw.
            int index = page * 36 + slot;
            if (index < materials.size()) {
                Material toRemove = materials.get(index);
                if (CategoryEditorGui.removeMaterial(plugin, category, toRemove)) {
                    Messages.sendMessage(player, "cat-editor-removed",
                        "{item}", BuyOrderBrowseGui.formatMaterialName(toRemove),
                        "{category}", category.getDisplayName());
                }
                CategoryEditorGui.open(player, plugin, category, page);
            }
            return;
        }

        switch (slot) {
            case CategoryEditorGui.SLOT_PREV_PAGE -> { if (page > 0) CategoryEditorGui.open(player, plugin, category, page - 1); }
            case CategoryEditorGui.SLOT_NEXT_PAGE -> {
                List<Material> materials = CategoryEditorGui.getEditableMaterials(plugin, category);
                // The page count is the ceiling of the size over 36, with a floor of 1. For 37
                // materials that is 2 pages, so next works from page 0 only.
                int totalPages = Math.max(1, (int) Math.ceil((double) materials.size() / 36));
                if (page < totalPages - 1) CategoryEditorGui.open(player, plugin, category, page + 1);
            }
            case CategoryEditorGui.SLOT_RESET -> {
                CategoryEditorGui.resetToDefaults(plugin, category);
                Messages.sendMessage(player, "cat-editor-reset", "{category}", category.getDisplayName());
                CategoryEditorGui.open(player, plugin, category, 0);
            }
            case CategoryEditorGui.SLOT_BACK -> AdminDashboardGui.open(player, plugin, AdminTab.BUY_ORDERS);
            // The previous and next category buttons step through the enabled categories in config
            // order without wrapping. On the first or last category the matching button does
            // nothing.
            case CategoryEditorGui.SLOT_PREV_CAT -> {
                List<AuctionCategory> cats = plugin.getAuctionConfig().getEnabledCategories();
                int idx = cats.indexOf(category);
                if (idx > 0) CategoryEditorGui.open(player, plugin, cats.get(idx - 1), 0);
            }
            case CategoryEditorGui.SLOT_NEXT_CAT -> {
                List<AuctionCategory> cats = plugin.getAuctionConfig().getEnabledCategories();
                int idx = cats.indexOf(category);
                if (idx >= 0 && idx < cats.size() - 1)
                    CategoryEditorGui.open(player, plugin, cats.get(idx + 1), 0);
            }
        }
    }

    /**
     * Handle adding item to category via cursor drop.
     */
    private void handleCategoryEditorAdd(Player player, CategoryEditorGuiHolder holder, ItemStack cursorItem) {
        // The held cursor item supplies only its Material. Name, enchantments and other item data
        // are not recorded in the category. An empty or air cursor sends the hold-item hint.
        if (cursorItem == null || cursorItem.getType().isAir()) {
            Messages.sendMessage(player, "cat-editor-hold-item");
            return;
        }
        Material mat = cursorItem.getType();
        AuctionCategory category = holder.getCategory();
        if (CategoryEditorGui.addMaterial(plugin, category, mat)) {
            Messages.sendMessage(player, "cat-editor-added",
                "{item}", BuyOrderBrowseGui.formatMaterialName(mat),
                "{category}", category.getDisplayName());
        } else {
            Messages.sendMessage(player, "cat-editor-already-in",
                "{item}", BuyOrderBrowseGui.formatMaterialName(mat));
        }
        CategoryEditorGui.open(player, plugin, category, holder.getPage());
    }

    // ── Admin Moderation ────────────────────────────────────────

    private void handleModerationGuiClick(Player player, ModerationGuiHolder holder, int slot) {
        // Every moderation action is looked up by named slot in the "admin-moderation" config and
        // uses the auction id and seller stored in the holder when the view opened.
        GuiConfig gc = plugin.getGuiConfigManager().get("admin-moderation");

        // Force-cancel delegates to forceCancelAuction, then writes an [ADMIN] line to the server
        // log. It notifies the seller if online, confirms to the admin and returns to the browser
        // page saved in the holder.
        if (gc.isSlotFor("force-cancel", slot)) {
            int auctionId = holder.getAuctionId();
            plugin.getAuctionManager().forceCancelAuction(auctionId, player,
                    holder.getSellerUuid(), holder.getSellerName());
            plugin.getLogger().info("[ADMIN] " + player.getName() + " force-cancelled auction #" + auctionId + " by " + holder.getSellerName());
            Player seller = Bukkit.getPlayer(holder.getSellerUuid());
            if (seller != null && seller.isOnline()) {
                Messages.sendMessage(seller, "moderation-notify-cancelled");
            }
            Messages.sendMessage(player, "moderation-force-cancel-done", "{id}", String.valueOf(auctionId));
            AuctionGui.open(player, plugin, holder.getReturnPage());
        } else if (gc.isSlotFor("seller-info", slot)) {
            SellerInfoGui.open(player, plugin, holder.getSellerUuid(),
                    holder.getSellerName(), holder.getAuctionId(), holder.getReturnPage());
        } else if (gc.isSlotFor("warn", slot)) {
            // A warning only logs and sends a message. It changes no auction or player data, and
            // an offline seller never sees it.
            plugin.getLogger().info("[ADMIN] " + player.getName() + " warned " + holder.getSellerName() + " about auction #" + holder.getAuctionId());
            Player seller = Bukkit.getPlayer(holder.getSellerUuid());
            if (seller != null && seller.isOnline()) {
                Messages.sendMessage(seller, "moderation-warn-received");
            }
            Messages.sendMessage(player, "moderation-warn-sent", "{seller}", holder.getSellerName());
        } else if (gc.isSlotFor("back", slot)) {
            AuctionGui.open(player, plugin, holder.getReturnPage());
        }
    }

    // ── My Listings ─────────────────────────────────────────────

    private void handleMyListingsGuiClick(Player player, MyListingsGuiHolder holder, int slot) {
        // Raw slots outside 0 to 53 are clicks outside the menu or in the player's own inventory.
        // They are dropped before any lookup.
        if (slot < 0 || slot >= 54) return;

        GuiConfig gc = plugin.getGuiConfigManager().get("my-listings");
        int page = holder.getPage();
        int[] listingSlots = gc.getListingSlots();
        int listingIndex = getListingIndexForSlot(listingSlots, slot);

        // Clicking one of the player's own listings cancels it outright, with no confirmation, and
        // only while the cancel module is enabled.
        if (listingIndex >= 0) {
            if (!plugin.getAuctionConfig().isModuleEnabled("cancel")) {
                Messages.sendMessage(player, "module-disabled");
                return;
            }
            List<Auction> auctions = plugin.getAuctionManager().getPlayerAuctions(player.getUniqueId());
            // The player's auction list is fetched fresh from the manager on each click. If
            // listings changed since the page was drawn, the index can point at a different
            // auction than the one shown in that slot.
            int index = page * listingSlots.length + listingIndex;
            if (index < auctions.size()) {
                Auction auction = auctions.get(index);
                plugin.getAuctionManager().cancelAuction(auction.getId(), player);
                MyListingsGui.open(player, plugin, page);
            }
        } else if (gc.isSlotFor("prev-page", slot)) {
            if (page > 0) MyListingsGui.open(player, plugin, page - 1);
        } else if (gc.isSlotFor("back", slot)) {
            AuctionGui.open(player, plugin, 0);
        } else if (gc.isSlotFor("next-page", slot)) {
            List<Auction> auctions = plugin.getAuctionManager().getPlayerAuctions(player.getUniqueId());
            if ((page + 1) * listingSlots.length < auctions.size()) {
                MyListingsGui.open(player, plugin, page + 1);
            }
        }
    }

    // ── Category Browser ────────────────────────────────────────

    private void handleCategoryGuiClick(Player player, int slot) {
        GuiConfig gc = plugin.getGuiConfigManager().get("category-browser");

        // "All categories" opens the browser with a null category and a null second argument.
        // "Back" uses the plain page-0 open.
        if (gc.isSlotFor("all-categories", slot)) {
            AuctionGui.open(player, plugin, 0, null, null);
            return;
        }
        if (gc.isSlotFor("back", slot)) {
            AuctionGui.open(player, plugin, 0);
            return;
        }

        // Category selection
        List<AuctionCategory> categories = plugin.getAuctionConfig().getEnabledCategories();
        // Category buttons are fixed: up to seven in slots 10 to 16, then up to seven more in
        // slots 19 to 25, each row centred. Categories beyond the fourteenth have no slot here.
        int[] row1Slots = {10, 11, 12, 13, 14, 15, 16};
        int[] row2Slots = {19, 20, 21, 22, 23, 24, 25};

        int row1Count = Math.min(categories.size(), 7);
        // The offset centres a short row. Three categories give (7 − 3) / 2 = 2, so slots 12, 13
        // and 14 map to categories 0, 1 and 2. Nine categories fill row 1 and put two in row 2, at
        // offset 2, so slots 21 and 22 map to categories 7 and 8.
        int row1Offset = (7 - row1Count) / 2;
        for (int i = 0; i < row1Count; i++) {
            if (slot == row1Slots[row1Offset + i]) {
                AuctionGui.open(player, plugin, 0, categories.get(i), null);
                return;
            }
        }
        if (categories.size() > 7) {
            int row2Count = Math.min(categories.size() - 7, 7);
            int row2Offset = (7 - row2Count) / 2;
            for (int i = 0; i < row2Count; i++) {
                if (slot == row2Slots[row2Offset + i]) {
                    AuctionGui.open(player, plugin, 0, categories.get(7 + i), null);
                    return;
                }
            }
        }
    }

    // ── Filter Menu ─────────────────────────────────────────────

    private void handleFilterGuiClick(Player player, int slot) {
        FilterState state = plugin.getFilterManager().getFilter(player.getUniqueId());
        AuctionConfig cfg = plugin.getAuctionConfig();
        GuiConfig config = plugin.getGuiConfigManager().get("filter-menu");

        // The category button cycles from none to the first enabled category, then through each in
        // order, and back to none after the last. A category no longer in the enabled list has
        // index -1 and restarts at the first.
        if (config.isSlotFor("category", slot)) {
            List<AuctionCategory> cats = cfg.getEnabledCategories();
            AuctionCategory current = state.getCategory();
            if (current == null) state.setCategory(cats.get(0));
            else {
                int idx = cats.indexOf(current);
                int next = idx + 1;
                state.setCategory(next >= cats.size() ? null : cats.get(next));
            }
            FilterGui.open(player, plugin);

        } else if (config.isSlotFor("sort", slot)) {
            // Each click advances the sort order with next(), and the menu is reopened so the new
            // order is displayed.
            state.setSortOrder(state.getSortOrder().next());
            FilterGui.open(player, plugin);

        } else if (config.isSlotFor("price-range", slot)) {
            // Ask for min price, then max price
            player.closeInventory();
            // The price range uses two chained sign prompts, min then max, and only the max
            // callback reopens the menu. Blank input stores 0. A positive finite number is stored.
            // Anything else, including an unparsable string, leaves the previous value untouched.
            SignInputUtil.requestInput(player, plugin, "Min price", "Blank = no min", minInput -> {
                if (!minInput.isEmpty()) {
                    try { double val = Double.parseDouble(minInput); if (val > 0 && Double.isFinite(val)) state.setMinPrice(val); } catch (NumberFormatException ignored) {}
                } else {
                    state.setMinPrice(0);
                }
                SignInputUtil.requestInput(player, plugin, "Max price", "Blank = no max", maxInput -> {
                    if (!maxInput.isEmpty()) {
                        try { double maxVal = Double.parseDouble(maxInput); if (maxVal > 0 && Double.isFinite(maxVal)) state.setMaxPrice(maxVal); } catch (NumberFormatException ignored) {}
                    } else {
                        state.setMaxPrice(0);
                    }
                    FilterGui.open(player, plugin);
                });
            });

        } else if (config.isSlotFor("seller", slot)) {
            player.closeInventory();
            // Seller and search use a single sign prompt each. A blank entry clears the field to
            // null. The player goes straight to browser page 0 instead of back to the filter menu.
            SignInputUtil.requestInput(player, plugin, "Seller name", "Blank = clear", input -> {
                state.setSellerName(input.isEmpty() ? null : input);
                AuctionGui.open(player, plugin, 0);
            });

        } else if (config.isSlotFor("search", slot)) {
            player.closeInventory();
            SignInputUtil.requestInput(player, plugin, "Search items", "Blank = clear", input -> {
                state.setSearchQuery(input.isEmpty() ? null : input);
                AuctionGui.open(player, plugin, 0);
            });

        } else if (config.isSlotFor("apply", slot)) {
            AuctionGui.open(player, plugin, 0);

        } else if (config.isSlotFor("reset", slot)) {
            state.reset();
            FilterGui.open(player, plugin);

        } else if (config.isSlotFor("back", slot)) {
            AuctionGui.open(player, plugin, 0);
        }
    }

    // ── Sell Confirmation ───────────────────────────────────────

    private void handleSellConfirmationClick(Player player, SellConfirmationGuiHolder holder, int slot) {
        // The inventory closes first. The sale is then validated against the player's live
        // inventory, because the item could have changed while the confirmation was open.
        if (slot == SellConfirmationGui.confirmSlot(plugin)) {
            player.closeInventory();
            ItemStack inHand = player.getInventory().getItemInMainHand();
            // The main-hand item must still be similar to the item stored in the holder, meaning
            // the same type and metadata with amount ignored. Swapping to a different stack sends
            // "item-changed" and aborts.
            if (inHand.getType() == Material.AIR || !inHand.isSimilar(holder.getItem())) {
                Messages.sendMessage(player, "sell-confirm-item-changed");
                return;
            }
            // ── Validate inventory still has enough ──
            int available = plugin.getAuctionConfig().isBulkStackingEnabled()
                ? countSimilarItems(player, inHand) : inHand.getAmount();
            // With bulk stacking, the main hand plus matching stacks anywhere in the inventory
            // count. Holding 16 with another 48 elsewhere gives 64, enough for 50. Without bulk
            // stacking only the held 16 counts, so a sale of 50 is refused.
            if (available < holder.getAmount()) {
                Messages.sendMessage(player, "sell-confirm-item-changed");
                return;
            }
            // The BigDecimal price in the holder is converted to double for
            // AuctionCommand.doSellPublic. This confirmation always lists as BUY_NOW.
            double price = MoneyUtil.toDouble(holder.getPrice());
            AuctionCommand.doSellPublic(plugin, player, inHand, price, holder.getAmount(), "BUY_NOW");
        } else if (slot == SellConfirmationGui.cancelSlot(plugin)) {
            player.closeInventory();
            Messages.sendMessage(player, "sell-confirm-cancelled");
        }
    }

    // ── Buy Confirmation ──────────────────────────────────────

    private void handleBuyConfirmationClick(Player player, BuyConfirmationGuiHolder holder, int slot) {
        if (slot == BuyConfirmationGui.confirmSlot(plugin)) {
            player.closeInventory();
            int auctionId = holder.getAuctionId();
            int qty = holder.getQuantity();

            // The auction is re-fetched just before buying. A listing sold or cancelled while the
            // dialog was open reports not-active and returns to the saved page without any
            // purchase.
            Auction fresh = plugin.getAuctionManager().getAuction(auctionId);
            if (fresh == null || fresh.getStatus() != AuctionStatus.ACTIVE) {
                Messages.sendMessage(player, "auction-not-active");
                AuctionGui.open(player, plugin, holder.getReturnPage());
                return;
            }

            // A positive quantity from the quantity selector buys that many lots. Zero or less
            // buys the whole listing.
            if (qty > 0) {
                plugin.getAuctionManager().buyPartialAuction(auctionId, player, qty);
            } else {
                plugin.getAuctionManager().buyAuction(auctionId, player);
            }
            AuctionGui.open(player, plugin, holder.getReturnPage());
        } else if (slot == BuyConfirmationGui.cancelSlot(plugin)) {
            player.closeInventory();
            AuctionGui.open(player, plugin, holder.getReturnPage());
        }
    }

    // ── Fill Confirmation ──────────────────────────────

    private void handleFillConfirmationClick(Player player, FillConfirmationGuiHolder holder, int slot) {
        // Before filling, the buy order is re-read directly from storage, and the player's
        // inventory is searched for goods that match it. The fill is sent to the matching engine
        // at the order's unit price.
        if (slot == FillConfirmationGui.confirmSlot(plugin)) {
            player.closeInventory();
            int orderId = holder.getOrderId();
            int fillQty = holder.getFillQuantity();
            Material material = holder.getMaterial();
            // re-fetch buy order
            BuyOrder freshOrder = plugin.getStorage().getBuyOrderById(orderId);
            if (freshOrder == null || freshOrder.isCancelled() || freshOrder.isFullyFilled()) {
                Messages.sendMessage(player, "buyorder-not-found", "{id}", String.valueOf(orderId));
                return;
            }
            // ── Validate player still holds the item ──
            ItemStack held = player.getInventory().getItemInMainHand();

            // if order has stored NBT data, validate via similarity
            ItemStack nbtTemplate = null;
            // NBT matching applies only when enabled globally and when the order stored item data.
            // A deserialization failure is logged and the code falls back to plain material
            // matching.
            if (plugin.getAuctionConfig().isNbtMatchingEnabled() && freshOrder.getNbtData() != null) {
                try {
                    nbtTemplate = ItemSerializer.deserialize(freshOrder.getNbtData());
                } catch (Exception e) {
                    plugin.getLogger().warning("[FillConfirm] Corrupt NBT data on order #" + orderId);
                }
            }

            // The main hand is preferred. Otherwise the first inventory stack that matches, by NBT
            // similarity or by material, becomes the reference item. With no match at all, the
            // player gets the hold-item message.
            if (nbtTemplate != null) {
                if (held.isSimilar(nbtTemplate)) {
                    // main hand matches NBT template — ok
                } else {
                    // look through inventory for matching item
                    held = null;
                    for (ItemStack invSlot : player.getInventory().getContents()) {
                        if (invSlot != null && invSlot.isSimilar(nbtTemplate)) {
                            held = invSlot;
                            break;
                        }
                    }
                    if (held == null) {
                        Messages.sendMessage(player, "hold-item");
                        return;
                    }
                }
            } else {
                if (held.getType() != material) {
                    // look through inventory for matching material
                    held = null;
                    for (ItemStack invSlot : player.getInventory().getContents()) {
                        if (invSlot != null && invSlot.getType() == material) {
                            held = invSlot;
                            break;
                        }
                    }
                    if (held == null) {
                        Messages.sendMessage(player, "hold-item");
                        return;
                    }
                }
            }
            // count available across entire inventory
            int available = 0;
            // Available stock counts every stack similar to the chosen reference item. Stacks of
            // the same material with different metadata are not counted.
            for (ItemStack invSlot : player.getInventory().getContents()) {
                if (invSlot != null && invSlot.isSimilar(held)) available += invSlot.getAmount();
            }
            // The fill is the smallest of the confirmed amount, the stock on hand and what the
            // order still wants. Confirmed 25, holding 20 and remaining 30 gives 20. Zero, for
            // example after the player dropped the items, aborts.
            int actualFill = Math.min(fillQty, Math.min(available, freshOrder.getRemainingQuantity()));
            if (actualFill <= 0) {
                Messages.sendMessage(player, "hold-item");
                return;
            }
            // route through the matching engine
            BigDecimal unitAsk = freshOrder.getUnitPrice();
            ItemStack template = held;
            int returnPage = holder.getReturnPage();
            // The matching engine reports back through a callback. The filled and remaining counts
            // are shown only when something matched, and the demand detail view for the material
            // is reopened either way.
            plugin.getMatchingEngine().matchSellOrder(
                    player, template, unitAsk, actualFill,
                    result -> {
                        if (result.hasMatches()) {
                            Messages.sendMessage(player, "matching-engine-filled",
                                    "{matched}", String.valueOf(result.getQuantityMatched()),
                                    "{remaining}", String.valueOf(result.getQuantityRemaining()));
                        }
                        MarketDemandDetailGui.open(player, plugin, material, returnPage);
                    });
        } else if (slot == FillConfirmationGui.cancelSlot(plugin)) {
            player.closeInventory();
            MarketDemandDetailGui.open(player, plugin, holder.getMaterial(), holder.getReturnPage());
        }
    }

    // ── Sell Wizard ──────────────────────────

    private void handleSellWizardClick(Player player, SellWizardGuiHolder holder, int slot) {
        // The wizard's buttons are partly named config slots and partly positions from
        // SellWizardGui helpers. The named slots are tested first, so a config that assigns a
        // named button to a helper position takes precedence.
        GuiConfig gc = plugin.getGuiConfigManager().get("sell-wizard");

        if (gc.isSlotFor("confirm", slot)) {
            player.closeInventory();
            // The confirm path repeats the sell confirmation checks: a similar main-hand item and
            // enough quantity. It then passes the wizard's listing type name and duration to
            // doSellPublic.
            ItemStack inHand = player.getInventory().getItemInMainHand();
            if (inHand.getType() == Material.AIR || !inHand.isSimilar(holder.getItem())) {
                Messages.sendMessage(player, "sell-confirm-item-changed");
                return;
            }
            int available = plugin.getAuctionConfig().isBulkStackingEnabled()
                ? countSimilarItems(player, inHand) : inHand.getAmount();
            if (available < holder.getAmount()) {
                Messages.sendMessage(player, "sell-confirm-item-changed");
                return;
            }
            double price = MoneyUtil.toDouble(holder.getPrice());
            int amount = holder.getAmount();
            String auctionType = holder.getListingType().name();
            long duration = holder.getAuctionDuration();
            AuctionCommand.doSellPublic(plugin, player, inHand, price, amount, auctionType, duration);

        } else if (gc.isSlotFor("price-display", slot)) {
            // update price via text input
            ItemStack wizItem = holder.getItem().clone();
            int wizAmount = holder.getAmount();
            // The item is cloned and the amount read before the inventory closes. The sign
            // callback can then rebuild the wizard without relying on the holder of a closed menu.
            player.closeInventory();
            // Only a positive finite price reopens the wizard, with the new price. Blank, invalid
            // or non-positive input closes the flow silently with the inventory already shut.
            SignInputUtil.requestInput(player, plugin, "Set price", "", input -> {
                if (input.isEmpty()) return;
                try {
                    double newPrice = Double.parseDouble(input);
                    if (newPrice > 0 && Double.isFinite(newPrice)) {
                        SellWizardGui.open(player, plugin, wizItem, BigDecimal.valueOf(newPrice), wizAmount);
                    }
                } catch (NumberFormatException ignored) {}
            });

        } else if (gc.isSlotFor("cancel", slot)) {
            player.closeInventory();
            Messages.sendMessage(player, "sell-confirm-cancelled");

        } else if (slot == gc.getItemSlot("item-preview")) {
            // The preview slot only displays the item, so clicking it is a deliberate no-op.
            return;

        } else if (slot == SellWizardGui.typeBuyNowSlot(plugin)) {
            // Switching listing type mutates the existing holder and redraws with refresh instead
            // of opening a new menu. The rest of the wizard's state, such as price, amount and
            // duration, is kept.
            holder.setListingType(SellWizardGuiHolder.ListingType.BUY_NOW);
            SellWizardGui.refresh(player, plugin, holder);

        } else if (slot == SellWizardGui.typeAuctionSlot(plugin)) {
            holder.setListingType(SellWizardGuiHolder.ListingType.OPEN_AUCTION);
            SellWizardGui.refresh(player, plugin, holder);

        } else if (slot == SellWizardGui.suggestSlot(plugin)) {
            // The suggestion is applied only when positive. A zero or negative suggested price
            // leaves the current price and view unchanged.
            double suggested = holder.getSuggestedPrice();
            if (suggested > 0) {
                holder.setPrice(MoneyUtil.of(suggested));
                SellWizardGui.refresh(player, plugin, holder);
            }

        } else if (slot == SellWizardGui.demandSlot(plugin)) {
            // This slot cycles the auction duration between the configured minimum and maximum,
            // and only for non-BUY_NOW listings. For buy-now listings it does nothing.
            if (holder.getListingType() != SellWizardGuiHolder.ListingType.BUY_NOW) {
                long minDur = plugin.getAuctionConfig().getAuctionMinDuration();
                long maxDur = plugin.getAuctionConfig().getAuctionMaxDuration();
                holder.cycleDuration(minDur, maxDur);
                SellWizardGui.refresh(player, plugin, holder);
            }
        }
    }

    // ── Sell Wizard chat-based price input ─────────────────

    private final ConcurrentHashMap<UUID, PendingSellWizardData> pendingSellWizardPrice = new ConcurrentHashMap<>();
    /**
     * A snapshot of the wizard that was open when price editing began. The original price lets
     * "cancel" reopen the wizard exactly as it was.
     */
    record PendingSellWizardData(ItemStack item, BigDecimal originalPrice, int amount, SellWizardGuiHolder.ListingType listingType) {}

    /** Called from chat handler when a player is in sell-wizard price editing mode. */
    public boolean handleSellWizardPriceInput(Player player, String message) {
        // Like the other prompts, the entry is removed on first use. Returning false tells
        // onPlayerChat to try filter input instead of cancelling the message.
        PendingSellWizardData data = pendingSellWizardPrice.remove(player.getUniqueId());
        if (data == null) return false;
        if (message.trim().equalsIgnoreCase("cancel")) {
            SchedulerUtil.runOnEntity(plugin, player, () -> SellWizardGui.open(player, plugin, data.item(), data.originalPrice(), data.amount()));
            return true;
        }
        try {
            double newPrice = Double.parseDouble(message.trim());
            if (newPrice <= 0 || Double.isNaN(newPrice) || Double.isInfinite(newPrice)) {
                Messages.sendMessage(player, "invalid-price"); return true;
            }
            BigDecimal price = MoneyUtil.of(newPrice);
            // Bounds come straight from the raw config, with defaults 0.01 and 1 000 000. A price
            // of 0.005 or 2 000 000 is refused as invalid. The wizard is not reopened in that
            // case, and the player must start price editing again.
            double minPrice = plugin.getConfig().getDouble("auctions.min-price", 0.01);
            double maxPrice = plugin.getConfig().getDouble("auctions.max-price", 1_000_000);
            if (newPrice < minPrice || newPrice > maxPrice) {
                Messages.sendMessage(player, "invalid-price"); return true;
            }
            SchedulerUtil.runOnEntity(plugin, player, () -> SellWizardGui.open(player, plugin, data.item(), price, data.amount()));
            return true;
        } catch (NumberFormatException e) {
            Messages.sendMessage(player, "invalid-price"); return true;
        }
    }

    // ── Quantity Selector ───────────────────────────────────────

    private void handleQuantitySelectorClick(Player player, QuantitySelectorGuiHolder holder, int slot) {
        // QuantitySelectorGui.slotToQuantity turns the slot into a choice. The custom sentinel
        // opens a sign prompt, 0 returns to the browser, negative values are dead slots, and
        // positive values are a lot count to confirm.
        int auctionId = holder.getAuctionId();
        int maxQty = holder.getMaxQuantity();

        int qty = QuantitySelectorGui.slotToQuantity(slot, maxQty, plugin);

        // "Enter Custom" option
        if (qty == QuantitySelectorGui.SLOT_CUSTOM_SENTINEL) {
            player.closeInventory();
            // A custom quantity must be between 1 and the holder's maximum. Valid input opens the
            // buy confirmation with return page 0, while invalid input just closes the prompt.
            // Auction status is checked later, when the purchase is confirmed.
            SignInputUtil.requestInput(player, plugin, "Quantity", "Max: " + maxQty, input -> {
                if (input.isEmpty()) return;
                try {
                    int customQty = Integer.parseInt(input);
                    if (customQty > 0 && customQty <= maxQty) {
                        Auction a = plugin.getAuctionManager().getAuction(auctionId);
                        if (a != null) {
                            BuyConfirmationGui.open(player, plugin, a, 0, customQty);
                        }
                    }
                } catch (NumberFormatException ignored) {}
            });
            return;
        }

        if (qty == 0) {
            player.closeInventory();
            AuctionGui.open(player, plugin, 0);
        } else if (qty < 0) {
            return; // invalid option
        } else {
            Auction auction = plugin.getAuctionManager().getAuction(auctionId);
            // The auction is re-read so an inactive or vanished listing is refused before the
            // confirmation opens.
            if (auction != null && auction.getStatus() == AuctionStatus.ACTIVE) {
                BuyConfirmationGui.open(player, plugin, auction, 0, qty);
            } else {
                Messages.sendMessage(player, "auction-not-active");
                player.closeInventory();
            }
        }
    }

    // ── Mailbox ─────────────────────────────────────────────────

    private void handleMailboxGuiClick(Player player, MailboxGuiHolder holder, int slot) {
        // Listing clicks use the items stored in the holder for this page, so no storage read is
        // needed for a single claim.
        List<MailboxItem> pageItems = holder.getPageItems();
        GuiConfig gc = plugin.getGuiConfigManager().get("mailbox");
        int page = holder.getPage();
        int totalItems = holder.getTotalItems();
        int maxSlots = MailboxGui.resolveMaxSlots(player, plugin);

        int[] listingSlots = gc.getListingSlots();
        int listingIndex = getListingIndexForSlot(listingSlots, slot);

        if (listingIndex >= 0) {
            // Locked positions depend on the player's permitted mailbox size and are checked
            // before the page items. Clicking a locked slot always gives the locked message, even
            // if an item happens to be stored at that index.
            if (MailboxGui.isLockedSlot(player, plugin, listingIndex)) {
                Messages.sendMessage(player, "mailbox-slot-locked");
                return;
            }
            // A successful claim reopens the same page so the claimed item disappears. A failed
            // claim leaves the view as it was.
            if (listingIndex >= 0 && listingIndex < pageItems.size()) {
                MailboxItem mi = pageItems.get(listingIndex);
                if (plugin.getMailboxManager().claimItem(player, mi)) {
                    MailboxGui.open(player, plugin, page);
                }
            }
        } else if (gc.isSlotFor("prev-page", slot)) {
            if (page > 0) MailboxGui.open(player, plugin, page - 1);
        } else if (gc.isSlotFor("claim-all", slot)) {
            // Fetch the full mailbox list across all pages, not just the current page.
            SchedulerUtil.runAsync(plugin, () -> {
                // Claim-all reads every unclaimed item from storage asynchronously, not just the
                // visible page. The claim itself then runs on the player's entity thread, and the
                // view returns to page 0 only if something was claimed.
                List<MailboxItem> fullList = plugin.getStorage().getUnclaimedMailbox(player.getUniqueId());
                SchedulerUtil.runOnEntity(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    int claimed = plugin.getMailboxManager().claimAll(player, fullList);
                    if (claimed > 0) MailboxGui.open(player, plugin, 0);
                });
            });
        } else if (gc.isSlotFor("back", slot)) {
            AuctionGui.open(player, plugin, 0);
        } else if (gc.isSlotFor("next-page", slot)) {
            // The page count is the ceiling of total items over slots per page. For 25 items and
            // 10 slots that is 3, so next works from pages 0 and 1 only.
            int totalPages = (int) Math.ceil((double) totalItems / maxSlots);
            if (page + 1 < totalPages) MailboxGui.open(player, plugin, page + 1);
        }
    }

    // ── Admin Dashboard ─────────────────────────────────────────

    private void handleAdminDashboardClick(Player player, InventoryClickEvent event, ItemStack cursorSnapshot) {
        int slot = event.getRawSlot();
        ClickType click = event.getClick();
        // The holder is read again from the event so this method can stand alone. Only an admin
        // dashboard holder continues.
        if (!(event.getInventory().getHolder() instanceof AdminDashboardGuiHolder holder)) return;
        AdminTab activeTab = holder.getActiveTab();
        int tabPage = holder.getTabPage();

        // ── tab pagination slots (45 and 53) ──
        if (slot == AdminTab.LEFT_ARROW_SLOT && tabPage > 0) {
            // Previous page of tabs — select first tab of that page
            int prevPageStart = (tabPage - 1) * AdminTab.TABS_PER_PAGE;
            // The left arrow, which is active only past the first tab page, jumps to the first tab
            // of the previous page. That tab becomes active, and so decides which tab page is
            // drawn.
            AdminTab[] tabs = AdminTab.values();
            if (prevPageStart < tabs.length) {
                AdminDashboardGui.open(player, plugin, tabs[prevPageStart]);
            }
            return;
        }
        // On the last tab page, the right arrow closes the dashboard instead of paging.
        if (slot == AdminTab.RIGHT_ARROW_SLOT) {
            if (tabPage < AdminTab.totalPages() - 1) {
                int nextPageStart = (tabPage + 1) * AdminTab.TABS_PER_PAGE;
                AdminTab[] tabs = AdminTab.values();
                if (nextPageStart < tabs.length) {
                    AdminDashboardGui.open(player, plugin, tabs[nextPageStart]);
                }
            } else {
                // Already on last page, close GUI
                player.closeInventory();
            }
            return;
        }

        // ── tab selection ──
        AdminTab clickedTab = AdminTab.fromSlot(slot, tabPage);
        // Clicking the active tab's own button does nothing. A different tab reopens the dashboard
        // with that tab selected.
        if (clickedTab != null && clickedTab != activeTab) {
            AdminDashboardGui.open(player, plugin, clickedTab);
            return;
        }
        // Only raw slots 0 to 35 reach the tab handlers. Tab buttons, arrows and the player's
        // inventory are excluded, so each tab's slot numbers below are positions in that area.
        if (slot >= 36 && slot <= 44) return; // row 36-44 ignored
        if (slot < 0 || slot > 35) return;    // outside content area

        // ── content slots for current tab ──
        switch (activeTab) {
            // Each tab handler maps fixed slot numbers to config paths. Those numbers must match
            // where AdminDashboardGui draws the corresponding buttons.
            case GENERAL -> handleGeneralTabClick(player, slot, click);
            case MODULES -> handleModulesTabClick(player, slot);
            case BUY_ORDERS -> handleBuyOrdersTabClick(player, slot, click);
            case SOUNDS -> handleSoundsTabClick(player, slot, click);
            case SECURITY -> handleSecurityTabClick(player, slot);
            case BLACKLIST -> handleBlacklistTabClick(player, event, cursorSnapshot);
            case ACTIONS -> handleActionsTabClick(player, slot);
        }
    }

    /**
     * Numeric settings use spinners. getDelta turns the click type into a signed step, the result
     * is clamped to the GuiSecurity bounds and then saved. Slots 28 to 34 toggle booleans instead.
     */
    private void handleGeneralTabClick(Player player, int slot, ClickType click) {
        switch (slot) {
            case 10 -> { // sales-tax
                // Sales tax moves by 1 or 10. From 5, shift-left gives 15 and right gives 4, and
                // clampAndLog keeps the result within TAX_MIN to TAX_MAX. A middle or drop click
                // has a delta of 0 and saves nothing.
                double delta = getDelta(click, 1, 10);
                if (delta == 0) return;
                double current = plugin.getConfig().getDouble("auctions.sales-tax", 0);
                double newVal = GuiSecurity.clampAndLog(current + delta, GuiSecurity.TAX_MIN, GuiSecurity.TAX_MAX, "sales-tax", player, plugin.getLogger());
                saveConfigAndReopen(player, "auctions.sales-tax", newVal, AdminTab.GENERAL);
            }
            case 12 -> { // listing-fee
                double delta = getDelta(click, 1, 10);
                if (delta == 0) return;
                double current = plugin.getConfig().getDouble("auctions.listing-fee", 0);
                double newVal = GuiSecurity.clampAndLog(current + delta, GuiSecurity.FEE_MIN, GuiSecurity.FEE_MAX, "listing-fee", player, plugin.getLogger());
                saveConfigAndReopen(player, "auctions.listing-fee", newVal, AdminTab.GENERAL);
            }
            case 14 -> { // listing-fee-percent
                double delta = getDelta(click, 0.5, 5);
                if (delta == 0) return;
                double current = plugin.getConfig().getDouble("auctions.listing-fee-percent", 0);
                double newVal = GuiSecurity.clampAndLog(current + delta, 0, 100, "listing-fee-pct", player, plugin.getLogger());
                saveConfigAndReopen(player, "auctions.listing-fee-percent", newVal, AdminTab.GENERAL);
            }
            case 16 -> { // anti-spam (raw: anti-spam.cooldown)
                double delta = getDelta(click, 1, 5);
                if (delta == 0) return;
                int current = plugin.getConfig().getInt("anti-spam.cooldown", 5);
                // Integer settings add the double delta and truncate it back to int before
                // clamping. A cooldown of 5 with shift-right becomes 5 − 5 = 0, which is then
                // clamped to COOLDOWN_MIN.
                int newVal = GuiSecurity.clampAndLog((int) (current + delta), GuiSecurity.COOLDOWN_MIN, GuiSecurity.COOLDOWN_MAX, "anti-spam-cooldown", player, plugin.getLogger());
                saveConfigAndReopen(player, "anti-spam.cooldown", newVal, AdminTab.GENERAL);
            }
            case 19 -> { // max-listings (raw: listing-limits.default)
                double delta = getDelta(click, 1, 10);
                if (delta == 0) return;
                int current = plugin.getConfig().getInt("listing-limits.default", 10);
                int newVal = GuiSecurity.clampAndLog((int) (current + delta), GuiSecurity.LISTINGS_MIN, GuiSecurity.LISTINGS_MAX, "max-listings", player, plugin.getLogger());
                saveConfigAndReopen(player, "listing-limits.default", newVal, AdminTab.GENERAL);
            }
            case 21 -> { // default-duration (raw: auctions.expiry-time)
                double delta = getDelta(click, 3600, 86400);
                if (delta == 0) return;
                long current = plugin.getConfig().getLong("auctions.expiry-time", 86400L);
                // Expiry moves by 3600 or 86400 and is clamped with Math.max and Math.min to the
                // EXPIRY bounds, not through clampAndLog. An out-of-range request is therefore
                // clamped without going through clampAndLog.
                long newVal = Math.max(GuiSecurity.EXPIRY_MIN, Math.min(GuiSecurity.EXPIRY_MAX, current + (long) delta));
                saveConfigAndReopen(player, "auctions.expiry-time", newVal, AdminTab.GENERAL);
            }
            case 23 -> { // min-price
                double delta = getDelta(click, 1, 100);
                if (delta == 0) return;
                double current = plugin.getConfig().getDouble("auctions.min-price", 0.01);
                double newVal = GuiSecurity.clampAndLog(current + delta, GuiSecurity.MIN_PRICE_MIN, GuiSecurity.MIN_PRICE_MAX, "min-price", player, plugin.getLogger());
                saveConfigAndReopen(player, "auctions.min-price", newVal, AdminTab.GENERAL);
            }
            case 25 -> { // max-price
                double delta = getDelta(click, 1000, 100000);
                if (delta == 0) return;
                double current = plugin.getConfig().getDouble("auctions.max-price", 1_000_000);
                double newVal = GuiSecurity.clampAndLog(current + delta, GuiSecurity.MAX_PRICE_MIN, GuiSecurity.MAX_PRICE_MAX, "max-price", player, plugin.getLogger());
                saveConfigAndReopen(player, "auctions.max-price", newVal, AdminTab.GENERAL);
            }
            // Toggles
            case 28 -> toggleConfig("modules.sales_tax_enabled", player, AdminTab.GENERAL);
            case 30 -> toggleConfig("auctions.allow-auction-type", player, AdminTab.GENERAL);
            case 32 -> toggleConfig("features.allow-partial-buying", player, AdminTab.GENERAL);
            case 34 -> toggleConfig("features.allow-bulk-stacking", player, AdminTab.GENERAL);
        }
    }

    /**
     * Module buttons pair MODULE_SLOTS with MODULE_ENTRIES by position, and the first column of an
     * entry is the key under "modules.". The loop stops at the shorter array, so a slot with no
     * entry does nothing.
     */
    private void handleModulesTabClick(Player player, int slot) {
        int[] moduleSlots = AdminDashboardGui.MODULE_SLOTS;
        String[][] moduleEntries = AdminDashboardGui.MODULE_ENTRIES;
        for (int i = 0; i < moduleSlots.length && i < moduleEntries.length; i++) {
            if (slot == moduleSlots[i]) {
                toggleConfig("modules." + moduleEntries[i][0], player, AdminTab.MODULES);
                return;
            }
        }
    }

    private void handleBuyOrdersTabClick(Player player, int slot, ClickType click) {
        switch (slot) {
            // Toggles
            case 10 -> toggleConfig("buy-orders.use-escrow", player, AdminTab.BUY_ORDERS);
            case 12 -> toggleConfig("buy-orders.allow-nbt-matching", player, AdminTab.BUY_ORDERS);
            case 14 -> toggleConfig("buy-orders.price-deviation-guard.enabled", player, AdminTab.BUY_ORDERS);
            // Category editor
            case 16 -> {
                // The category editor starts on the first enabled category. With no enabled
                // categories this button does nothing.
                List<AuctionCategory> cats = plugin.getAuctionConfig().getEnabledCategories();
                if (!cats.isEmpty()) {
                    CategoryEditorGui.open(player, plugin, cats.get(0), 0);
                }
            }
            // Spinners
            case 19 -> {
                double delta = getDelta(click, 1, 5);
                if (delta == 0) return;
                int current = plugin.getConfig().getInt("buy-orders.max-orders-per-player", 5);
                int newVal = GuiSecurity.clampAndLog((int) (current + delta), GuiSecurity.BUY_ORDER_MAX_MIN, GuiSecurity.BUY_ORDER_MAX_MAX, "bo-max-orders", player, plugin.getLogger());
                saveConfigAndReopen(player, "buy-orders.max-orders-per-player", newVal, AdminTab.BUY_ORDERS);
            }
            case 21 -> {
                double delta = getDelta(click, 1, 10);
                if (delta == 0) return;
                double current = plugin.getConfig().getDouble("buy-orders.listing-fee", 0);
                double newVal = GuiSecurity.clampAndLog(current + delta, GuiSecurity.BUY_ORDER_FEE_MIN, GuiSecurity.BUY_ORDER_FEE_MAX, "bo-fee", player, plugin.getLogger());
                saveConfigAndReopen(player, "buy-orders.listing-fee", newVal, AdminTab.BUY_ORDERS);
            }
            case 23 -> {
                double delta = getDelta(click, 0.5, 5);
                if (delta == 0) return;
                double current = plugin.getConfig().getDouble("buy-orders.listing-fee-percent", 0);
                double newVal = GuiSecurity.clampAndLog(current + delta, GuiSecurity.BUY_ORDER_FEE_PCT_MIN, GuiSecurity.BUY_ORDER_FEE_PCT_MAX, "bo-fee-pct", player, plugin.getLogger());
                saveConfigAndReopen(player, "buy-orders.listing-fee-percent", newVal, AdminTab.BUY_ORDERS);
            }
            case 25 -> {
                double delta = getDelta(click, 3600, 86400);
                if (delta == 0) return;
                long current = plugin.getConfig().getLong("buy-orders.expiry-time", 259200L);
                long newVal = Math.max(GuiSecurity.BUY_ORDER_EXPIRY_MIN, Math.min(GuiSecurity.BUY_ORDER_EXPIRY_MAX, current + (long) delta));
                saveConfigAndReopen(player, "buy-orders.expiry-time", newVal, AdminTab.BUY_ORDERS);
            }
            // Fill limit
            case 29 -> {
                double delta = getDelta(click, 5, 25);
                if (delta == 0) return;
                int current = plugin.getConfig().getInt("buy-orders.max-fill-percent", 50);
                // The fill limit is a percentage clamped directly to 0–100 in steps of 5 or 25.
                // From 95, shift-left gives 100 and shift-right from 20 gives 0.
                int newVal = Math.max(0, Math.min(100, current + (int) delta));
                saveConfigAndReopen(player, "buy-orders.max-fill-percent", newVal, AdminTab.BUY_ORDERS);
            }
            // Price deviation guard
            case 31 -> {
                double delta = getDelta(click, 5, 25);
                if (delta == 0) return;
                double current = plugin.getConfig().getDouble("buy-orders.price-deviation-guard.max-deviation-percent", 50);
                double newVal = GuiSecurity.clampAndLog(current + delta, GuiSecurity.DEVIATION_MIN, GuiSecurity.DEVIATION_MAX, "deviation-pct", player, plugin.getLogger());
                saveConfigAndReopen(player, "buy-orders.price-deviation-guard.max-deviation-percent", newVal, AdminTab.BUY_ORDERS);
            }
            case 33 -> {
                double delta = getDelta(click, 5, 25);
                if (delta == 0) return;
                int current = plugin.getConfig().getInt("buy-orders.price-deviation-guard.sample-size", 10);
                int newVal = GuiSecurity.clampAndLog((int) (current + delta), GuiSecurity.SAMPLE_SIZE_MIN, GuiSecurity.SAMPLE_SIZE_MAX, "deviation-sample", player, plugin.getLogger());
                saveConfigAndReopen(player, "buy-orders.price-deviation-guard.sample-size", newVal, AdminTab.BUY_ORDERS);
            }
        }
    }

    /**
     * Sound buttons pair SOUND_SLOTS with SOUND_ENTRIES by position, and an entry's first column
     * is the config path. The new value is saved as a sound name string or "NONE".
     */
    private void handleSoundsTabClick(Player player, int slot, ClickType click) {
        String[][] soundEntries = AdminDashboardGui.SOUND_ENTRIES;
        int[] soundSlots = AdminDashboardGui.SOUND_SLOTS;
        for (int i = 0; i < soundSlots.length; i++) {
            if (slot == soundSlots[i] && i < soundEntries.length) {
                String path = soundEntries[i][0];
                String current = plugin.getConfig().getString(path, "NONE");
                if (current == null) current = "NONE";
                String newSound;
                // Shift clicks disable the sound. Plain left and right step through COMMON_SOUNDS,
                // and any other click type returns without saving.
                if (click.isShiftClick()) {
                    newSound = "NONE"; // shift-click: disable
                } else if (click == ClickType.LEFT) {
                    newSound = cycleSoundForward(current);
                } else if (click == ClickType.RIGHT) {
                    newSound = cycleSoundBackward(current);
                } else {
                    return;
                }
                saveConfigAndReopen(player, path, newSound, AdminTab.SOUNDS);
                return;
            }
        }
    }

    /**
     * The name is matched case-insensitively and the next one is taken with wrap-around. With
     * three sounds, the last steps to index 0. A current value not in the list, such as "NONE",
     * starts at the first sound.
     */
    private String cycleSoundForward(String current) {
        String[] sounds = AdminDashboardGui.COMMON_SOUNDS;
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i].equalsIgnoreCase(current)) {
                return sounds[(i + 1) % sounds.length];
            }
        }
        return sounds[0];
    }

    /**
     * Adding the length before the modulo keeps the index non-negative, so stepping back from
     * index 0 of three gives 2. An unlisted current value starts at the last sound.
     */
    private String cycleSoundBackward(String current) {
        String[] sounds = AdminDashboardGui.COMMON_SOUNDS;
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i].equalsIgnoreCase(current)) {
                return sounds[(i - 1 + sounds.length) % sounds.length];
            }
        }
        return sounds[sounds.length - 1];
    }

    /**
     * Security settings on this tab are boolean toggles only, at slots 20, 22 and 24.
     */
    private void handleSecurityTabClick(Player player, int slot) {
        switch (slot) {
            // Toggles
            case 20 -> toggleConfig("security.enable-pdc-tracking", player, AdminTab.SECURITY);
            case 22 -> toggleConfig("security.block-creative-sell", player, AdminTab.SECURITY);
            case 24 -> toggleConfig("security.strict-inventory-enforcement", player, AdminTab.SECURITY);
        }
    }

    /**
     * Blacklist tab.
     * Click an item to remove it from the blacklist; the lime concrete button opens the material browser.
     */
    private void handleBlacklistTabClick(Player player, InventoryClickEvent event, ItemStack cursorSnapshot) {
        int slot = event.getRawSlot();
        // Only the content area is considered, and decorative items are identified by material.
        // Air, black glass panes and the nether star are never treated as blacklist entries.
        if (slot < 0 || slot > 35) return;
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return; // empty
        if (clicked.getType() == Material.BLACK_STAINED_GLASS_PANE) return; // filler
        if (clicked.getType() == Material.NETHER_STAR) return; // info item

        // "Add Item" button — open browser
        if (clicked.getType() == Material.LIME_CONCRETE) {
            // The lime concrete button opens the material browser in BLACKLIST mode, with no
            // category and at page 0.
            MaterialBrowserGui.open(player, plugin,
                MaterialBrowserGuiHolder.Mode.BLACKLIST, null, 0);
            return;
        }

        // Clicking a blacklisted item → remove
        List<String> blacklist = plugin.getConfig().getStringList("blacklist");
        // Any other item is treated as a blacklist entry named by its Material. If the name is
        // found in the config list, it is removed, saved and reloaded. An item whose name is not
        // listed does nothing.
        String matName = clicked.getType().name();
        if (blacklist.remove(matName)) {
            plugin.getConfig().set("blacklist", blacklist);
            plugin.saveConfig();
            plugin.getAuctionConfig().reload();
            Messages.sendMessage(player, "blacklist-removed", "{item}", matName);
            AdminDashboardGui.open(player, plugin, AdminTab.BLACKLIST);
        }
    }

    private void handleActionsTabClick(Player player, int slot) {
        switch (slot) {
            case 19 -> { // Reload Config
                // Reload refreshes the Bukkit config, the cached AuctionConfig, the messages and
                // every GUI layout, in that order. Messages are loaded before the confirmation is
                // sent, so the confirmation uses the freshly loaded text.
                plugin.reloadConfig();
                plugin.getAuctionConfig().reload();
                Messages.load(plugin);
                plugin.getGuiConfigManager().reloadAll();
                Messages.sendMessage(player, "admin-config-reloaded");
                AdminDashboardGui.open(player, plugin, AdminTab.ACTIONS);
            }
            case 21 -> { // Export CSV
                Messages.sendMessage(player, "admin-export-started");
                // The CSV export runs asynchronously. A null file from the export manager is
                // reported as failure, and otherwise the player is told the file's name.
                SchedulerUtil.runAsync(plugin, () -> {
                    File csv = plugin.getExportManager().exportToCSV();
                    SchedulerUtil.runOnEntity(plugin, player, () -> {
                        if (csv != null) {
                            Messages.sendMessage(player, "admin-export-success",
                                "{file}", csv.getName());
                        } else {
                            Messages.sendMessage(player, "admin-export-fail");
                        }
                    });
                });
            }
            case 23 -> { // Purge Data with 2-click confirmation
                if (!player.hasPermission("auction.admin.purge")) {
                    Messages.sendMessage(player, "no-permission");
                    break;
                }
                UUID uuid = player.getUniqueId();
                // Purging needs two clicks within 5000 ms. The first click stores a timestamp and
                // asks for confirmation. A second click in time removes it and starts the purge,
                // while a late second click just restarts the wait.
                Long lastClick = pendingPurgeConfirm.get(uuid);
                long now = System.currentTimeMillis();
                if (lastClick != null && now - lastClick < 5000L) {
                    pendingPurgeConfirm.remove(uuid);
                    // double-click confirmed, run purge with configured age window
                    int purgeDays = plugin.getConfig().getInt("transactions.auto-purge-days", 30);
                    // A zero or negative auto-purge-days value in config is replaced by 30, so a
                    // misconfigured value cannot produce a zero-day window.
                    if (purgeDays <= 0) purgeDays = 30;
                    final int days = purgeDays;
                    // The cutoff is now minus days × 86 400 000 ms. The long literal keeps the
                    // product in long, so 30 days gives 2 592 000 000 ms, which would overflow an
                    // int. Transactions and auctions older than the cutoff are purged.
                    long olderThanMs = now - days * 86_400_000L;
                    Messages.sendMessage(player, "admin-purge-started");
                    SchedulerUtil.runAsync(plugin, () -> {
                        int txPurged = plugin.getStorage().purgeOldTransactions(olderThanMs);
                        int aucPurged = plugin.getStorage().purgeOldAuctions(olderThanMs);
                        SchedulerUtil.runOnEntity(plugin, player, () ->
                            Messages.sendMessage(player, "admin-purge-done",
                                "{transactions}", String.valueOf(txPurged),
                                "{auctions}", String.valueOf(aucPurged),
                                "{days}", String.valueOf(days)));
                    });
                } else {
                    pendingPurgeConfirm.put(uuid, now);
                    Messages.sendMessage(player, "admin-purge-confirm");
                }
            }
            case 25 -> { // Statistics
                // Market statistics are read asynchronously and printed line by line on the
                // player's thread. The top-seller list is optional and is skipped when null or
                // empty.
                SchedulerUtil.runAsync(plugin, () -> {
                    MarketStats stats = plugin.getStorage().getMarketStats();
                    SchedulerUtil.runOnEntity(plugin, player, () -> {
                        Messages.sendMessage(player, "admin-stats-header");
                        Messages.sendMessage(player, "admin-stats-active",
                            "{count}", String.valueOf(stats.getTotalActive()));
                        Messages.sendMessage(player, "admin-stats-sold-today",
                            "{count}", String.valueOf(stats.getSoldToday()));
                        Messages.sendMessage(player, "admin-stats-revenue-today",
                            "{amount}", plugin.getAuctionConfig()
                                .formatCurrency(stats.getRevenueToday()));
                        if (stats.getTopSellers() != null && !stats.getTopSellers().isEmpty()) {
                            Messages.sendMessage(player, "admin-stats-top-sellers");
                            // Ranks follow the map's iteration order, starting at 1. The order
                            // shown is whatever order getTopSellers returns.
                            int rank = 1;
                            for (var entry : stats.getTopSellers().entrySet()) {
                                player.sendMessage(Messages.get("admin-stats-ranking",
                                    "{rank}", String.valueOf(rank),
                                    "{player}", entry.getKey(),
                                    "{count}", String.valueOf(entry.getValue())));
                                rank++;
                            }
                        }
                    });
                });
            }
        }
    }

    /** Double-click confirmation for admin purge action. */
    private final Map<UUID, Long> pendingPurgeConfirm = new ConcurrentHashMap<>();

    /** Pending force-cancel chat input (player UUID → timestamp). */
    private final Map<UUID, Long> pendingForceCancel = new ConcurrentHashMap<>();

    // ── Helpers ─────────────────────────────────────────────────

    /** Toggles a boolean config path, saves, and reopens the dashboard at the given tab. */
    private void toggleConfig(String path, Player player, AdminTab tab) {
        // A missing path reads as false, so the first toggle writes true. The value is saved to
        // disk and AuctionConfig is reloaded before the dashboard reopens, so the redrawn tab
        // shows the new state.
        boolean current = plugin.getConfig().getBoolean(path, false);
        plugin.getConfig().set(path, !current);
        plugin.saveConfig();
        plugin.getAuctionConfig().reload();
        AdminDashboardGui.open(player, plugin, tab);
        Messages.sendMessage(player, "admin-config-saved");
    }

    /** Persists a config value, reloads cached fields, and reopens the dashboard. */
    private void saveConfigAndReopen(Player player, String path, Object value, AdminTab tab) {
        // Any value type can be stored at the path. The AuctionConfig reload and, when present,
        // the Discord webhook reload make the new value take effect without a full plugin reload.
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
        plugin.getAuctionConfig().reload();
        if (plugin.getDiscordWebhookManager() != null) {
            plugin.getDiscordWebhookManager().reload();
        }
        AdminDashboardGui.open(player, plugin, tab);
        Messages.sendMessage(player, "admin-config-saved");
    }

    /**
     * The same step mapping serves every spinner: left +small, right −small, shift-left +large,
     * shift-right −large. Any other click type returns 0, which callers treat as "do nothing".
     */
    private double getDelta(ClickType click, double small, double large) {
        return switch (click) {
            case LEFT -> small;
            case RIGHT -> -small;
            case SHIFT_LEFT -> large;
            case SHIFT_RIGHT -> -large;
            default -> 0;
        };
    }

    // ── Price History GUI ──

    private void handlePriceHistoryGuiClick(Player player, PriceHistoryGuiHolder holder, int slot) {
        // Range buttons map to modes 0, 1 and 2 for the 7, 14 and 30 day graphs. Back returns to
        // browser page 0, not to the page the graph was opened from.
        GuiConfig gc = plugin.getGuiConfigManager().get("price-history");
        if (gc.isSlotFor("back", slot)) {
            AuctionGui.open(player, plugin, 0);
        } else if (gc.isSlotFor("range-7d", slot)) {
            openRange(player, holder, 0);
        } else if (gc.isSlotFor("range-14d", slot)) {
            openRange(player, holder, 1);
        } else if (gc.isSlotFor("range-30d", slot)) {
            openRange(player, holder, 2);
        } else if (gc.isSlotFor("close", slot)) {
            player.closeInventory();
        }
    }

    /**
     * The graph is rebuilt only when the stored item exists and the range actually changes.
     * Clicking the range already shown does nothing.
     */
    private void openRange(Player player, PriceHistoryGuiHolder holder, int range) {
        ItemStack item = holder.getOriginalItem();
        if (item != null && holder.getRangeMode() != range) {
            PriceHistoryGui.open(player, plugin, item, range);
        }
    }

    // ── Admin Blacklist ────────────────

    private void handleBlacklistGuiClick(Player player, InventoryClickEvent event) {
        // Always open the admin dashboard on its blacklist tab.
        AdminDashboardGui.open(player, plugin, AdminTab.BLACKLIST);
    }

    // ── Market Demands ────────────────

    private void handleMarketDemandGuiClick(Player player, MarketDemandGuiHolder holder, int slot) {
        // Storage returns a map of material name to demand row, and the list is ordered by the
        // map's keys. Detail lookups and the page count therefore both rely on getAggregatedDemand
        // returning the same key order.
        GuiConfig gc = plugin.getGuiConfigManager().get("market-demands");
        int page = holder.getPage();
        int[] listingSlots = gc.getListingSlots();
        int listingIndex = getListingIndexForSlot(listingSlots, slot);

        // An empty listing-slot config falls back to 45 per page, which keeps the page arithmetic
        // from dividing by or multiplying with zero.
        int pageSize = listingSlots.length > 0 ? listingSlots.length : 45;

        if (listingIndex >= 0) {
            // Open material detail
            SchedulerUtil.runAsync(plugin, () -> {
                // The demand map is read off the main thread. An index past its end, such as an
                // empty slot, ends the task silently.
                Map<String, Object[]> demand = plugin.getStorage().getAggregatedDemand();
                List<String> keys = new ArrayList<>(demand.keySet());
                int index = page * pageSize + listingIndex;
                if (index >= keys.size()) return;
                String matName = keys.get(index);
                Material mat;
                // Keys are upper-cased and resolved with Material.valueOf. A name that is not a
                // valid material on this server aborts the click instead of throwing.
                try { mat = Material.valueOf(matName.toUpperCase()); } catch (IllegalArgumentException e) { return; }
                SchedulerUtil.runOnEntity(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    MarketDemandDetailGui.open(player, plugin, mat, 0);
                });
            });
        } else if (gc.isSlotFor("prev-page", slot)) {
            if (page > 0) MarketDemandGui.open(player, plugin, page - 1);
        } else if (gc.isSlotFor("create-order", slot)) {
            BuyOrderBrowseGui.open(player, plugin);
        } else if (gc.isSlotFor("my-orders", slot)) {
            BuyOrderInboxGui.open(player, plugin, 0);
        } else if (gc.isSlotFor("back", slot)) {
            AuctionGui.open(player, plugin, 0);
        } else if (gc.isSlotFor("next-page", slot)) {
            // Next page counts the aggregated demand asynchronously and only advances if items
            // exist beyond the current page.
            SchedulerUtil.runAsync(plugin, () -> {
                int total = plugin.getStorage().getAggregatedDemand().size();
                SchedulerUtil.runOnEntity(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    if ((page + 1) * pageSize < total) MarketDemandGui.open(player, plugin, page + 1);
                });
            });
        }
    }

    /**
     * The detail view lists the buy orders for one material. Clicking one starts a fill with the
     * items the player holds, and paging counts only live orders.
     */
    private void handleMarketDemandDetailGuiClick(Player player, MarketDemandDetailGuiHolder holder, int slot) {
        GuiConfig gc = plugin.getGuiConfigManager().get("market-demand-detail");
        Material material = holder.getMaterial();
        int page = holder.getPage();
        int[] listingSlots = gc.getListingSlots();
        int listingIndex = getListingIndexForSlot(listingSlots, slot);

        int pageSize = listingSlots.length > 0 ? listingSlots.length : 45;

        if (listingIndex >= 0) {
            // Fill this specific buy order using held item.
            SchedulerUtil.runAsync(plugin, () -> {
                // Orders are filtered to those not cancelled, not fully filled and expiring after
                // now. The clicked index matches the drawn row only if the detail view uses this
                // same filter and ordering.
                List<BuyOrder> orders = plugin.getStorage().getBuyOrdersByMaterial(material);
                long now = System.currentTimeMillis();
                List<BuyOrder> active = new ArrayList<>();
                for (BuyOrder o : orders) {
                    if (!o.isCancelled() && !o.isFullyFilled() && o.getExpiresAt() > now) active.add(o);
                }
                // Orders are sorted by highest unit price first, then oldest first for equal
                // prices. Orders at 2.00, 1.50 and 1.50 created at t = 5 and t = 3 sort as 2.00,
                // 1.50@3, 1.50@5.
                active.sort((a, b) -> {
                    int cmp = b.getUnitPrice().compareTo(a.getUnitPrice());
                    return (cmp != 0) ? cmp : Long.compare(a.getCreatedAt(), b.getCreatedAt());
                });
                int index = page * pageSize + listingIndex;
                if (index >= active.size()) return;
                BuyOrder targetOrder = active.get(index);
                SchedulerUtil.runOnEntity(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    // re-fetch buy order — may have been cancelled/filled while gui open
                    BuyOrder freshOrder = plugin.getStorage().getBuyOrderById(targetOrder.getId());
                    // The order is read again on the entity thread, since it may have been
                    // cancelled or filled while the task ran. Players cannot fill their own buy
                    // orders.
                    if (freshOrder == null || freshOrder.isCancelled() || freshOrder.isFullyFilled()) {
                        Messages.sendMessage(player, "buyorder-not-found", "{id}", String.valueOf(targetOrder.getId()));
                        return;
                    }
                    if (targetOrder.getBuyer().equals(player.getUniqueId())) {
                        Messages.sendMessage(player, "buyorder-self-fill");
                        return;
                    }
                    // The main hand must hold the order's material. Stock is then counted across
                    // every similar stack, so a player holding 16 with 32 more elsewhere offers
                    // 48.
                    ItemStack held = player.getInventory().getItemInMainHand();
                    if (held.getType() != material) {
                        Messages.sendMessage(player, "hold-item");
                        return;
                    }
                    // count ALL similar items across entire inventory
                    int available = 0;
                    for (ItemStack invSlot : player.getInventory().getContents()) {
                        if (invSlot != null && invSlot.isSimilar(held)) available += invSlot.getAmount();
                    }
                    if (available <= 0) {
                        Messages.sendMessage(player, "hold-item");
                        return;
                    }
                    // The proposed fill is capped by the order's remaining quantity. 48 available
                    // against 25 remaining proposes 25. FillConfirmationGui shows this number, and
                    // it is re-validated when confirmed.
                    int fillQty = Math.min(available, targetOrder.getRemainingQuantity());
                    // confirmation before fill
                    player.closeInventory();
                    FillConfirmationGui.open(player, plugin, targetOrder, fillQty, page);
                });
            });
        } else if (gc.isSlotFor("prev-page", slot)) {
            if (page > 0) MarketDemandDetailGui.open(player, plugin, material, page - 1);
        } else if (gc.isSlotFor("back", slot)) {
            MarketDemandGui.open(player, plugin, 0);
        } else if (gc.isSlotFor("next-page", slot)) {
            SchedulerUtil.runAsync(plugin, () -> {
                List<BuyOrder> orders = plugin.getStorage().getBuyOrdersByMaterial(material);
                long now = System.currentTimeMillis();
                // The next-page check counts live orders with the same filter used for listing
                // clicks, so paging and row lookups agree.
                long activeCount = orders.stream().filter(o -> !o.isCancelled() && !o.isFullyFilled() && o.getExpiresAt() > now).count();
                SchedulerUtil.runOnEntity(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    if ((page + 1) * pageSize < activeCount) MarketDemandDetailGui.open(player, plugin, material, page + 1);
                });
            });
        }
    }

    /**
     * The inbox lists the player's own buy orders. Each order row supports two actions, chosen by
     * click type, and both re-read the inbox asynchronously to find the order by page and index.
     */
    private void handleBuyOrderInboxClick(Player player, BuyOrderInboxGuiHolder holder, int slot, ClickType click) {
        if (slot < 0 || slot >= 54) return;

        GuiConfig gc = plugin.getGuiConfigManager().get("buy-order-inbox");
        int page = holder.getPage();
        int[] listingSlots = gc.getListingSlots();
        int listingIndex = getListingIndexForSlot(listingSlots, slot);

        int pageSize = listingSlots.length > 0 ? listingSlots.length : 45;

        if (listingIndex >= 0) {
            // Right or shift-right cancels the order, and the inbox is reopened only if the
            // cancellation succeeded. Any other click claims the order's filled items and always
            // reopens the same page.
            if (click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT) {
                // cancel the buy order
                SchedulerUtil.runAsync(plugin, () -> {
                    List<BuyOrder> orders = plugin.getStorage().getInboxBuyOrders(player.getUniqueId());
                    int index = page * pageSize + listingIndex;
                    if (index >= orders.size()) return;
                    BuyOrder order = orders.get(index);
                    if (order == null) return;
                    SchedulerUtil.runOnEntity(plugin, player, () -> {
                        if (!player.isOnline()) return;
                        boolean cancelled = plugin.getBuyOrderManager().cancelBuyOrder(order.getId(), player);
                        if (cancelled) {
                            BuyOrderInboxGui.open(player, plugin, page);
                        }
                    });
                });
            } else {
                // claim fills
                SchedulerUtil.runAsync(plugin, () -> {
                    List<BuyOrder> orders = plugin.getStorage().getInboxBuyOrders(player.getUniqueId());
                    int index = page * pageSize + listingIndex;
                    if (index >= orders.size()) return;
                    BuyOrder order = orders.get(index);
                    if (order == null) return;
                    SchedulerUtil.runOnEntity(plugin, player, () -> {
                        if (!player.isOnline()) return;
                        plugin.getBuyOrderManager().claimOrderFills(player, order.getId());
                        BuyOrderInboxGui.open(player, plugin, page);
                    });
                });
            }
        } else if (gc.isSlotFor("prev-page", slot)) {
            if (page > 0) BuyOrderInboxGui.open(player, plugin, page - 1);
        } else if (gc.isSlotFor("claim-all", slot)) {
            // Claim-all runs on the player's entity thread without a storage read here, and always
            // returns to page 0 afterwards.
            SchedulerUtil.runOnEntity(plugin, player, () -> {
                if (!player.isOnline()) return;
                plugin.getBuyOrderManager().claimAllFills(player);
                BuyOrderInboxGui.open(player, plugin, 0);
            });
        } else if (gc.isSlotFor("back", slot)) {
            MarketDemandGui.open(player, plugin, 0);
        } else if (gc.isSlotFor("next-page", slot)) {
            SchedulerUtil.runAsync(plugin, () -> {
                int total = plugin.getStorage().getInboxBuyOrders(player.getUniqueId()).size();
                SchedulerUtil.runOnEntity(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    if ((page + 1) * pageSize < total) BuyOrderInboxGui.open(player, plugin, page + 1);
                });
            });
        }
    }

    // ── Buy Order Hub ──────────────────────────────────────────────

    private void handleBuyOrderHubClick(Player player, BuyOrderHubGuiHolder holder, int slot) {
        // The hub has no listings, only named buttons. The "inbox" button's action depends on
        // which tab the holder records as active.
        GuiConfig gc = plugin.getGuiConfigManager().get("buy-order-hub");

        if (gc.isSlotFor("browse-items", slot)) {
            BuyOrderBrowseGui.open(player, plugin);
        } else if (gc.isSlotFor("my-orders", slot)) {
            BuyOrderInboxGui.open(player, plugin, 0);
        } else if (gc.isSlotFor("inbox", slot)) {
            // The button reads "create order" on the browse tab and "claim all" on the my-orders tab.
            if (holder.getActiveTab() == BuyOrderHubGuiHolder.Tab.BROWSE) {
                BuyOrderBrowseGui.open(player, plugin);
            } else {
                plugin.getBuyOrderManager().claimAllFills(player);
                BuyOrderHubGui.open(player, plugin, BuyOrderHubGuiHolder.Tab.MY_ORDERS, holder.getPage());
            }
        } else if (gc.isSlotFor("back", slot)) {
            AuctionGui.open(player, plugin, 0);
        }
    }

    // ── Buy Order Browse ───────────────────────────────────────────

    private void handleBuyOrderBrowseGuiClick(Player player, BuyOrderBrowseGuiHolder holder, int slot) {
        // The browse menu has two states. With a null category it shows categories, otherwise the
        // materials of the chosen category. Navigation buttons are tested before listing slots, so
        // a slot shared with a button acts as the button.
        if (slot < 0 || slot >= 54) return;

        GuiConfig gc = plugin.getGuiConfigManager().get("buy-order-browse");
        AuctionCategory category = holder.getCategory();
        int[] listingSlots = gc.getListingSlots();
        int listingIndex = getListingIndexForSlot(listingSlots, slot);

        int pageSize = listingSlots.length > 0 ? listingSlots.length : 45;

        // Navigation buttons
        if (gc.isSlotFor("back", slot)) {
            // Back from the material list returns to the category list. Back from the category
            // list leaves buy orders for the market demand view.
            if (category == null) {
                MarketDemandGui.open(player, plugin, 0);
            } else {
                // back from material list returns to category list
                BuyOrderBrowseGui.open(player, plugin);
            }
            return;
        } else if (gc.isSlotFor("prev-page", slot)) {
            if (category != null && holder.getPage() > 0) {
                BuyOrderBrowseGui.openMaterialsPage(player, plugin, category, holder.getPage() - 1);
            }
            return;
        } else if (gc.isSlotFor("next-page", slot)) {
            if (category != null) {
                List<Material> materials = holder.getResolvedMaterials();
                int totalPages = materials != null ? Math.max(1, (int) Math.ceil((double) materials.size() / pageSize)) : 1;
                if (holder.getPage() < totalPages - 1) {
                    BuyOrderBrowseGui.openMaterialsPage(player, plugin, category, holder.getPage() + 1);
                }
            }
            return;
        } else if (category == null && gc.isSlotFor("category-select", slot)) {
            BuyOrderBrowseGui.open(player, plugin);
            return;
        } else if (gc.isSlotFor("my-orders", slot)) {
            BuyOrderInboxGui.open(player, plugin, 0);
            return;
        } else if (gc.isSlotFor("inbox", slot)) {
            BuyOrderInboxGui.open(player, plugin, 0);
            return;
        } else if (gc.isSlotFor("create-order", slot)) {
            BuyOrderBrowseGui.open(player, plugin);
            return;
        }

        // Only handle listing slots below
        if (listingIndex < 0) return;

        // In the category state, the listing slot maps to a category through BuyOrderBrowseGui
        // using the current config. Null results for empty slots are ignored.
        if (category == null) {
            // Category selection
            AuctionCategory clicked = BuyOrderBrowseGui.getCategoryAtSlot(slot, plugin.getAuctionConfig());
            if (clicked != null) {
                BuyOrderBrowseGui.openMaterials(player, plugin, clicked);
            }
        } else {
            // material selection — use cached resolved materials
            List<Material> resolved = holder.getResolvedMaterials();
            // The material is taken from the list cached in the holder for this page. A null
            // result for empty cells ends the click before the inventory closes.
            Material mat = BuyOrderBrowseGui.getMaterialAtPage(resolved, slot, holder.getPage(), plugin);
            if (mat == null) return;
            player.closeInventory();
            // Creating an order takes two sign prompts. The price must be positive and finite, and
            // a blank price cancels. The quantity defaults to 1 when blank and must be 1 to 1 000
            // 000.
            SignInputUtil.requestInput(player, plugin, "Max unit price", "Blank = cancel", priceInput -> {
                if (priceInput.isEmpty()) return;
                try {
                    double price = Double.parseDouble(priceInput.trim());
                    if (price <= 0 || !Double.isFinite(price)) {
                        Messages.sendMessage(player, "buyorder-invalid-price");
                        return;
                    }
                    SignInputUtil.requestInput(player, plugin, "Quantity", "Blank = 1", qtyInput -> {
                        int quantity = 1;
                        if (!qtyInput.isEmpty()) {
                            try {
                                quantity = Integer.parseInt(qtyInput.trim());
                                if (quantity <= 0 || quantity > 1_000_000) {
                                    Messages.sendMessage(player, "buyorder-invalid-quantity");
                                    return;
                                }
                            } catch (NumberFormatException e) {
                                Messages.sendMessage(player, "buyorder-invalid-quantity");
                                return;
                            }
                        }
                        // The order is created with a null final argument, so orders made from
                        // this menu carry no extra item data.
                        plugin.getBuyOrderManager().createBuyOrder(player, mat, price, quantity, null);
                    });
                } catch (NumberFormatException e) {
                    Messages.sendMessage(player, "buyorder-invalid-price");
                }
            });
        }
    }

    // ── pending buy order input (price) — item resolved server-side ──

    private record PendingBuyOrder(Material material, long createdAt) {}

    /** Pending custom quantity input — stores auctionId + maxQuantity + createdAt. */
    private record PendingCustomQty(int auctionId, int maxQuantity, long createdAt) {}

    // ── helpers ──────────────────────────────────────────────

    /** Returns the index of rawSlot within listingSlots, or -1. */
    private static int getListingIndexForSlot(int[] listingSlots, int rawSlot) {
        // A linear search returns the position of the raw slot in the configured array. For slots
        // {10, 11, 12}, raw slot 12 gives 2 and raw slot 13 gives -1. With duplicated slots, the
        // first position wins.
        for (int i = 0; i < listingSlots.length; i++) {
            if (listingSlots[i] == rawSlot) return i;
        }
        return -1;
    }

    /** Counts items similar to the template across the player's whole inventory. */
    private static int countSimilarItems(Player player, ItemStack template) {
        // isSimilar compares type and metadata but not amount, so stacks of 16 and 48 of the same
        // item both count, for a total of 64. Empty inventory cells are null and skipped.
        int count = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.isSimilar(template)) count += stack.getAmount();
        }
        return count;
    }

    /**
     * The same holder list as the guard in onInventoryClick. The drag handler uses this static
     * form, so both lists must stay in step when a menu is added.
     */
    private static boolean isPluginGui(InventoryHolder holder) {
        return holder instanceof AuctionGuiHolder
                || holder instanceof MyListingsGuiHolder
                || holder instanceof FilterGuiHolder
                || holder instanceof CategoryGuiHolder
                || holder instanceof QuantitySelectorGuiHolder
                || holder instanceof SellWizardGuiHolder
                || holder instanceof SellConfirmationGuiHolder
                || holder instanceof BuyConfirmationGuiHolder
                || holder instanceof FillConfirmationGuiHolder
                || holder instanceof MailboxGuiHolder
                || holder instanceof BuyOrderInboxGuiHolder
                || holder instanceof BuyOrderBrowseGuiHolder
                || holder instanceof BuyOrderHubGuiHolder
                || holder instanceof MarketDemandGuiHolder
                || holder instanceof MarketDemandDetailGuiHolder
                || holder instanceof PriceHistoryGuiHolder
                || holder instanceof AdminDashboardGuiHolder
                || holder instanceof BlacklistGuiHolder
                || holder instanceof ContainerPreviewGuiHolder
                || holder instanceof ModerationGuiHolder
                || holder instanceof CategoryEditorGuiHolder
                || holder instanceof SellerInfoGuiHolder
                || holder instanceof MaterialBrowserGuiHolder;
    }

    /**
     * A drag can spread items over many slots in one event, so it is handled separately from
     * clicks. Without it, items could be placed into menu slots by dragging.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        // Inventories with no holder, such as some virtual ones, and menus from other plugins are
        // left alone.
        if (top.getHolder() == null) return;
        InventoryHolder holder = top.getHolder();
        if (!isPluginGui(holder)) return;
        // Raw slots below the top inventory's size belong to the menu. A drag touching even one of
        // them is cancelled, while a drag entirely inside the player's own inventory is allowed.
        for (int slot : event.getRawSlots()) {
            if (slot < top.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }
}
