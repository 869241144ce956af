/*
 * Keeps the set of okhttp routes marked as failed; adding, removing and lookup all lock on the
 * same instance, so threads see one shared set.
 */
package app.routing

import okhttp3.Route

class FailedRouteCache {

    private val failedRoutes = mutableSetOf<Route>()

    @Synchronized
    fun removeRoute(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailedRoute(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun containsRoute(route: Route): Boolean {
        return failedRoutes.contains(route)
    }
}
