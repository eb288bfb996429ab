package com.miveria.model;

/**
 * Transaction log action types.
 */
public enum TransactionAction {
    /**
     * ADMIN_CANCEL and ADMIN_RETURN record staff actions separately from owner CANCELLED.
     */
    CREATED, SOLD, CANCELLED, EXPIRED, ADMIN_CANCEL, ADMIN_RETURN
}
