/*
 * Implements PremiumStatusDao against the shared Room database. Writes bind a PremiumStatus into
 * an INSERT OR REPLACE statement inside a transaction. Reads hand the invalidation tracker a query
 * callable, so the returned LiveData re-runs it whenever premium_status changes and emits the
 * current row or null.
 */
package com.rb.notifykeeper.billing.localdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

/**
 * Room DAO for premium_status. The row always has id 1, so an insert replaces the one status.
 */
public final class PremiumStatusDao_Impl implements PremiumStatusDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<PremiumStatus> insertionAdapter;

    public PremiumStatusDao_Impl(RoomDatabase database) {
        this.database = database;
        // Built once per DAO instance, so every insert goes through this one adapter and its
        // statement.
        this.insertionAdapter = new EntityInsertionAdapter<PremiumStatus>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `premium_status` (`id`,`entitled`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PremiumStatus value) {
                // Column 1 is id and column 2 is entitled, matching the placeholder order in
                // createQuery. The boolean is stored as 1 or 0.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getEntitled() ? 1L : 0L);
            }
        };
    }

    @Override
    public void insert(final PremiumStatus status) {
        // Room rejects this blocking call inside a suspending transaction. The explicit
        // transaction commits the replace as one unit.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(status);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Null while no status is stored.
     */
    @Override
    public LiveData<PremiumStatus> getPremiumStatus() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM premium_status LIMIT 1", 0);
        // The false flag runs the callable outside a transaction. Because the LiveData is tied to
        // premium_status, every insert there triggers a fresh query on an active observer.
        return database.getInvalidationTracker().createLiveData(new String[]{"premium_status"}, false, new Callable<PremiumStatus>() {
            @Override
            public PremiumStatus call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Columns are found by name, so the mapping holds whatever column order SELECT
                    // * returns.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfEntitled = CursorUtil.getColumnIndexOrThrow(_cursor, "entitled");
                    final PremiumStatus _result;
                    if (_cursor.moveToFirst()) {
                        // Any nonzero stored value reads as entitled: 1 gives true and 0 gives
                        // false. The id is set afterwards because the constructor only takes
                        // entitled.
                        _result = new PremiumStatus(_cursor.getInt(_cursorIndexOfEntitled) != 0);
                        _result.setId(_cursor.getInt(_cursorIndexOfId));
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
