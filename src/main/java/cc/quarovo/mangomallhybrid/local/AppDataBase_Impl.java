/*
 * Builds the database's open helper, which creates notification_table and TopicRegisterEntity in a
 * fresh file, and hands out one DAO implementation of each kind. Room calls createOpenHelper and
 * createInvalidationTracker while it builds the database. onOpen stores the opened database and
 * starts change tracking on the two tables. Each DAO getter creates its implementation on the
 * first call and reuses it afterwards. clearAllTables empties both tables in one transaction.
 */
package cc.quarovo.mangomallhybrid.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.db.dao.NotificationPushDao;
import app.db.dao.NotificationPushDaoImpl;
import app.db.dao.TopicRegisterDao;
import app.db.dao.TopicRegisterDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of AppDataBase, written in the shape of Room 2.6.1's generated code (Room
 * loads it by name): the two tables the DAO implementations use.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDataBase_Impl extends AppDataBase {
  private volatile NotificationPushDao _notificationPushDao;

  private volatile TopicRegisterDao _topicRegisterDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 1. RoomOpenHelper checks the identity hash passed below against the one kept
    // in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // notificationId is the primary key, so no two rows share an id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `notification_table` (`count` INTEGER NOT NULL, `notificationId` TEXT NOT NULL, PRIMARY KEY(`notificationId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `TopicRegisterEntity` (`topicsDefaultArrayList` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row for id 42, however often this runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5b0c7f3e6a9d41c28e1f0a7b3c6d9e21')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only the two data tables are dropped, and room_master_table stays.
        db.execSQL("DROP TABLE IF EXISTS `notification_table`");
        db.execSQL("DROP TABLE IF EXISTS `TopicRegisterEntity`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stored before the tracker is set up, because the tracker runs against this database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5b0c7f3e6a9d41c28e1f0a7b3c6d9e21", "9e1d2c3b4a5f60718293a4b5c6d7e8f9");
    // The file name comes from the builder's configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Tracks changes to both tables. The empty maps mean there are no shadow tables and no views.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "notification_table", "TopicRegisterEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Runs as one transaction, so either both tables are emptied or, on failure, neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `notification_table`");
      _db.execSQL("DELETE FROM `TopicRegisterEntity`");
      super.setTransactionSuccessful();
    } finally {
      // Because endTransaction sits in finally, it commits only if setTransactionSuccessful was
      // reached and otherwise rolls back.
      super.endTransaction();
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO maps to the converter classes its implementation reports, and Room then expects the
    // builder to supply them.
    _typeConvertersMap.put(NotificationPushDao.class, NotificationPushDaoImpl.requiredConverters());
    _typeConvertersMap.put(TopicRegisterDao.class, TopicRegisterDaoImpl.requiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Declares no auto-migration specs and no migrations.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public NotificationPushDao getNotificationDao() {
    // Double-checked locking: the lock is taken only while the field is still null. At most one
    // implementation is built, and later calls skip the lock.
    if (_notificationPushDao == null) {
      synchronized (this) {
        if (_notificationPushDao == null) {
          _notificationPushDao = new NotificationPushDaoImpl(this);
        }
      }
    }
    return _notificationPushDao;
  }

  @Override
  public TopicRegisterDao getTopicDao() {
    if (_topicRegisterDao == null) {
      synchronized (this) {
        if (_topicRegisterDao == null) {
          _topicRegisterDao = new TopicRegisterDaoImpl(this);
        }
      }
    }
    return _topicRegisterDao;
  }
}
