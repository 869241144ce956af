/*
 * Represents an outcome: success data, a nullable failure message, or an API error.
 */
package cc.quarovo.mangomallhybrid.pojo

import app.error.MangoErrorHolder

/**
 * For error handling
 */
sealed class MangoResult<out R> {
    data class Success<out T>(val data: T) : MangoResult<T>()
    /**
     * Typed as Nothing, so it fits any MangoResult<R>.
     */
    data class Failed(val msg: String?) : MangoResult<Nothing>()
    data class Error(val exception:MangoErrorHolder.ApiErrorType) : MangoResult<Nothing>()
}
