/*
 * Room access to the product table: lookups by id and by type, a replacing insert, and an update
 * of the purchasable flag. It also declares two transaction methods whose read-then-write bodies
 * live in DefaultImpls, so the read and the write run in one transaction.
 */
package com.rb.notifykeeper.billing.localdb;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

@Dao
public interface AugmentedSkuDetailsDao {

    @Query("SELECT * FROM AugmentedSkuDetails WHERE sku = :sku")
    AugmentedSkuDetails getById(String sku);

    /**
     * A LiveData query runs off the main thread and emits again after every change to the table.
     */
    @Query("SELECT * FROM AugmentedSkuDetails WHERE type = 'inapp'")
    LiveData<List<AugmentedSkuDetails>> getInappSkuDetails();

    @Query("SELECT * FROM AugmentedSkuDetails WHERE type = 'subs'")
    LiveData<List<AugmentedSkuDetails>> getSubscriptionSkuDetails();

    /**
     * With REPLACE, a row with the same sku is removed and this one is written in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AugmentedSkuDetails details);

    /**
     * Returns the same details it was given.
     */
    @Transaction
    SkuDetails insertOrUpdate(SkuDetails details);

    @Query("UPDATE AugmentedSkuDetails SET canPurchase = :canPurchase WHERE sku = :sku")
    void update(String sku, boolean canPurchase);

    @Transaction
    void insertOrUpdate(String sku, boolean canPurchase);

    /**
     * The bodies of the transaction methods, which the _Impl runs inside its transaction.
     */
    final class DefaultImpls {

        private DefaultImpls() {
        }

        /**
         * Stores the service's details of a product, keeping whether it can be bought when it is
         * already known; a new product can be bought.
         */
        public static SkuDetails insertOrUpdate(AugmentedSkuDetailsDao dao, SkuDetails details) {
            // Reads the existing row first, so that a refresh of the product details does not
            // reset the purchasable flag.
            AugmentedSkuDetails old = dao.getById(details.getSku());
            // Example: the first time premium is seen, old is null and canPurchase is true. If a
            // purchase has already set it to false, a later refresh keeps false.
            boolean canPurchase = old == null || old.getCanPurchase();
            dao.insert(new AugmentedSkuDetails(canPurchase, details.getSku(), details.getType(),
                    details.getPrice(), details.getTitle(), details.getDescription(),
                    details.getOriginalJson()));
            return details;
        }

        /**
         * Sets whether a product can be bought; a product not yet known is stored with its id only.
         */
        public static void insertOrUpdate(AugmentedSkuDetailsDao dao, String sku, boolean canPurchase) {
            // Updates only the flag when the row exists, so the service's product details stay
            // intact.
            if (dao.getById(sku) != null) {
                dao.update(sku, canPurchase);
            } else {
                // The row gets null type, price and text until the product details arrive and
                // replace it.
                dao.insert(new AugmentedSkuDetails(canPurchase, sku, null, null, null, null, null));
            }
        }
    }
}
