/*
 * Stores billing purchase-history records in `purchase_history_table` through Room, one row per
 * record: an integer id plus a text `data` column produced by PurchaseTypeConverter. The
 * constructor prepares reusable insert and delete statements once. Each write opens a transaction
 * on the shared RoomDatabase, runs one of those statements, marks success and ends the
 * transaction, so an exception rolls the write back. The read method selects every row and
 * rebuilds a CachedHistoryPurchase from the decoded text and the stored id.
 */
package com.rb.notifykeeper.billing.localdb;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseHistoryDao_Impl implements PurchaseHistoryDao {
    private final RoomDatabase database;

    /**
     * One converter serves the insert binding, the delete-by-data lookup and the read path, so
     * matching by data works only while equal records encode to identical text.
     */
    private final PurchaseTypeConverter converter = new PurchaseTypeConverter();

    private final EntityInsertionAdapter<CachedHistoryPurchase> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<CachedHistoryPurchase> deleteOrUpdateAdapter;

    private final SharedSQLiteStatement deleteAllStatement;

    private final SharedSQLiteStatement deleteByDataStatement;

    public PurchaseHistoryDao_Impl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<CachedHistoryPurchase>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) binds NULL for an id of 0, so a not-yet-saved entity gets a key
                // chosen by SQLite instead of a literal 0; OR ABORT makes an insert with an
                // existing id throw rather than overwrite.
                return "INSERT OR ABORT INTO `purchase_history_table` (`id`,`data`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CachedHistoryPurchase value) {
                stmt.bindLong(1, value.getId());
                final String _tmp = converter.toString(value.getData());
                // A null conversion result is stored as SQL NULL.
                if (_tmp == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmp);
                }
            }
        };
        this.deleteOrUpdateAdapter = new EntityDeletionOrUpdateAdapter<CachedHistoryPurchase>(database) {
            @Override
            public String createQuery() {
                // Deletion matches on id alone; the data column plays no part.
                return "DELETE FROM `purchase_history_table` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CachedHistoryPurchase value) {
                stmt.bindLong(1, value.getId());
            }
        };
        // Shared statements are compiled once and handed out through acquire/release, so each
        // acquire must be paired with a release.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM purchase_history_table";
                return _query;
            }
        };
        this.deleteByDataStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM purchase_history_table WHERE data = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(final PurchaseHistoryRecord... purchases) {
        database.beginTransaction();
        try {
            // Delegates to the interface's default body; any writes it makes join this outer
            // transaction, so the batch commits together or, on an exception, not at all.
            PurchaseHistoryDao.DefaultImpls.insert(PurchaseHistoryDao_Impl.this, purchases);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insert(final CachedHistoryPurchase purchase) {
        // Fails fast when the calling thread is inside a coroutine-based Room transaction, where
        // this blocking call is not allowed.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(purchase);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void delete(final CachedHistoryPurchase... purchases) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Binds and runs the id delete once per entity within this one transaction; ids with
            // no row are skipped, and an empty array deletes nothing.
            deleteOrUpdateAdapter.handleMultiple(purchases);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Released after endTransaction in the finally block, so the statement returns to the
            // pool even when the delete throws.
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public void delete(PurchaseHistoryRecord purchase) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteByDataStatement.acquire();
        int _argIndex = 1;
        // Rows match only by exact text equality with the converted record. A null conversion
        // binds NULL, and `data = NULL` is never true in SQL, so nothing is deleted then.
        final String _tmp = converter.toString(purchase);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp);
        }
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteByDataStatement.release(_stmt);
        }
    }

    @Override
    public List<CachedHistoryPurchase> getHistoryPurchases() {
        final String _sql = "SELECT * FROM purchase_history_table";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Column positions are looked up once by name; if either column is missing, the lookup
            // throws.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            // Sized from the row count; an empty table yields an empty list, not null.
            final List<CachedHistoryPurchase> _result = new ArrayList<CachedHistoryPurchase>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final PurchaseHistoryRecord _item_1;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfData);
                _item_1 = converter.toPurchaseHistoryRecord(_tmp);
                final CachedHistoryPurchase _item;
                // The entity is built from the decoded record only; its id is read separately and
                // set afterwards.
                _item = new CachedHistoryPurchase(_item_1);
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor and the pooled query are released on every path, including decoding
            // failures.
            _cursor.close();
            _statement.release();
        }
    }
}
