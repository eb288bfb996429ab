// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse: the outcome of a withdrawal or deposit.
package net.milkbowl.vault.economy;

public class EconomyResponse {

    public enum ResponseType {
        SUCCESS, FAILURE, NOT_IMPLEMENTED
    }

    public final ResponseType type;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        // The other arguments are dropped here; Vault keeps them as fields.
        this.type = type;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
