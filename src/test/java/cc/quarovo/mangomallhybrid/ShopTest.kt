package cc.quarovo.mangomallhybrid

import android.os.Looper
import app.deeplink.DeepLinkUtil
import app.deeplink.TokenService
import app.di.AppConfig
import cc.quarovo.mangomallhybrid.local.AppDataBase
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.Shadows.shadowOf
import shopapi.ShopApiStandIn

/**
 * What every test shares: the shop API stand-in (one per test JVM), state the app keeps in static
 * fields put back to a fresh install, and waiting for work on other threads.
 */
object ShopTest {
    val api by lazy { ShopApiStandIn() }

    fun reset() {
        api.reset()
        AppConfig.setBaseUrl(api.baseUrl)
        for ((owner, name) in listOf(AppDataBase::class.java to "instance", DeepLinkUtil::class.java to "database")) {
            val field = owner.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as AppDataBase?)?.close()
            field.set(null, null)
        }
        FirebaseMessaging.getInstance().subscribedTopics.forEach { FirebaseMessaging.getInstance().unsubscribeFromTopic(it) }
        TokenService.retryCount = 0
        MobikulApplication.counter = 1
    }

    /** Runs the main thread's due work until the condition holds, for up to five seconds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(10)
        }
    }

    fun requests(path: String) = api.requests.filter { it.path == path }
}
