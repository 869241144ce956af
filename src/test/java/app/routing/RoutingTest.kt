/*
 * Checks, under Robolectric, two things. FailedRouteCache remembers and forgets failed routes by
 * value. RouteConnectException keeps its first failure as the cause and records later ones.
 */
package app.routing

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Address
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.Protocol
import okhttp3.Route
import okhttp3.internal.authenticator.JavaNetAuthenticator
import javax.net.SocketFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under the Android host: okhttp's platform lookup must not meet android-all outside it.
@RunWith(RobolectricTestRunner::class)
class RoutingTest {

    /**
     * Every route shares this one address, so routes differ only by port.
     */
    private val address = Address("shop.example", 443, Dns.SYSTEM, SocketFactory.getDefault(), null, null, null,
        JavaNetAuthenticator(), null, listOf(Protocol.HTTP_1_1), listOf(ConnectionSpec.CLEARTEXT), java.net.ProxySelector.getDefault())

    /**
     * Uses unresolved socket addresses, so no DNS lookup runs.
     */
    private fun route(port: Int) = Route(address, Proxy.NO_PROXY, InetSocketAddress.createUnresolved("shop.example", port))

    @Test
    fun failedRoutesAreAddedFoundAndForgotten() {
        val cache = FailedRouteCache()
        cache.addFailedRoute(route(443))
        // A fresh Route with the same address, proxy and socket address is found, so the cache
        // matches by equality, not identity.
        assertTrue(cache.containsRoute(route(443)))
        // Port 8443 differs, so that route is not found.
        assertFalse(cache.containsRoute(route(8443)))
        cache.removeRoute(route(443))
        assertFalse(cache.containsRoute(route(443)))
    }

    @Test
    fun routeExceptionKeepsTheFirstFailureAsCauseAndTheLatestAsLast() {
        val first = IOException("first")
        val second = IOException("second")
        val third = IOException("third")
        val e = RouteConnectException(first)
        e.addConnectException(second)
        e.addConnectException(third)
        assertSame(first, e.cause)
        assertSame(first, e.getFirstConnectException())
        assertSame(third, e.getLastConnectException())
        // Later failures are attached to the first as suppressed exceptions, in the order they
        // were added.
        assertArrayEquals(arrayOf<Throwable>(second, third), first.suppressed)
    }
}
