/*
 * Implements AugmentedSkuDetailsDao over the Room table AugmentedSkuDetails, which holds a sku
 * with a purchasable flag, its type, price, title, description and raw JSON. Writes go through a
 * prepared INSERT OR REPLACE adapter and a pooled UPDATE statement, each run between
 * beginTransaction and endTransaction so a thrown exception rolls back. getById reads one row
 * synchronously. The in-app and subscription queries return LiveData that Room's invalidation
 * tracker re-runs whenever the table changes. Both insertOrUpdate overloads wrap the interface's
 * default logic in one transaction so all of its reads and writes commit together.
 */
package com.rb.notifykeeper.billing.localdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class AugmentedSkuDetailsDao_Impl implements AugmentedSkuDetailsDao {

    private final RoomDatabase database;

    /**
     * Reused for every insert; under REPLACE, a row that collides with an existing unique key is
     * overwritten rather than rejected.
     */
    private final EntityInsertionAdapter<AugmentedSkuDetails> insertionAdapter;

    /**
     * Pooled statement for update: acquire hands one out and release returns it to the pool.
     */
    private final SharedSQLiteStatement updateStatement;

    public AugmentedSkuDetailsDao_Impl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<AugmentedSkuDetails>(database) {
            public String createQuery() {
                return "INSERT OR REPLACE INTO `AugmentedSkuDetails`" +
                        " (`canPurchase`,`sku`,`type`,`price`,`title`,`description`,`originalJson`)" +
                        " VALUES (?,?,?,?,?,?,?)";
            }

            // Binds parameters 1 to 7 in the column order listed in the query; canPurchase is
            // stored as 1 or 0, and each null string binds SQL NULL.
            public void bind(SupportSQLiteStatement stmt, AugmentedSkuDetails value) {
                stmt.bindLong(1, value.getCanPurchase() ? 1L : 0L);
                if (value.getSku() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getSku());
                }
                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }
                if (value.getPrice() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPrice());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getTitle());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getDescription());
                }
                if (value.getOriginalJson() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getOriginalJson());
                }
            }
        };
        this.updateStatement = new SharedSQLiteStatement(database) {
            public String createQuery() {
                // Parameter 1 is the new flag and parameter 2 is the sku to match.
                String _query = "UPDATE AugmentedSkuDetails SET canPurchase = ?" + " WHERE sku = ?";
                return _query;
            }
        };
    }

    /**
     * Returns the first matching row, or null when there is none; a null sku binds NULL, and
     * because sku = NULL is never true in SQL, that lookup finds nothing.
     */
    public AugmentedSkuDetails getById(String sku) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM AugmentedSkuDetails WHERE sku = ?", 1);
        if (sku == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, sku);
        }

        // Room throws here if a suspending transaction is open, so this blocking read stays out of
        // one.
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        try {

            // Indexes are resolved by name once, so the reads below do not depend on the column
            // order of SELECT *; a missing column throws.
            int _cursorIndexOfCanPurchase = CursorUtil.getColumnIndexOrThrow(_cursor, "canPurchase");
            int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
            int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            int _cursorIndexOfOriginalJson = CursorUtil.getColumnIndexOrThrow(_cursor, "originalJson");

            AugmentedSkuDetails _result;

            if (_cursor.moveToFirst()) {

                // Any nonzero integer reads as true, matching the 1 or 0 written on insert.
                boolean _tmpcanPurchase = _cursor.getInt(_cursorIndexOfCanPurchase) != 0;

                String _tmpsku;

                _tmpsku = _cursor.getString(_cursorIndexOfSku);

                String _tmptype;

                _tmptype = _cursor.getString(_cursorIndexOfType);

                String _tmpprice;

                _tmpprice = _cursor.getString(_cursorIndexOfPrice);

                String _tmptitle;

                _tmptitle = _cursor.getString(_cursorIndexOfTitle);

                String _tmpdescription;

                _tmpdescription = _cursor.getString(_cursorIndexOfDescription);

                String _tmporiginalJson;

                _tmporiginalJson = _cursor.getString(_cursorIndexOfOriginalJson);

                _result = new AugmentedSkuDetails(_tmpcanPurchase, _tmpsku, _tmptype, _tmpprice, _tmptitle, _tmpdescription, _tmporiginalJson);
            } else {

                _result = null;
            }

            return _result;

        } finally {

            // The cursor and the pooled query are both released whether the read returns or
            // throws.
            _cursor.close();

            _statement.release();

        }

    }

    /**
     * Returns LiveData whose Callable re-runs this query each time Room marks the
     * AugmentedSkuDetails table invalidated while it is observed; the false argument runs the
     * query outside a transaction.
     */
    public LiveData<List<AugmentedSkuDetails>> getInappSkuDetails() {

        // Takes no bind arguments because the type filter is a literal in the SQL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM AugmentedSkuDetails" + " WHERE type = 'inapp'", 0);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"AugmentedSkuDetails"}, false, new Callable<List<AugmentedSkuDetails>>() {

            public List<AugmentedSkuDetails> call() throws Exception {

                Cursor _cursor = DBUtil.query(AugmentedSkuDetailsDao_Impl.this.database, _statement, false, null);

                try {

                    int _cursorIndexOfCanPurchase = CursorUtil.getColumnIndexOrThrow(_cursor, "canPurchase");
                    int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
                    int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    int _cursorIndexOfOriginalJson = CursorUtil.getColumnIndexOrThrow(_cursor, "originalJson");

                    // Sized to the row count; an empty table yields an empty list, not null.
                    List<AugmentedSkuDetails> _result = new ArrayList<AugmentedSkuDetails>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        AugmentedSkuDetails _item;
                        boolean _tmpcanPurchase = _cursor.getInt(_cursorIndexOfCanPurchase) != 0;

                        String _tmpsku;

                        _tmpsku = _cursor.getString(_cursorIndexOfSku);

                        String _tmptype;

                        _tmptype = _cursor.getString(_cursorIndexOfType);

                        String _tmpprice;

                        _tmpprice = _cursor.getString(_cursorIndexOfPrice);

                        String _tmptitle;

                        _tmptitle = _cursor.getString(_cursorIndexOfTitle);

                        String _tmpdescription;

                        _tmpdescription = _cursor.getString(_cursorIndexOfDescription);

                        String _tmporiginalJson;

                        _tmporiginalJson = _cursor.getString(_cursorIndexOfOriginalJson);

                        _item = new AugmentedSkuDetails(_tmpcanPurchase, _tmpsku, _tmptype, _tmpprice, _tmptitle, _tmpdescription, _tmporiginalJson);

                        _result.add(_item);

                    }

                    return _result;

                } finally {
                    _cursor.close();
                }

            }

            // The query object is shared by every re-run of call, so it is released only when this
            // Callable is collected, not after each query.
            protected void finalize() {
                _statement.release();
            }

        });

    }

    /**
     * Same as getInappSkuDetails, except rows are filtered to type 'subs'.
     */
    public LiveData<List<AugmentedSkuDetails>> getSubscriptionSkuDetails() {

        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM AugmentedSkuDetails" + " WHERE type = 'subs'", 0);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"AugmentedSkuDetails"}, false, new Callable<List<AugmentedSkuDetails>>() {

            public List<AugmentedSkuDetails> call() throws Exception {

                Cursor _cursor = DBUtil.query(AugmentedSkuDetailsDao_Impl.this.database, _statement, false, null);

                try {

                    int _cursorIndexOfCanPurchase = CursorUtil.getColumnIndexOrThrow(_cursor, "canPurchase");
                    int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
                    int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    int _cursorIndexOfOriginalJson = CursorUtil.getColumnIndexOrThrow(_cursor, "originalJson");

                    // One item per row in cursor order; no rows gives an empty list.
                    List<AugmentedSkuDetails> _result = new ArrayList<AugmentedSkuDetails>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        AugmentedSkuDetails _item;
                        boolean _tmpcanPurchase = _cursor.getInt(_cursorIndexOfCanPurchase) != 0;

                        String _tmpsku;

                        _tmpsku = _cursor.getString(_cursorIndexOfSku);

                        String _tmptype;

                        _tmptype = _cursor.getString(_cursorIndexOfType);

                        String _tmpprice;

                        _tmpprice = _cursor.getString(_cursorIndexOfPrice);

                        String _tmptitle;

                        _tmptitle = _cursor.getString(_cursorIndexOfTitle);

                        String _tmpdescription;

                        _tmpdescription = _cursor.getString(_cursorIndexOfDescription);

                        String _tmporiginalJson;

                        _tmporiginalJson = _cursor.getString(_cursorIndexOfOriginalJson);

                        _item = new AugmentedSkuDetails(_tmpcanPurchase, _tmpsku, _tmptype, _tmpprice, _tmptitle, _tmpdescription, _tmporiginalJson);

                        _result.add(_item);
                    }

                    return _result;

                } finally {
                    _cursor.close();
                }

            }

            // Released on collection for the same reason as in the in-app query.
            protected void finalize() {
                _statement.release();
            }

        });

    }

    /**
     * Inserts or replaces one row in its own transaction; setTransactionSuccessful is reached only
     * if the insert does not throw, and otherwise endTransaction rolls the insert back.
     */
    public void insert(AugmentedSkuDetails details) {

        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {

            this.insertionAdapter.insert(details);
            this.database.setTransactionSuccessful();

        } finally {

            this.database.endTransaction();

        }

    }

    /**
     * Runs the interface's default insertOrUpdate inside one transaction and returns what that
     * default returns; if it throws, everything it wrote is rolled back.
     */
    public SkuDetails insertOrUpdate(SkuDetails details) {

        this.database.beginTransaction();

        try {

            SkuDetails _result = AugmentedSkuDetailsDao.DefaultImpls.insertOrUpdate(this, details);

            this.database.setTransactionSuccessful();

            return _result;

        } finally {

            this.database.endTransaction();
        }
    }

    /**
     * Sets canPurchase for one sku; if no row has that sku, the statement affects zero rows and
     * nothing changes.
     */
    public void update(String sku, boolean canPurchase) {

        this.database.assertNotSuspendingTransaction();

        SupportSQLiteStatement _stmt = this.updateStatement.acquire();
        _stmt.bindLong(1, canPurchase ? 1L : 0L);
        if (sku == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, sku);
        }

        // The statement is bound before the transaction opens, so only the execution itself is
        // inside it.
        this.database.beginTransaction();

        try {

            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();

        } finally {

            this.database.endTransaction();

            // Released after endTransaction in the finally block, so the pooled statement goes
            // back even when the update throws.
            this.updateStatement.release(_stmt);

        }

    }

    /**
     * Same transactional wrapping as the other overload, around the default logic that takes only
     * a sku and a flag.
     */
    public void insertOrUpdate(String sku, boolean canPurchase) {

        this.database.beginTransaction();

        try {

            AugmentedSkuDetailsDao.DefaultImpls.insertOrUpdate(this, sku, canPurchase);
            this.database.setTransactionSuccessful();

        } finally {

            this.database.endTransaction();

        }

    }
}
