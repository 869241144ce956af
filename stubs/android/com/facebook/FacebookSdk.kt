package com.facebook

/**
 * Stand-in for the Facebook SDK's settings (the real SDK starts only with a Facebook app id and
 * reports to Facebook's servers, neither of which is here): it only keeps what the app turns on.
 */
enum class LoggingBehavior { APP_EVENTS }

object FacebookSdk {
    private var autoLogAppEvents = false

    private val loggingBehaviors = mutableSetOf<LoggingBehavior>()

    fun setAutoLogAppEventsEnabled(enabled: Boolean) {
        autoLogAppEvents = enabled
    }

    fun addLoggingBehavior(behavior: LoggingBehavior) {
        loggingBehaviors.add(behavior)
    }
}
