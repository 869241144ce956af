/*
 * Stores notification rows, each a count and a nullable notification id, in notification_table
 * through Room, with every method returning its result through a coroutine Continuation via
 * CoroutinesRoom.execute. The constructor builds the insert adapter and the shared DELETE
 * statements once, and the methods reuse them. Insert and deleteById open and close their own
 * transaction inside the Callable, while getAll reads without one and maps each cursor row into a
 * new entity. The bind order in the adapter (count at 1, notificationId at 2) must match the
 * column list in its INSERT text.
 */
package app.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import cc.quarovo.mangomallhybrid.local.entity.NotificationPushEntity;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

/**
 * NotificationPushEntity 的資料存取實作，以 suspend 方式存取 Room。
 */
@SuppressWarnings({"unchecked", "deprecation", "KotlinInternal", "cast"})
public final class NotificationPushDaoImpl implements NotificationPushDao {
    // Database that every query, statement and transaction in this class goes through.
    public final RoomDatabase __db;

    // Binds one entity into the INSERT OR REPLACE statement; created once here and reused by every
    // insert call.
    public final EntityInsertionAdapter<NotificationPushEntity> __insertionAdapterOfNotificationPushEntity;

    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    // Compiled DELETE by notificationId, shared between calls; each acquire must be paired with a
    // release so the statement can be handed out again.
    public final SharedSQLiteStatement __preparedStmtOfDeleteById;

    public NotificationPushDaoImpl(RoomDatabase __db) {
        super();
        this.__db = __db;
        this.__insertionAdapterOfNotificationPushEntity = new EntityInsertionAdapter<NotificationPushEntity>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, NotificationPushEntity value) {
                // Placeholder 1 is count and 2 is notificationId, in the order of the column list
                // in createQuery below.
                statement.bindLong(1, value.getCount());
                // A null id is written as SQL NULL in the notificationId column.
                if (value.getNotificationId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getNotificationId());
                }
            }

            @Override
            public String createQuery() {
                // INSERT OR REPLACE overwrites a conflicting row instead of failing.
                return "INSERT OR REPLACE INTO `notification_table` (`count`,`notificationId`) VALUES (?,?)";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM notification_table";
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM notification_table WHERE notificationId=?";
            }
        };
    }

    @Override
    public Object insert(final NotificationPushEntity notification,
            Continuation<? super Unit> $completion) {
        // The true flag tells Room this is a write run in a transaction; the Callable's return
        // value resumes $completion.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                // If the insert throws, setTransactionSuccessful is skipped, but endTransaction in the
                // finally block still runs.
                try {
                    __insertionAdapterOfNotificationPushEntity.insert(notification);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getAll(
            final Continuation<? super List<NotificationPushEntity>> $completion) {
        final String _sql = "SELECT * FROM notification_table";
        // The query takes zero bind arguments; it is taken from Room's pool and must be released,
        // which the finally block below does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Lets cancelling the calling coroutine cancel the running query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NotificationPushEntity>>() {
            @Override
            public List<NotificationPushEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column positions are looked up by name once, before the loop; a missing
                    // column throws instead of reading the wrong field.
                    final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
                    final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationId");
                    // Presized to the row count; an empty table yields an empty list, not null.
                    final List<NotificationPushEntity> _result = new ArrayList<NotificationPushEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final NotificationPushEntity _item;
                        final int _tmpCount;
                        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                        final String _tmpNotificationId;
                        // A NULL id stays null in the entity rather than being read as a string.
                        if (_cursor.isNull(_cursorIndexOfNotificationId)) {
                            _tmpNotificationId = null;
                        } else {
                            _tmpNotificationId = _cursor.getString(_cursorIndexOfNotificationId);
                        }
                        _item = new NotificationPushEntity(_tmpCount, _tmpNotificationId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing the cursor and releasing the query run even when mapping a row
                    // throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteById(final String notificationId,
            Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
                // Binding happens before beginTransaction. The statement is released after
                // endTransaction, even on failure.
                if (notificationId == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindString(1, notificationId);
                }
                __db.beginTransaction();
                try {
                    // Deletes every row whose id equals the argument; for a null argument the
                    // condition is notificationId = NULL, which SQL never treats as true, so no
                    // row is deleted.
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfDeleteById.release(_stmt);
                }
            }
        }, $completion);
    }

    // No type converters are needed, since the entity maps to an int and a string column.
    public static List<Class<?>> requiredConverters() {
        return Collections.emptyList();
    }
}
