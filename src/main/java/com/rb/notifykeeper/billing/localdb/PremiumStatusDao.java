/*
 * Declares the premium status queries: an observable read of at most one row, and an insert that
 * replaces any row with the same id.
 */
package com.rb.notifykeeper.billing.localdb;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface PremiumStatusDao {

    @Query("SELECT * FROM premium_status LIMIT 1")
    LiveData<PremiumStatus> getPremiumStatus();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PremiumStatus status);
}
