package com.miveria;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's config specs. Each is registered in the AuctionHouse constructor under its own file name.
 */
public final class Config {

    private Config() {}

    /**
     * COMMON config in auctionhouse-atm.toml: the bank table's exchange rate, read by the server when it trades
     * and sent to the ATM screen (S2CSyncAtmRate) when a bank table is opened.
     */
    public static class ATMConfig {
        private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

        /**
         * The lower bound of 1 keeps an emerald from ever trading for zero dollars at the bank
         * table.
         */
        public static final ModConfigSpec.IntValue DOLLARS_PER_EMERALD = BUILDER
                .comment("Dollars paid for one emerald at the bank table, and the price of one emerald bought there.")
                .defineInRange("dollarsPerEmerald", 25, 1, Integer.MAX_VALUE);

        /**
         * Declared after every define because values defined on BUILDER after build() would be
         * missing from SPEC.
         */
        public static final ModConfigSpec SPEC = BUILDER.build();
    }
}
