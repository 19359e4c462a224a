/*
 * Room entity for the premium_status row: an immutable entitled flag plus an id that defaults to
 * 1, so storing a new status replaces the old one instead of adding a row.
 */
package com.rb.notifykeeper.billing.localdb;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Whether premium is entitled. The table holds one row: every status has the same id.
 */
@Entity(tableName = "premium_status")
public class PremiumStatus {
    @PrimaryKey
    private int id = 1;
    private final boolean entitled;

    public PremiumStatus(boolean entitled) {
        this.entitled = entitled;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean getEntitled() {
        return entitled;
    }
}
