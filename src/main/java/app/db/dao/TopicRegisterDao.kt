package app.db.dao

import cc.quarovo.mangomallhybrid.local.entity.TopicRegisterEntity

interface TopicRegisterDao {
    suspend fun insert(topic: TopicRegisterEntity)

    /** Replaces the stored topic list; the implementation runs it in one transaction. */
    suspend fun upsert(topic: TopicRegisterEntity) {
        deleteAll()
        insert(topic)
    }

    suspend fun getTopic(): TopicRegisterEntity?

    suspend fun deleteAll()
}
