package sdk

/**
 * Stand-in for an analytics SDK's settings (no such service here): it only keeps what the app
 * turns on.
 */
enum class LoggingBehavior { APP_EVENTS }

object SdkSettings {
    private var autoLogAppEvents = false

    private val loggingBehaviors = mutableSetOf<LoggingBehavior>()

    fun setAutoLogAppEventsEnabled(enabled: Boolean) {
        autoLogAppEvents = enabled
    }

    fun addLoggingBehavior(behavior: LoggingBehavior) {
        loggingBehaviors.add(behavior)
    }
}
