package app.notification

import android.content.Context

/**
 * Push topic bridge. Topic subscription is not supported in this build, so every
 * operation is a no-op and [isSupported] reports false.
 */
object NotificationTopics {

    /**
     * Callers can test this to skip topic setup; every other call here does nothing.
     */
    @JvmStatic
    fun isSupported(context: Context): Boolean = false

    @JvmStatic
    fun initialize(context: Context) {}

    fun subscribeTopic(context: Context, topic: String) {}

    fun unsubscribeTopic(context: Context, topic: String) {}

    fun registerCustomer(context: Context, customerId: String) {}
}
