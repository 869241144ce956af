package app.error

import cc.quarovo.mangomall.R
import com.google.gson.JsonParseException
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Sorts a failed API call into the kind of error the user is told about.
 */
object MangoErrorHolder {

    enum class ApiError(private val messageRes: Int) {
        TIMEOUT(R.string.error_timeout),
        NETWORK(R.string.error_network),
        SERVER(R.string.error_server),
        DATA(R.string.error_data),
        UNKNOWN(R.string.error_unknown);

        /** Without a connection every kind reads as "no network". */
        fun errorMessageRes(isConnected: Boolean): Int =
            if (isConnected) messageRes else R.string.error_no_network
    }

    data class ApiErrorType(val error: ApiError, val cause: Throwable)

    fun handle(e: Throwable): ApiErrorType = ApiErrorType(
        when (e) {
            is SocketTimeoutException -> ApiError.TIMEOUT
            is IOException -> ApiError.NETWORK
            is HttpException -> ApiError.SERVER
            is JsonParseException, is IllegalStateException -> ApiError.DATA
            else -> ApiError.UNKNOWN
        }, e
    )
}
