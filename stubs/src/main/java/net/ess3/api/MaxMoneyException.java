// Stand-in for EssentialsX's net.ess3.api.MaxMoneyException: a balance would pass the configured maximum.
package net.ess3.api;

public class MaxMoneyException extends Exception {

    public MaxMoneyException() {
        super("Balance would exceed the maximum money");
    }
}
