/*
 * Stores, lists and deletes pushed notifications by id, with every call suspending.
 */
package app.db.dao

import cc.quarovo.mangomallhybrid.local.entity.NotificationPushEntity

interface NotificationPushDao {
    suspend fun insert(notification: NotificationPushEntity)

    suspend fun getAll(): List<NotificationPushEntity>

    suspend fun deleteById(notificationId: String)
}
