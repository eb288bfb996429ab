/*
 * Immutable record of one transaction-log entry, built only through the nested Builder because the
 * constructor is private. Callers chain setters on a Builder and call build, which copies every
 * value once into final fields. Fields never set keep Java defaults: 0 for the ids, 0.0 for price
 * and tax, and null for the action, names, UUIDs and item name. Every field type here is a
 * primitive, String, UUID or enum, so a built entry cannot change afterwards.
 */
package com.miveria.model;

import java.util.UUID;

/**
 * One entry of the transaction log: who did what to which auction, at what price and tax.
 * The target is the other party (the seller of a purchase, the owner of a force-cancelled
 * listing) and may be null.
 */
public class Transaction {

    /**
     * 0 unless set on the builder.
     */
    private final int id;
    private final int auctionId;
    private final TransactionAction action;
    private final UUID actorUuid;
    private final String actorName;
    private final UUID targetUuid;
    private final String targetName;
    /**
     * Both default to 0.0 when not set, e.g. for an entry with no sale.
     */
    private final double price;
    private final double tax;
    private final String itemName;
    private final long timestamp;

    /**
     * Copies the builder's values at build time; later builder calls do not affect this
     * Transaction.
     */
    private Transaction(Builder b) {
        this.id = b.id;
        this.auctionId = b.auctionId;
        this.action = b.action;
        this.actorUuid = b.actorUuid;
        this.actorName = b.actorName;
        this.targetUuid = b.targetUuid;
        this.targetName = b.targetName;
        this.price = b.price;
        this.tax = b.tax;
        this.itemName = b.itemName;
        this.timestamp = b.timestamp;
    }

    public int getId() { return id; }
    public int getAuctionId() { return auctionId; }
    public TransactionAction getAction() { return action; }
    public UUID getActorUuid() { return actorUuid; }
    public String getActorName() { return actorName; }
    public UUID getTargetUuid() { return targetUuid; }
    public String getTargetName() { return targetName; }
    public double getPrice() { return price; }
    public double getTax() { return tax; }
    public String getItemName() { return itemName; }
    public long getTimestamp() { return timestamp; }

    /**
     * Fluent builder; the timestamp defaults to the time the builder was made.
     */
    public static class Builder {
        private int id;
        private int auctionId;
        private TransactionAction action;
        private UUID actorUuid;
        private String actorName;
        private UUID targetUuid;
        private String targetName;
        private double price;
        private double tax;
        private String itemName;
        /**
         * Taken when the Builder is created, not when build is called; a builder made and built 2
         * seconds later keeps the earlier time unless timestamp(...) is called.
         */
        private long timestamp = System.currentTimeMillis();

        public Builder id(int id) { this.id = id; return this; }
        public Builder auctionId(int auctionId) { this.auctionId = auctionId; return this; }
        public Builder action(TransactionAction action) { this.action = action; return this; }
        public Builder actorUuid(UUID actorUuid) { this.actorUuid = actorUuid; return this; }
        public Builder actorName(String actorName) { this.actorName = actorName; return this; }
        public Builder targetUuid(UUID targetUuid) { this.targetUuid = targetUuid; return this; }
        public Builder targetName(String targetName) { this.targetName = targetName; return this; }
        public Builder price(double price) { this.price = price; return this; }
        public Builder tax(double tax) { this.tax = tax; return this; }
        public Builder itemName(String itemName) { this.itemName = itemName; return this; }
        public Builder timestamp(long timestamp) { this.timestamp = timestamp; return this; }

        /**
         * Nothing is checked here. Each call returns a new Transaction, so one builder can produce
         * several entries with the same values and timestamp.
         */
        public Transaction build() { return new Transaction(this); }
    }
}
