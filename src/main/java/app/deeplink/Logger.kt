/*
 * Wraps android.util.Log behind a minimum level. A message is printed only when the current level
 * is at or below the message's level. While level is ERROR, the info, debug and verbose calls
 * print nothing, and only the error methods reach Log. The short one-argument forms all use the
 * tag "DEBUG".
 */
package app.deeplink

import android.util.Log

object Logger {

    /**
     * Only messages at ERROR or above pass while this stays at ERROR.
     */
    private var level = LogLevel.ERROR

    internal enum class LogLevel(private val value: Int) {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR), ASSERT(Log.ASSERT),;

        /**
         * Compares the underlying Log priority values; for example, ERROR (6) against INFO (4)
         * gives 1, so logInfo skips the message.
         */
        fun compareLevel(iLvl: LogLevel) = when {
            value > iLvl.value -> 1
                value < iLvl.value -> -1
                else -> 0
            }
    }

    fun logInfo(tag: String, message: String) {
        if (level.compareLevel(LogLevel.INFO) <= 0) {
            Log.i(tag, message)
        }
    }

    fun info(message: String) {
        logInfo("DEBUG", message)
    }

    fun logDebug(tag: String, message: String) {
        if (level.compareLevel(LogLevel.DEBUG) <= 0) {
            Log.d(tag, message)
        }
    }

    fun debug(message: String) {
        logDebug("DEBUG", message)
    }

    fun logError(tag: String, message: String) {
        if (level.compareLevel(LogLevel.ERROR) <= 0) {
            Log.e(tag, message)
        }
    }

    fun error(message: String) {
        logError("DEBUG", message)
    }

    fun logErrorWithThrowable(tag: String, message: String, throwable: Throwable) {
        if (level.compareLevel(LogLevel.ERROR) <= 0) {
            Log.e(tag, message, throwable)
        }
    }

    fun exception(message: String, throwable: Throwable) {
        logErrorWithThrowable("DEBUG", message, throwable)
    }

    fun logVerbose(tag: String, message: String) {
        if (level.compareLevel(LogLevel.VERBOSE) <= 0) {
            Log.v(tag, message)
        }
    }

    fun verbose(message: String) {
        logVerbose("DEBUG", message)
    }


    /**
     * Log truncates long entries, so the text is split into 3072-character chunks. For 7000
     * characters it logs [0,3072) and [3072,6144) in the loop, then [6144,7000) after it. An empty
     * message logs one empty chunk. Each chunk goes through verbose, so nothing prints at the
     * ERROR level.
     */
    fun logLong(message: String) {
        val maxLogSize = 3072
        val length = message.length
        var index = 0
        var end = maxLogSize
        // Log the message in chunks of maxLogSize characters
        while (length > end) {
            val sub: String = message.substring(index, end)
            Logger.verbose(sub)
            index = end
            end += maxLogSize
        }
        val sub: String = message.substring(index, length)
        Logger.verbose(sub)
    }

}
