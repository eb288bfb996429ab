package com.miveria.manager;

import com.miveria.AuctionHousePlugin;
import com.miveria.model.Auction;
import com.miveria.model.Transaction;
import com.miveria.model.TransactionAction;
import com.miveria.util.SchedulerUtil;

import java.util.UUID;

/**
 * Centralises transaction logging for all auction lifecycle events.
 * Saves {@link Transaction} records to the database asynchronously, ensuring
 * a complete audit trail for all auction activities.
 */
public class TransactionLogger {

    private final AuctionHousePlugin plugin;

    public TransactionLogger(AuctionHousePlugin plugin) {
        this.plugin = plugin;
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Public API
    // ──────────────────────────────────────────────────────────────────────────

    /** Called when a player creates a new auction. */
    public void logCreated(Auction auction) {
        Transaction t = new Transaction.Builder()
                .auctionId(auction.getId())
                .action(TransactionAction.CREATED)
                .actorUuid(auction.getSeller())
                .actorName(auction.getSellerName())
                .price(auction.getPrice())
                .tax(0)
                .itemName(auction.getItemName())
                .timestamp(System.currentTimeMillis())
                .build();
        saveAsync(t);
    }

    /**
     * Called when a buyer purchases an auction.
     *
     * @param auction   the auction that was sold
     * @param buyerUuid the buyer
     * @param buyerName the buyer's name
     * @param tax       the tax amount deducted
     */
    public void logSold(Auction auction, UUID buyerUuid, String buyerName, double tax) {
        Transaction t = new Transaction.Builder()
                .auctionId(auction.getId())
                .action(TransactionAction.SOLD)
                .actorUuid(buyerUuid)
                .actorName(buyerName)
                .targetUuid(auction.getSeller())
                .targetName(auction.getSellerName())
                .price(auction.getPrice())
                .tax(tax)
                .itemName(auction.getItemName())
                .timestamp(System.currentTimeMillis())
                .build();
        saveAsync(t);
    }

    /** Called when a seller cancels their own auction. */
    public void logCancelled(Auction auction, UUID cancellerUuid, String cancellerName) {
        Transaction t = new Transaction.Builder()
                .auctionId(auction.getId())
                .action(TransactionAction.CANCELLED)
                .actorUuid(cancellerUuid)
                .actorName(cancellerName)
                .price(auction.getPrice())
                .tax(0)
                .itemName(auction.getItemName())
                .timestamp(System.currentTimeMillis())
                .build();
        saveAsync(t);
    }

    /** Called when an auction expires. */
    public void logExpired(Auction auction) {
        Transaction t = new Transaction.Builder()
                .auctionId(auction.getId())
                .action(TransactionAction.EXPIRED)
                .actorUuid(auction.getSeller())
                .actorName(auction.getSellerName())
                .price(auction.getPrice())
                .tax(0)
                .itemName(auction.getItemName())
                .timestamp(System.currentTimeMillis())
                .build();
        saveAsync(t);
    }

    /** Called when an admin force-cancels another player's auction. */
    public void logAdminCancel(Auction auction, UUID adminUuid, String adminName) {
        Transaction t = new Transaction.Builder()
                .auctionId(auction.getId())
                .action(TransactionAction.ADMIN_CANCEL)
                .actorUuid(adminUuid)
                .actorName(adminName)
                .targetUuid(auction.getSeller())
                .targetName(auction.getSellerName())
                .price(auction.getPrice())
                .tax(0)
                .itemName(auction.getItemName())
                .timestamp(System.currentTimeMillis())
                .build();
        saveAsync(t);
    }

    /** Called when an admin returns (retrieves) another player's auction item. */
    public void logAdminReturn(Auction auction, UUID adminUuid, String adminName) {
        Transaction t = new Transaction.Builder()
                .auctionId(auction.getId())
                .action(TransactionAction.ADMIN_RETURN)
                .actorUuid(adminUuid)
                .actorName(adminName)
                .targetUuid(auction.getSeller())
                .targetName(auction.getSellerName())
                .price(auction.getPrice())
                .tax(0)
                .itemName(auction.getItemName())
                .timestamp(System.currentTimeMillis())
                .build();
        saveAsync(t);
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Internal
    // ──────────────────────────────────────────────────────────────────────────

    private void saveAsync(Transaction t) {
        SchedulerUtil.runAsync(plugin, () -> plugin.getStorage().saveTransaction(t));
    }
}
