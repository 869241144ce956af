package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Stand-in for the Firebase Cloud Messaging client: Google's push servers can't be reached here.
 * This device's registration token and its topic subscriptions are kept for real, and every call
 * answers with a completed Task, as the client does once the server has replied.
 */
class FirebaseMessaging private constructor() {

    private val registrationToken = UUID.randomUUID().toString()

    private val topics = linkedSetOf<String>()

    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    /** The topics this device is subscribed to now. */
    val subscribedTopics: Set<String>
        get() = synchronized(topics) { topics.toSet() }

    fun subscribeToTopic(topic: String): Task<Void> = change(topic) { topics.add(it) }

    fun unsubscribeFromTopic(topic: String): Task<Void> = change(topic) { topics.remove(it) }

    // A topic name the server would refuse fails the task and changes nothing.
    private fun change(topic: String, action: (String) -> Unit): Task<Void> {
        val name = topic.removePrefix("/topics/")
        if (!TOPIC_NAME.matches(name)) {
            return Tasks.forException(IllegalArgumentException("Invalid topic name: $topic"))
        }
        synchronized(topics) { action(name) }
        return Tasks.forResult(null)
    }

    companion object {
        private val TOPIC_NAME = Regex("[a-zA-Z0-9-_.~%]{1,900}")

        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
