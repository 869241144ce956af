/*
 * Declares the Room database file "hybrid.db" holding NotificationPushEntity rows, and hands out
 * one shared instance through getDatabase, from which callers reach the notification and topic
 * DAOs.
 */
package cc.quarovo.mangomallhybrid.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import app.db.dao.NotificationPushDao
import app.db.dao.TopicRegisterDao

import cc.quarovo.mangomallhybrid.local.entity.NotificationPushEntity
import converter.TopicConverter

@Database(
    entities = [NotificationPushEntity::class],
    version = 1
)
@TypeConverters(TopicConverter::class)
abstract class AppDataBase : RoomDatabase() {
    abstract fun getNotificationDao(): NotificationPushDao
    abstract fun getTopicDao(): TopicRegisterDao

    companion object {
        @Volatile
        private var instance: AppDataBase? = null

        fun getDatabase(
            context: Context
        ): AppDataBase {
            // Double-checked locking: the fast path reads the volatile field without a lock, and
            // the repeated null check inside the lock means two racing first callers build only
            // one database.
            return instance ?: synchronized(AppDataBase::class.java) {
                if (instance == null) {
                    // When the schema version changes without a migration, Room drops and
                    // recreates the tables and the stored rows are lost; queries are also allowed
                    // on the main thread.
                    instance = Room.databaseBuilder(
                        context,
                        AppDataBase::class.java,
                        "hybrid.db"
                    ).fallbackToDestructiveMigration()
                        .allowMainThreadQueries()
                        .build()
                }
                instance!!
            }
        }
    }
}
