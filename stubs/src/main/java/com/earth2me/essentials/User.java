// Stand-in for EssentialsX's com.earth2me.essentials.User: a player's record with their balance (only the members
// the plugin calls).
package com.earth2me.essentials;

import java.math.BigDecimal;
import java.util.UUID;

import net.ess3.api.MaxMoneyException;

public class User {

    /** Essentials' default max-money. */
    public static final BigDecimal MAX_MONEY = new BigDecimal("10000000000000");

    private BigDecimal money;

    public User(UUID uuid, BigDecimal startingBalance) {
        this.money = startingBalance;
    }

    public synchronized BigDecimal getMoney() {
        return money;
    }

    public synchronized void setMoney(BigDecimal value) throws MaxMoneyException {
        // The cap here is fixed; Essentials reads max-money from its configuration.
        if (value.compareTo(MAX_MONEY) > 0) throw new MaxMoneyException();
        money = value;
    }
}
