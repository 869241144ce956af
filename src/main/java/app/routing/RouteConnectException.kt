/*
 * Collects every IOException from connect attempts: the first one is the cause, each later one is
 * added to it as suppressed, and the newest is also kept separately.
 */
package app.routing

import java.io.IOException

class RouteConnectException(firstConnectException: IOException) : RuntimeException(firstConnectException) {

    private val firstConnectException: IOException = firstConnectException
    private var lastConnectException: IOException = firstConnectException

    fun addConnectException(e: IOException) {
        firstConnectException.addSuppressed(e)
        lastConnectException = e
    }

    fun getFirstConnectException() = firstConnectException

    fun getLastConnectException() = lastConnectException
}
