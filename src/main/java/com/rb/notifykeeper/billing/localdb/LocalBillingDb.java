/*
 * The billing cache database, built lazily as one shared instance. It holds the three entity
 * tables and their DAOs, and registers the converter the history table needs.
 */
package com.rb.notifykeeper.billing.localdb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

/**
 * The billing cache: offered products, purchase history and the premium status.
 */
@Database(entities = {AugmentedSkuDetails.class, CachedHistoryPurchase.class, PremiumStatus.class},
        version = 1, exportSchema = false)
@TypeConverters(PurchaseTypeConverter.class)
public abstract class LocalBillingDb extends RoomDatabase {

    private static final String DATABASE_NAME = "purchase_db";

    // volatile is needed for the double-checked lock below, so a thread never sees a half-built
    // instance.
    private static volatile LocalBillingDb instance;

    public abstract AugmentedSkuDetailsDao skuDetailsDao();

    public abstract PurchaseHistoryDao purchaseHistoryDao();

    public abstract PremiumStatusDao premiumStatusDao();

    public static LocalBillingDb getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalBillingDb.class) {
                if (instance == null) {
                    // Uses the application context, so the shared instance does not hold on to an
                    // activity. When the version changes without a migration, the tables are
                    // dropped and rebuilt empty; the cache refills on the next billing connection,
                    // and premium reads as unset until then.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            LocalBillingDb.class, DATABASE_NAME)
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }
}
