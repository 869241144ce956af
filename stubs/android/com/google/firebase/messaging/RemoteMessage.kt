package com.google.firebase.messaging

import android.os.Bundle

/**
 * Stand-in for Firebase's RemoteMessage: reads a delivered message from the extras the push
 * server sends. "from", "collapse_key", "google.message_id" and "message_type" describe the
 * message, "gcm.notification.title" / "gcm.notification.body" are its notification part, and
 * every other string is its data.
 */
class RemoteMessage(private val bundle: Bundle) {

    val from: String? get() = bundle.getString("from")

    val collapseKey: String? get() = bundle.getString("collapse_key")

    val messageId: String? get() = bundle.getString("google.message_id")

    val messageType: String? get() = bundle.getString("message_type")

    val data: Map<String, String>
        get() = bundle.keySet()
            .filter { it !in RESERVED && !it.startsWith("google.") && !it.startsWith("gcm.") }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()

    val notification: Notification?
        get() {
            val title = bundle.getString("gcm.notification.title")
            val body = bundle.getString("gcm.notification.body")
            return if (title == null && body == null) null else Notification(title, body)
        }

    override fun toString() = "RemoteMessage(from=$from, messageId=$messageId, data=$data)"

    class Notification(val title: String?, val body: String?)

    private companion object {
        val RESERVED = setOf("from", "collapse_key", "message_type")
    }
}
