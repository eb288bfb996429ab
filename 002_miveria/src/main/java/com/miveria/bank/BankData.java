/*
 * Persists each player's bank balance, keyed by UUID, as saved data attached to the overworld. get
 * loads the stored instance or creates an empty one. The balance methods change the map and then
 * mark the data dirty so the game writes it back through the codec.
 */
package com.miveria.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class BankData extends SavedData {

    /**
     * UUIDs round-trip through their string form, which serves as the map key in saved data.
     */
    private static final Codec<UUID> UUID_CODEC =
            Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private static final Codec<Map<UUID, Long>> BALANCES_CODEC =
            Codec.unboundedMap(UUID_CODEC, Codec.LONG);

    /**
     * New worlds use the empty constructor; saved worlds decode the balances field into the
     * copying constructor.
     */
    public static final SavedDataType<BankData> ID = new SavedDataType<>(
            "auctionhouse_bank",
            BankData::new,
            RecordCodecBuilder.create(instance -> instance.group(
                    BALANCES_CODEC.fieldOf("balances").forGetter(sd -> sd.balances)
            ).apply(instance, BankData::new))
    );

    private final Map<UUID, Long> balances;

    public BankData() {
        this.balances = new HashMap<>();
    }

    public BankData(Map<UUID, Long> balances) {
        // Copied into a HashMap so later puts work whatever map type was passed in.
        this.balances = new HashMap<>(balances);
    }

    public static BankData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(ID);
    }

    public long getBalance(UUID playerId) {
        // Unknown players read as zero without creating an entry.
        return balances.getOrDefault(playerId, 0L);
    }

    public void setBalance(UUID playerId, long value) {
        // Negative values are stored as zero.
        balances.put(playerId, Math.max(0L, value));
        setDirty();
    }

    public void deposit(UUID playerId, long amount) {
        // Zero or negative amounts are ignored.
        if (amount <= 0) return;
        balances.put(playerId, getBalance(playerId) + amount);
        setDirty();
    }

    public boolean withdraw(UUID playerId, long amount) {
        // Non-positive amounts succeed with no change. An amount above the balance fails and
        // leaves it untouched: balance 50, withdraw 80 returns false.
        if (amount <= 0) return true;
        long current = getBalance(playerId);
        if (current < amount) return false;
        balances.put(playerId, current - amount);
        setDirty();
        return true;
    }
}
