package cc.quarovo.mangomallhybrid

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import app.deeplink.PreferenceStore
import app.di.ApiClient
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.ui.activity.MainActivity
import cc.quarovo.mangomallhybrid.ui.fragment.MainFragment
import com.google.gson.Gson
import java.net.InetAddress
import java.time.Duration
import java.net.ServerSocket
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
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
        ApiClient.recreate()
        for ((owner, name) in listOf(AppDataBase::class.java to "instance", DeepLinkUtil::class.java to "database")) {
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        FirebaseMessaging.getInstance().subscribedTopics.forEach { FirebaseMessaging.getInstance().unsubscribeFromTopic(it) }
        TokenService.retryCount = 0
        MobikulApplication.wxPayCode = 1
    }

    /** Runs the main thread's work, its clock following real time, until the condition holds, for up to five seconds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(10)
        }
    }

    fun requests(path: String) = api.requests.filter { it.path == path }

    /** A loopback address where nothing listens. */
    val unreachableUrl: String by lazy {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        "http://${InetAddress.getLoopbackAddress().hostAddress}:$port/"
    }

    fun startMain(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun fragment(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as MainFragment

    fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.web_view)

    fun bridge(activity: MainActivity) =
        shadowOf(webView(activity)).getJavascriptInterface("mangomallHybridApp") as MainFragment.JavascriptBridge

    fun loadedUrl(activity: MainActivity): String? = shadowOf(webView(activity)).lastLoadedUrl

    /** The topics FCM has this device subscribed to, and the app's record of them. */
    fun subscribed() = FirebaseMessaging.getInstance().subscribedTopics

    fun recorded(): Set<String> =
        Gson().fromJson(PreferenceStore.obtain().getRegisterTopic().ifEmpty { "[]" }, Array<String>::class.java).toSet()
}
