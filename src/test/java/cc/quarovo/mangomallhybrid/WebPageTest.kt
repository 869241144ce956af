package cc.quarovo.mangomallhybrid

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebBackForwardList
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.deeplink.AppUtils
import app.deeplink.PreferenceStore
import app.di.AppConfig
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.ui.activity.BarcodeScanXActivity
import cc.quarovo.mangomallhybrid.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

/**
 * The shadow named here replaces Robolectric's WebView shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebPageTest.WebViewWithHistory::class])
class WebPageTest {

    /** The host's WebView, answering canGoBackOrForward from its history as a real one does. */
    @Implements(WebView::class)
    class WebViewWithHistory : ShadowWebView() {
        /**
         * The target index is currentIndex + steps and must lie in 0 until size: with three
         * entries and the current one at 2, steps -2 gives 0 (true) and steps -3 gives -1 (false).
         */
        @Implementation
        fun canGoBackOrForward(steps: Int): Boolean {
            val history: WebBackForwardList = copyBackForwardList()
            return history.currentIndex + steps in 0 until history.size
        }
    }

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        ShopTest.reset()
        activity = ShopTest.startMain().get()
        webView = ShopTest.webView(activity)
        // Waiting for this request means the activity's start-up calls are done and later
        // assertions are not raced by them.
        ShopTest.await { ShopTest.requests("/hybrid/topicConfig").isNotEmpty() }
    }

    /**
     * A minimal request: only the URL and the main-frame flag vary, and tests pass mainFrame =
     * false for a subresource such as an image or script.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Read through the shadow on each use, so it always gives the client currently set on the
     * WebView.
     */
    private val client get() = shadowOf(webView).webViewClient

    /**
     * ERROR_HOST_LOOKUP stands for a host name that could not be resolved, the error a device
     * without a network reports.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    private val chrome get() = shadowOf(webView).webChromeClient

    @Test
    fun startShowsTheHomePageWithTheBridgeAndUserAgent() {
        assertEquals(AppConfig.homeUrl, ShopTest.loadedUrl(activity))
        // The app appends "; " and its own agent to the WebView's default string rather than
        // replacing it.
        assertTrue(webView.settings.userAgentString.endsWith("; " + AppUtils.getUserAgent()))
        // Before any load has failed, the bridge hands the reload page about:blank.
        assertEquals("about:blank", ShopTest.bridge(activity).getFailUrl())
    }

    @Test
    fun deepLinksLoadTheirTarget() {
        val shop = AppConfig.homeUrl
        val links = listOf(
            "mangomall://${shop}p" to "${shop}p",
            "mangomall://open?target_url=" + Uri.encode("${shop}q") to "${shop}q",
            "${shop}r" to "${shop}r"
        )
        // The first link arrives with the start intent, the others through newIntent to the
        // running activity, so both paths are covered.
        val started = ShopTest.startMain(Intent(Intent.ACTION_VIEW, Uri.parse(links[0].first)))
        ShopTest.await { ShopTest.loadedUrl(started.get()) == links[0].second }
        for ((link, target) in links.drop(1)) {
            started.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            ShopTest.await { ShopTest.loadedUrl(started.get()) == target }
        }
        // The raw text of the last link handled, not its target, is what the preferences keep.
        val prefs = activity.getSharedPreferences("mangomall_shared", Context.MODE_PRIVATE)
        assertEquals(links.last().first, prefs.getString("deep_link", null))

        // A link to another host opens in the browser, not in the page that holds the bridge.
        for (link in listOf("mangomall://https://outside.example/x", "https://outside.example/x")) {
            started.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            ShopTest.await { shadowOf(started.get()).nextStartedActivity?.data == Uri.parse("https://outside.example/x") }
            // The page stays on the last shop link, so the outside host never loads in the
            // WebView.
            assertEquals("${shop}r", ShopTest.loadedUrl(started.get()))
        }
    }

    @Test
    fun backGoesThroughHistoryThenHome() {
        // Three entries with c current; b and c carry redirect=only.
        val history = shadowOf(webView)
        listOf("https://shop.example/a", "https://shop.example/b?redirect=only", "https://shop.example/c?redirect=only").forEach { history.pushEntryToHistory(it) }
        // Back from c lands on a, not b, so the entry marked redirect=only is passed over, and no
        // activity is started.
        activity.onBackPressed()
        assertEquals("https://shop.example/a", webView.url)
        assertNull(shadowOf(activity).nextStartedActivity)

        // At a there is no history left: back sends the home-screen intent instead of finishing,
        // so the activity stays alive.
        activity.onBackPressed()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun finishedPageKeepsTheSessionCookies() {
        // Of the three cookies only PHPSESSID and form_key are kept, joined by "; " in the order
        // set, and other is dropped.
        CookieManager.getInstance().setCookie("https://shop.example/", "PHPSESSID=abc")
        CookieManager.getInstance().setCookie("https://shop.example/", "form_key=k1")
        CookieManager.getInstance().setCookie("https://shop.example/", "other=x")
        client.onPageFinished(webView, "https://shop.example/")
        assertEquals("PHPSESSID=abc; form_key=k1", PreferenceStore.obtain().getCookieId())
    }

    @Test
    fun offlineErrorShowsTheReloadPageThatRetriesTheFailedUrl() {
        val failed = "https://shop.example/checkout"
        // A subresource failure while online changes nothing.
        client.onReceivedError(webView, request(failed, mainFrame = false), offline)
        // From here there is no active network.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // A subresource failure while offline still leaves the home page.
        client.onReceivedError(webView, request("https://shop.example/logo.png", mainFrame = false), offline)
        assertEquals(AppConfig.homeUrl, ShopTest.loadedUrl(activity))

        // A main-frame failure while offline loads reload.html and keeps the failed URL for the
        // bridge.
        client.onReceivedError(webView, request(failed), offline)
        assertEquals("file:///android_asset/reload.html", ShopTest.loadedUrl(activity))
        assertEquals(failed, ShopTest.bridge(activity).getFailUrl())
        // The reload page itself sends the browser back to the URL the bridge returns, closing the
        // retry loop.
        val page = activity.assets.open("reload.html").bufferedReader().readText()
        assertTrue(page.contains("location.href = mangomallHybridApp.getFailUrl()"))
    }

    @Test
    fun unavailablePageReloadsWithoutCacheUpToTenTimesInARow() {
        val url = "https://shop.example/busy"
        val busy = WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null)
        // The first 503 switches the cache off before reloading.
        client.onReceivedHttpError(webView, request(url), busy)
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
        // Twelve 503s in a row for one URL give eleven reloads, and after the last one the cache
        // mode is back to LOAD_DEFAULT.
        repeat(11) { client.onReceivedHttpError(webView, request(url), busy) }
        assertEquals(11, shadowOf(webView).reloadInvocations)
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)

        // Two resources failing in turn stop after as many reloads.
        client.onPageFinished(webView, url)
        // Even turns fail the page as main frame, odd turns fail busy.js as a subresource; twelve
        // errors add eleven reloads (22 - 11), the same as for one URL, so alternating URLs does
        // not restart the count.
        repeat(12) { client.onReceivedHttpError(webView, request(if (it % 2 == 0) url else "https://shop.example/busy.js", it % 2 == 0), busy) }
        assertEquals(22, shadowOf(webView).reloadInvocations)
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
    }

    @Test
    fun pageWhoseRendererWasReclaimedIsBuiltAgain() {
        // A second activity is started so the test can watch its own controller swap instances.
        val started = ShopTest.startMain()
        val before = started.get()
        val reclaimed = object : RenderProcessGoneDetail() {
            override fun didCrash() = false
            override fun rendererPriorityAtExit() = 0
        }
        val dead = ShopTest.webView(before)
        // didCrash false means the renderer was reclaimed rather than crashed; the client reports
        // it handled the loss.
        assertTrue(shadowOf(dead).webViewClient.onRenderProcessGone(dead, reclaimed))
        // The controller then holds a new activity whose new WebView loads the home page.
        ShopTest.await { started.get() !== before && ShopTest.loadedUrl(started.get()) == AppConfig.homeUrl }
        assertTrue(ShopTest.webView(started.get()) !== dead)
    }

    @Test
    fun linksGoWhereTheirSchemeSays() {
        // A tel: link opens the dialer.
        client.shouldOverrideUrlLoading(webView, "tel:0800123")
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        // The scan path on the shop host opens the barcode scanner instead of loading.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example/mangodollar/index/scan/"))
        assertEquals(BarcodeScanXActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // alipays links go to whatever app handles them, with the link as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/start"))
        assertEquals(Uri.parse("alipays://platformapi/start"), shadowOf(activity).nextStartedActivity.data)
        // From here startActivity throws when no activity resolves the intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://nothing-handles-this"))
        // A shop URL is loaded by the client itself through loadUrl, and true stops the WebView
        // loading it a second time.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example/page"))
        assertEquals("https://shop.example/page", ShopTest.loadedUrl(activity))

        var cancelled = false
        // Only cancel is overridden; the client must call it for an untrusted certificate.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://bad.example/"))
        assertTrue(cancelled)
    }

    @Test
    fun pageAlertsProgressAndTitle() {
        // OK confirms the page's alert; Cancel cancels it (the host records the cancel).
        val confirmed = mutableListOf<Boolean>()
        // Each button gets a fresh result, so the two outcomes are checked apart.
        val results = listOf("OK", "Cancel").map { button ->
            val result = object : JsResult(JsResult.ResultReceiver { confirmed.add(it.result) }) {}
            // true means the app shows its own dialog and answers the result itself.
            assertTrue(chrome.onJsAlert(webView, "https://shop.example/", "Sure?", result))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Sure?", shadowOf(dialog).message)
            listOf(android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE)
                .map { dialog.getButton(it) }.single { it.text == button }.performClick()
            // One idle pass runs the click handling posted to the main looper.
            ShopTest.await { true }
            result
        }
        assertEquals(listOf(true), confirmed)
        assertFalse(shadowOf(results[0]).wasCancelled())
        assertTrue(shadowOf(results[1]).wasCancelled())

        val bar = activity.findViewById<ProgressBar>(R.id.horizontalProgressBar)
        // 100 then 40 leaves the bar shown at 40; only a later 100 hides it with GONE.
        chrome.onProgressChanged(webView, 100)
        chrome.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, bar.visibility)

        // The title is cleared first; then "Mango Mall - Home" is taken and "Another page" leaves
        // it unchanged.
        activity.title = ""
        chrome.onReceivedTitle(webView, "Mango Mall - Home")
        chrome.onReceivedTitle(webView, "Another page")
        assertEquals("Mango Mall - Home", activity.title)
    }

    @Test
    fun bridgeAnswersVersionsSharesAndOpensTheBrowser() {
        val bridge = ShopTest.bridge(activity)
        // Both versions reach the page as strings.
        assertEquals("1.2.6", bridge.getAndroidVersionName())
        assertEquals("29", bridge.getAndroidVersionCode())

        // Empty text starts nothing; other text opens a chooser wrapping an intent whose
        // EXTRA_TEXT holds it.
        bridge.share("")
        assertNull(shadowOf(activity).nextStartedActivity)
        bridge.share("Look at this")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT))

        // The URL opens in an outside app as the view intent's data, not in the WebView.
        bridge.loadBrowserUrl("https://blog.example/")
        assertEquals(Uri.parse("https://blog.example/"), shadowOf(activity).nextStartedActivity.data)
    }
}
