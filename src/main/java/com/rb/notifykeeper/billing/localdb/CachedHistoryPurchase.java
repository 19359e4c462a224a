/*
 * Room row for one purchase-history record. The record is stored as one column through the
 * database's type converter, and the key is generated on insert.
 */
package com.rb.notifykeeper.billing.localdb;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.android.billingclient.api.PurchaseHistoryRecord;

/**
 * One record of the purchase history, stored in purchase_history_table.
 */
@Entity(tableName = "purchase_history_table")
public class CachedHistoryPurchase {
    /**
     * Stays 0 until insert. autoGenerate lets Room assign the key, so every insert adds a row
     * instead of replacing one.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    /**
     * Stored in a single column through PurchaseTypeConverter, which LocalBillingDb registers.
     */
    private final PurchaseHistoryRecord data;

    public CachedHistoryPurchase(PurchaseHistoryRecord data) {
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public PurchaseHistoryRecord getData() {
        return data;
    }
}
