/*
 * Keeps one list of NotificationArrayBean topics in the TopicRegisterEntity table by turning the
 * list into a single text value with TopicConverter on write and parsing it back on read. The
 * constructor builds the insert and update adapters and the delete-all statement once, and each
 * public method hands a Callable to CoroutinesRoom.execute, with writes wrapped in a begin,
 * mark-successful, end transaction. getTopic reads only the first row and yields null for an empty
 * table. upsert runs the interface's default implementation inside one Room transaction, with this
 * DAO passed in as the receiver.
 */
package app.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import cc.quarovo.mangomallhybrid.local.entity.TopicRegisterEntity;
import cc.quarovo.mangomallhybrid.pojo.NotificationArrayBean;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import converter.TopicConverter;

/**
 * TopicRegisterEntity 的資料存取實作，以 suspend 方式存取 Room。
 */
@SuppressWarnings({"unchecked", "deprecation", "KotlinInternal", "cast"})
public final class TopicRegisterDaoImpl implements TopicRegisterDao {
    // One converter serves both writing in the adapters and reading in getTopic, so the stored
    // text and the parsed text always go through the same instance.
    public final TopicConverter __topicConverter;

    // Database that every query, statement and transaction in this class goes through.
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<TopicRegisterEntity> __insertionAdapterOfTopicRegisterEntity;

    public final EntityDeletionOrUpdateAdapter<TopicRegisterEntity> __updateAdapterOfTopicRegisterEntity;

    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public TopicRegisterDaoImpl(RoomDatabase __db) {
        super();
        this.__topicConverter = new TopicConverter();
        this.__db = __db;
        this.__insertionAdapterOfTopicRegisterEntity = new EntityInsertionAdapter<TopicRegisterEntity>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, TopicRegisterEntity value) {
                // The list is stored as the converter's text; a null result is stored as SQL NULL
                // in the only column.
                final String _tmp = __topicConverter.listToString(value.getTopicsDefaultArrayList());
                if (_tmp == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, _tmp);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `TopicRegisterEntity` (`topicsDefaultArrayList`) VALUES (?)";
            }
        };
        this.__updateAdapterOfTopicRegisterEntity = new EntityDeletionOrUpdateAdapter<TopicRegisterEntity>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, TopicRegisterEntity value) {
                // The same converted text fills both the SET value at index 1 and the WHERE key at
                // index 2, so the row matched is the one whose stored text equals the entity's.
                final String _tmp = __topicConverter.listToString(value.getTopicsDefaultArrayList());
                if (_tmp == null) {
                    // With null text the WHERE clause compares against NULL, which never matches
                    // in SQL, so the update changes no row.
                    statement.bindNull(1);
                    statement.bindNull(2);
                } else {
                    statement.bindString(1, _tmp);
                    statement.bindString(2, _tmp);
                }
            }

            @Override
            public String createQuery() {
                // OR REPLACE resolves a constraint conflict raised by the update by replacing the
                // conflicting row instead of failing.
                return "UPDATE OR REPLACE `TopicRegisterEntity` SET `topicsDefaultArrayList` = ? WHERE `topicsDefaultArrayList` = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM TopicRegisterEntity";
            }
        };
    }

    @Override
    public Object insert(final TopicRegisterEntity topic, Continuation<? super Unit> $completion
    ) {
        // The true flag marks a write; the transaction below makes the insert commit or roll back
        // as a unit.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfTopicRegisterEntity.insert(topic);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    // withTransaction takes a suspending block, so the default upsert can make suspend calls on
    // this DAO that all share one transaction.
    @Override
    public Object upsert(final TopicRegisterEntity topic,
                         Continuation<? super Unit> $completion) {
        // 在交易中執行介面預設的 upsert 實作
        return RoomDatabaseKt.withTransaction(__db, __cont -> TopicRegisterDao.DefaultImpls.upsert(TopicRegisterDaoImpl.this, topic, __cont), $completion);
    }

    @Override
    public Object getTopic(
            Continuation<? super TopicRegisterEntity> $completion) {
        final String _sql = "SELECT * FROM TopicRegisterEntity";
        // The query takes zero bind arguments; it is taken from Room's pool and released in the
        // finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TopicRegisterEntity>() {
            @Override
            public TopicRegisterEntity call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // The column index is resolved before the cursor moves, so a table without
                    // this column throws even when it has no rows.
                    final int _cursorIndexOfTopicsDefaultArrayList = CursorUtil.getColumnIndexOrThrow(_cursor, "topicsDefaultArrayList");
                    final TopicRegisterEntity _result;
                    // Only the first row is read and any later rows are ignored; an empty table
                    // makes the call return null.
                    if (_cursor.moveToFirst()) {
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfTopicsDefaultArrayList)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfTopicsDefaultArrayList);
                        }
                        final List<NotificationArrayBean> _tmpTopicsDefaultArrayList;
                        // The stored text, or null, is turned back into the bean list by the same
                        // converter instance that wrote it.
                        _tmpTopicsDefaultArrayList = __topicConverter.stringToList(_tmp);
                        _result = new TopicRegisterEntity(_tmpTopicsDefaultArrayList);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closing the cursor and releasing the query run even if parsing the stored
                    // text throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is acquired before beginTransaction and released after
                // endTransaction, even if the delete throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
                __db.beginTransaction();
                try {
                    // Removes every row, so a following getTopic returns null until the next
                    // insert.
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfDeleteAll.release(_stmt);
                }
            }
        }, $completion);
    }

    // Returns an empty list; the TopicConverter used here is built directly in the constructor.
    public static List<Class<?>> requiredConverters() {
        return Collections.emptyList();
    }
}
