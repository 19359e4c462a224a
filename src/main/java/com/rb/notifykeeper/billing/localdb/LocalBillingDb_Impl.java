/*
 * Opens the billing SQLite database through Room at schema version 1, creating the
 * AugmentedSkuDetails, purchase_history_table and premium_status tables on first open.
 * RoomOpenHelper drives the lifecycle: it calls createAllTables on a fresh file and then onCreate,
 * and on every open it calls onOpen, which records the database and starts change tracking before
 * any registered callbacks run. The invalidation tracker watches the three tables, so observable
 * queries re-run after writes. Each DAO getter builds its DAO once and then shares it, passing
 * this database so every DAO works on the same connection and transactions.
 */
package com.rb.notifykeeper.billing.localdb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * Room database for LocalBillingDb: creates the three tables and hands out one instance of each DAO.
 */
public final class LocalBillingDb_Impl extends LocalBillingDb {
    /**
     * Volatile so that the unsynchronized first null check in the getter sees a DAO fully built by
     * another thread. It stays null until the first getter call.
     */
    private volatile AugmentedSkuDetailsDao skuDetailsDao;

    private volatile PurchaseHistoryDao purchaseHistoryDao;

    private volatile PremiumStatusDao premiumStatusDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 given to the delegate is the schema version RoomOpenHelper compares with the
        // stored one. The first hash string passed below must equal the one written into
        // room_master_table, or the open-time schema check fails.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // sku is the primary key, so there is one row per SKU. canPurchase is stored as an
                // integer flag and is the only other NOT NULL column.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `AugmentedSkuDetails` (`canPurchase` INTEGER NOT NULL, `sku` TEXT NOT NULL, `type` TEXT, `price` TEXT, `title` TEXT, `description` TEXT, `originalJson` TEXT, PRIMARY KEY(`sku`))");
                // AUTOINCREMENT gives each cached purchase its own id. The data column holds the
                // text form that the DAO's delete matches on.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `purchase_history_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT)");
                // Keyed by id alone. PremiumStatus defaults its id to 1, so the DAO's REPLACE
                // inserts overwrite a single row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `premium_status` (`id` INTEGER NOT NULL, `entitled` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps the metadata table at one row holding this schema's
                // identity hash.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6f2b0c4e8a1d4f7e9b3c5a2d1e0f8a7c')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the three data tables are dropped. room_master_table stays and is rewritten
                // by the next createAllTables.
                _db.execSQL("DROP TABLE IF EXISTS `AugmentedSkuDetails`");
                _db.execSQL("DROP TABLE IF EXISTS `purchase_history_table`");
                _db.execSQL("DROP TABLE IF EXISTS `premium_status`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set before internalInitInvalidationTracker, which sets up change
                // tracking on this connection. Callbacks run last, so they see a fully set-up
                // database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }
        }, "6f2b0c4e8a1d4f7e9b3c5a2d1e0f8a7c", "0d9e1c2b3a4f5e6d7c8b9a0f1e2d3c4b");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow-table or view mappings are used. Only the table names listed here can be
        // observed, for example by the premium status LiveData.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0),
                "AugmentedSkuDetails", "purchase_history_table", "premium_status");
    }

    @Override
    public void clearAllTables() {
        // Room rejects this blocking call on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All three deletes commit together or not at all.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `AugmentedSkuDetails`");
            _db.execSQL("DELETE FROM `purchase_history_table`");
            _db.execSQL("DELETE FROM `premium_status`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint writes the deletions into the main
            // file, and VACUUM then shrinks it. VACUUM is skipped while an outer transaction is
            // still open, because SQLite refuses VACUUM inside a transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public AugmentedSkuDetailsDao skuDetailsDao() {
        // Double-checked locking: the lock is taken only while the DAO is still null. The second
        // check stops two threads that both saw null from building two instances.
        if (skuDetailsDao == null) {
            synchronized (this) {
                if (skuDetailsDao == null) {
                    skuDetailsDao = new AugmentedSkuDetailsDao_Impl(this);
                }
            }
        }
        return skuDetailsDao;
    }

    @Override
    public PurchaseHistoryDao purchaseHistoryDao() {
        // Same lazy single-instance pattern as skuDetailsDao, guarded by the same monitor.
        if (purchaseHistoryDao == null) {
            synchronized (this) {
                if (purchaseHistoryDao == null) {
                    purchaseHistoryDao = new PurchaseHistoryDao_Impl(this);
                }
            }
        }
        return purchaseHistoryDao;
    }

    @Override
    public PremiumStatusDao premiumStatusDao() {
        if (premiumStatusDao == null) {
            synchronized (this) {
                if (premiumStatusDao == null) {
                    premiumStatusDao = new PremiumStatusDao_Impl(this);
                }
            }
        }
        return premiumStatusDao;
    }
}
