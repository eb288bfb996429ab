package com.miveria.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable result of a matching engine operation (sell or buy).
 *
 * Returned via the callback in MatchingEngine.
 *   - quantityRemaining is the portion that could not be matched.
 *   - If quantityRemaining == 0 and quantityMatched > 0, the order was fully filled.
 *   - moneyReceived tells you how much money was deposited to the seller.
 *   - escrowRemaining is the portion of escrow that was NOT consumed by the fill.
 */
public class MatchResult {

    /** Total items (units) successfully matched. */
    private final int quantityMatched;

    /** Items that could not be matched. */
    private final int quantityRemaining;

    /** Total money deposited to the seller's account for all fills. */
    private final BigDecimal moneyReceived;

    /** Total money spent by the buyer on filled auctions. */
    private final BigDecimal moneySpent;

    /**
     * Unconsumed escrow when a buy operation completes.
     * For sell: always ZERO.
     */
    private final BigDecimal escrowRemaining;

    /** IDs of buy orders (or auction IDs for buy-side) that were filled. */
    private final List<Integer> matchedOrderIds;

    // ── Builder ──────────────────────────────────────────────────────────────

    private MatchResult(Builder b) {
        this.quantityMatched  = b.quantityMatched;
        this.quantityRemaining = b.quantityRemaining;
        this.moneyReceived    = b.moneyReceived;
        this.moneySpent       = b.moneySpent;
        this.escrowRemaining  = b.escrowRemaining;
        // The builder's list is copied before wrapping, so later changes to the list passed to
        // matchedOrderIds(...) never show through this result.
        this.matchedOrderIds  = Collections.unmodifiableList(new ArrayList<>(b.matchedOrderIds));
    }

    public int getQuantityMatched()            { return quantityMatched; }
    public int getQuantityRemaining()          { return quantityRemaining; }
    public BigDecimal getMoneyReceived()       { return moneyReceived; }
    public BigDecimal getMoneySpent()          { return moneySpent; }
    public BigDecimal getEscrowRemaining()     { return escrowRemaining; }
    /**
     * The returned list is unmodifiable; callers that need to edit it must copy it first.
     */
    public List<Integer> getMatchedOrderIds()  { return matchedOrderIds; }

    /** True if any items were matched. */
    public boolean hasMatches() { return quantityMatched > 0; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private int quantityMatched   = 0;
        private int quantityRemaining = 0;
        private BigDecimal moneyReceived  = BigDecimal.ZERO;
        private BigDecimal moneySpent     = BigDecimal.ZERO;
        private BigDecimal escrowRemaining = BigDecimal.ZERO;
        /**
         * Defaults give an empty result: zero quantities, ZERO money and no IDs, so callers set
         * only the fields that apply to their side.
         */
        private List<Integer> matchedOrderIds = new ArrayList<>();

        public Builder quantityMatched(int v)            { this.quantityMatched = v; return this; }
        public Builder quantityRemaining(int v)          { this.quantityRemaining = v; return this; }
        public Builder moneyReceived(BigDecimal v)       { this.moneyReceived = v; return this; }
        public Builder moneySpent(BigDecimal v)          { this.moneySpent = v; return this; }
        public Builder escrowRemaining(BigDecimal v)     { this.escrowRemaining = v; return this; }
        /**
         * The list is held by reference until build(), so changes made to it before build() are
         * still included.
         */
        public Builder matchedOrderIds(List<Integer> v)  { this.matchedOrderIds = v; return this; }

        /**
         * build() checks nothing: quantityMatched plus quantityRemaining is not checked against
         * any total, and moneyReceived, moneySpent and escrowRemaining may be null if set so.
         */
        public MatchResult build() { return new MatchResult(this); }
    }
}
