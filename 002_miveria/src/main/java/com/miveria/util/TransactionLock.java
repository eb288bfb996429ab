/*
 * Hands out one ReentrantLock per named resource, keyed by a type prefix plus an id, so auction 5
 * and buy order 5 get different locks. computeIfAbsent gives every caller asking for the same key
 * the same instance. Locks stay in the map until a cleanup method, sweepIdleLocks or clearAll
 * removes them; the first two skip any lock that is held or has queued threads.
 */
package com.miveria.util;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class TransactionLock {

    private TransactionLock() {}

    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    public static ReentrantLock getAuctionLock(int auctionId) {
        // computeIfAbsent is atomic per key, so two threads asking at once receive the same lock.
        return LOCKS.computeIfAbsent("auction:" + auctionId, k -> new ReentrantLock());
    }

    public static ReentrantLock getMailboxLock(UUID playerId) {
        return LOCKS.computeIfAbsent("mailbox:" + playerId, k -> new ReentrantLock());
    }

    public static ReentrantLock getBuyOrderLock(int orderId) {
        return LOCKS.computeIfAbsent("buyorder:" + orderId, k -> new ReentrantLock());
    }

    public static ReentrantLock getPlayerOrderCreateLock(UUID playerId) {
        return LOCKS.computeIfAbsent("ordercreate:" + playerId, k -> new ReentrantLock());
    }

    public static void cleanup(String key) {
        // Removes the lock only when no thread holds it or is queued for it, so a later get for
        // the same key still finds the lock its holder has.
        LOCKS.computeIfPresent(key, (k, lock) -> lock.isLocked() || lock.hasQueuedThreads() ? lock : null);
    }

    public static void cleanupAuction(int auctionId) {
        cleanup("auction:" + auctionId);
    }

    public static void cleanupMailbox(UUID playerId) {
        cleanup("mailbox:" + playerId);
    }

    public static void cleanupPlayerOrderCreate(UUID playerId) {
        cleanup("ordercreate:" + playerId);
    }

    public static void cleanupBuyOrder(int orderId) {
        cleanup("buyorder:" + orderId);
    }

    public static ReentrantLock getSaleLimitLock(String materialName) {
        return LOCKS.computeIfAbsent("salelimit:" + materialName, k -> new ReentrantLock());
    }

    public static void cleanupSaleLimit(String materialName) {
        cleanup("salelimit:" + materialName);
    }

    /**
     * Waits up to 5 seconds; false means timed out or interrupted, and on interrupt the flag is
     * set again so callers further up can still see it.
     */
    public static boolean tryLockWithTimeout(ReentrantLock lock) {
        try {
            return lock.tryLock(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void clearAll() {
        // Removes every entry, held or not; a later get creates a new lock separate from any old
        // one still held.
        LOCKS.clear();
    }

    public static int activeLockCount() {
        return LOCKS.size();
    }

    /**
     * Applies the same idle test as cleanup to every entry and returns how many it removed.
     */
    public static int sweepIdleLocks() {
        // A one-element array, because the lambda cannot assign to a local int.
        final int[] removed = {0};
        LOCKS.entrySet().removeIf(entry -> {
            ReentrantLock lock = entry.getValue();
            if (!lock.isLocked() && !lock.hasQueuedThreads()) {
                removed[0]++;
                return true;
            }
            return false;
        });
        return removed[0];
    }
}
