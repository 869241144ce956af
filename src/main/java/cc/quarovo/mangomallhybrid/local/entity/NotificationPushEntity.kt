/*
 * Room row keyed by a caller-supplied notification ID, with a count defaulting to 0.
 */
package cc.quarovo.mangomallhybrid.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class NotificationPushEntity
    (

    val count: Int = 0,
    @PrimaryKey(autoGenerate = false)
    val notificationId: String

) {
}
