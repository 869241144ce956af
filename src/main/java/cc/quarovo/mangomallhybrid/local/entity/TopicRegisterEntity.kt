/*
 * Holds a mutable list of NotificationArrayBean topic entries.
 */
package cc.quarovo.mangomallhybrid.local.entity

import cc.quarovo.mangomallhybrid.pojo.NotificationArrayBean

data class TopicRegisterEntity
    (
    var topicsDefaultArrayList: List<NotificationArrayBean>
)
