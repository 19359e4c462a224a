/*
 * Declares the cache of purchase history records in purchase_history_table. Each record is stored
 * as a CachedHistoryPurchase built from a PurchaseHistoryRecord, and records are found and removed
 * by their text form in the data column.
 */
package com.rb.notifykeeper.billing.localdb;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

@Dao
public interface PurchaseHistoryDao {

    @Query("SELECT * FROM purchase_history_table")
    List<CachedHistoryPurchase> getHistoryPurchases();

    @Transaction
    void insert(PurchaseHistoryRecord... purchases);

    @Insert
    void insert(CachedHistoryPurchase purchase);

    @Delete
    void delete(CachedHistoryPurchase... purchases);

    @Query("DELETE FROM purchase_history_table")
    void deleteAll();

    /**
     * Matches the whole data column, so only a row whose stored text equals this record's text is
     * removed.
     */
    @Query("DELETE FROM purchase_history_table WHERE data = :purchase")
    void delete(PurchaseHistoryRecord purchase);

    /**
     * The body of the transaction method, which the _Impl runs inside its transaction.
     */
    final class DefaultImpls {

        private DefaultImpls() {
        }

        /**
         * Stores each record once: an equal record already stored is replaced.
         */
        public static void insert(PurchaseHistoryDao dao, PurchaseHistoryRecord... purchases) {
            // Deleting before inserting also collapses duplicates within one call: a second equal
            // record removes the row the first one just added, leaving one. An empty array changes
            // nothing.
            for (PurchaseHistoryRecord purchase : purchases) {
                dao.delete(purchase);
                dao.insert(new CachedHistoryPurchase(purchase));
            }
        }
    }
}
