/*
 * Hosts the shop's web front end in a WebView and wires it to native features. Broadcasts carrying
 * notification, deep-link and scanner urls are routed into the page. ViewClient and ChromeClient
 * handle page loads, errors, 503 retries, progress, alerts and, when multiWindowEnabled is set, a
 * second tab view. JavascriptBridge, exposed to page script as "mangomallHybridApp", lets the page
 * share text, log in and out, start a WeChat payment, open the browser and manage push topics.
 * Login, logout and activity creation call loadUserTopicConfig, whose result is saved to the
 * database and synced to topic subscriptions; binding must be set in onViewCreated before anything
 * else touches the views.
 */
package cc.quarovo.mangomallhybrid.ui.fragment

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.MobikulApplication
import cc.quarovo.mangomallhybrid.local.AppDataBase
import cc.quarovo.mangomallhybrid.local.entity.TopicRegisterEntity
import cc.quarovo.mangomallhybrid.pojo.MangoResult
import cc.quarovo.mangomallhybrid.pojo.PayInfoBean
import cc.quarovo.mangomallhybrid.pojo.UserTopicConfigBean
import cc.quarovo.mangomallhybrid.ui.activity.BarcodeScanXActivity
import cc.quarovo.mangomallhybrid.ui.widget.ProgressWebView
import cc.quarovo.mangomallhybrid.viewmodel.MainViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import dagger.hilt.android.AndroidEntryPoint
import app.deeplink.AppUtils
import app.deeplink.Logger
import app.deeplink.PreferenceStore
import app.deeplink.TokenService
import app.deeplink.TopicRegisterUtil
import org.json.JSONObject
import app.di.AppConfig
import app.di.HybridHostListener
import app.di.WebFragmentHost
import cc.quarovo.mangomall.databinding.FragmentMainBinding
import cc.quarovo.mangomallhybrid.util.SharedPrefsHelper
import javax.inject.Inject

/**
 * Hilt injects dataBase. WebFragmentHost lets the host activity reach handleBackPressed once
 * onStart has registered this fragment through hostListener.
 */
@AndroidEntryPoint
class MainFragment : BaseFragment(R.layout.fragment_main), WebFragmentHost {

    /**
     * Assigned in onViewCreated; the receiver, both clients, back handling and onDestroy all read
     * it, so any of them running earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentMainBinding
    /**
     * Null when the activity does not implement HybridHostListener, in which case the onStart and
     * onDetach calls are skipped.
     */
    private var hostListener: HybridHostListener? = null
    /**
     * Gates the extra-tab path: while false, onCreateWindow defers to the superclass,
     * destroyNewWebView returns at once, handleBackPressed works on the main view and
     * configureWebView leaves multiple windows off.
     */
    private var multiWindowEnabled = false

    /**
     * Used only by registerUserTopicConfig to reach the topic DAO.
     */
    @Inject
    lateinit var dataBase: AppDataBase
    private val viewModel: MainViewModel by viewModels()
    /**
     * Created in registerReceiver; until then it is null, and wechatPay's sendReq is skipped
     * through the safe call.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Snapshot of isWXAppInstalled taken at registration; checkWXInstall returns it without
     * checking again.
     */
    private var wxInstalled: Boolean = false

    /**
     * Set by showReloadPage to the main-frame url that failed while offline, and returned to page
     * script through getFailUrl.
     */
    private var failUrl: String = "about:blank"

    companion object

    /**
     * Registered in registerReceiver and unregistered in onDestroy. Intents missing either an
     * action or a "url" extra are dropped before anything changes.
     */
    private val htmlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val url = intent.getStringExtra("url")
            if (intent.action == null) return
            if (url == null) return
            // Any open extra tab is closed first, so the url that follows shows in the main view;
            // this also happens for unknown actions.
            destroyNewWebView()
            when (intent.action) {
                "ACTION_NOTIFICATION_SHOW_MSG" -> {
                    binding.webView.loadUrl(url)
                }

                "ACTION_DEEP_LINK_MSG" -> {
                    if (url.lowercase().startsWith("mangomall://")) {
                        val path = url.substring(12)
                        val targetUrl =
                            if (path.startsWith("http") || path.startsWith("https")) path else Uri.parse(
                                url
                            ).getQueryParameter("target_url")
                                ?: url
                        Logger.logInfo("WebViewFragment", "targetUrl: $targetUrl")
                        //重定向url 去掉prefix，获取其中的 target_url 做为跳转url
                        loadLinkedUrl(targetUrl)
                    } else {
                        // Links without the prefix go through the same host check; the return
                        // skips the closing log line.
                        loadLinkedUrl(url)
                        return
                    }
                }

                "ACTION_SCANNER_HTML" -> {
                    binding.webView.loadUrl(url)
                }

                else -> Logger.logInfo("WebViewFragment", "UNKNOW ACTION......")
            }

            // Reached for the notification, prefixed deep-link, scanner and unknown branches.
            Logger.logInfo(
                "WebViewFragment",
                "htmlBroadcast :  url:" + intent.getStringExtra("url")
            )

        }
    }

    /**
     * One instance per WebView, so the 503 retry state is kept separately for the main view and
     * the extra tab. webViewObject is kept so that onRenderProcessGone can destroy the view it
     * serves.
     */
    private inner class ViewClient(val webViewObject: WebView) : WebViewClient() {

        /**
         * Counts 503 responses after the first in the current retry cycle; lastErrorUrl holds the
         * url of the latest 503, and an empty string means no cycle is active.
         */
        private var redirectCount = 0
        private var lastErrorUrl = ""
        override fun onLoadResource(view: WebView, url: String) {
            // Favicon requests are ignored here and in both error callbacks, so they are neither
            // logged nor treated as page failures.
            if (url.endsWith("/favicon.ico")) return

            super.onLoadResource(view, url)
            Logger.logVerbose("WebViewFragment", "onLoadResource: $url")
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Lifts the image block set in onPageStarted, so images are fetched only after the
            // page itself has loaded.
            view.settings.blockNetworkImage = false
            Logger.logVerbose("WebViewFragment", "onPageFinished: $url")
            // When the url that last returned 503 finishes loading, the retry cycle ends: the
            // counter and url are cleared, and the LOAD_NO_CACHE mode set for the retries goes
            // back to default.
            if (lastErrorUrl.isNotEmpty() && url == lastErrorUrl) {
                redirectCount = 0
                lastErrorUrl = ""
                view.settings.cacheMode = WebSettings.LOAD_DEFAULT
            }
            // Keeps only the cookie pairs whose text contains PHPSESSID or form_key, ignoring
            // case, and joins them trimmed with "; ". For example, "a=1; PHPSESSID=x; form_key=y"
            // gives "PHPSESSID=x; form_key=y". The match is on the whole pair, so a value
            // containing either word is also kept.
            val cookiesStr = CookieManager.getInstance().getCookie(url)
            Logger.logError("WebViewFragment", "cookie : $cookiesStr")

            val stringBuilder = StringBuffer()
            cookiesStr?.split(";")?.forEach {
                if (it.contains("PHPSESSID", true) || it.contains("form_key", true)) {
                    val cookie = it.split("=")
                    if (cookie.isNotEmpty()) {
                        if (stringBuilder.isNotEmpty()) {
                            // A pair already in the builder is skipped; return@forEach moves on to
                            // the next pair and does not leave onPageFinished.
                            if (stringBuilder.toString().contains(it.trim())) return@forEach
                            stringBuilder.append("; ")
                        }
                        stringBuilder.append(it.trim())
                    }
                }
            }
            // If no matching cookie is found, the stored cookie id is left as it was.
            if (stringBuilder.isEmpty()) return
            val cookieId = PreferenceStore.obtain().getCookieId()
            Logger.logError("WebViewFragment", "\r\n  cookieId : $stringBuilder")
            // The store is written only when the joined string differs from the saved one.
            if (cookieId != stringBuilder.toString()) {
                PreferenceStore.obtain().setCookieId(stringBuilder.toString())
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Network images stay blocked from the start of a load until onPageFinished clears the
            // flag.
            view?.settings?.blockNetworkImage = true
            Logger.logVerbose("WebViewFragment", "onPageStarted: $url")
            when (url) {
                "about:blank" -> {
                }

                else -> {
                }
            }
        }

        override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
            super.onReceivedClientCertRequest(view, request)
            Logger.logInfo(
                "WebViewFragment",
                "onReceivedClientCertRequest: ${request.host}:${request.port}"
            )
        }

        /**
         * Errors on subresources are only logged. A main-frame error while the device is offline
         * replaces the page with the local reload page. A main-frame error while online is left to
         * the WebView's own handling.
         */
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            val url = request.url.toString()
            if (url.endsWith("/favicon.ico")) return
            super.onReceivedError(view, request, error)
            Logger.logError("WebViewFragment", "onReceivedError: $url, error: $error")
            if (!request.isForMainFrame) {
                return
            }
            if (!AppUtils.isNetworkConnected(requireContext())) {
                showReloadPage(view, url)
            }
        }

        /**
         * Only logs the challenge; this override calls neither proceed nor cancel on the handler.
         */
        override fun onReceivedHttpAuthRequest(
            view: WebView,
            handler: HttpAuthHandler,
            host: String,
            realm: String
        ) {
            Logger.logError(
                "WebViewFragment",
                "onReceivedHttpAuthRequest: $host, error: $realm, current: ${view.url}"
            )
            Logger.logInfo("WebViewFragment", "onReceivedHttpAuthRequest: reload")
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            val url = request.url.toString()
            if (url.endsWith("/favicon.ico")) return
            super.onReceivedHttpError(view, request, errorResponse)
            Logger.logError(
                "WebViewFragment",
                "onReceivedHttpError: $url, error: ${errorResponse.statusCode} ${errorResponse.reasonPhrase}"
            )
            // Trace of a cycle on url A: the first 503 leaves the count at 0, sets lastErrorUrl to
            // A and reloads without cache. Each later 503 adds one and reloads while the count
            // stays at most 10. The twelfth 503 pushes the count to 11, so the cache mode is
            // restored and reloading stops, which caps a cycle at 11 reloads.
            if (errorResponse.statusCode == 503) {
                // 503 error
                // A 503 from any resource in the same reloads counts after the first.
                if (lastErrorUrl.isNotEmpty()) redirectCount++
                lastErrorUrl = url
                if (redirectCount > 10) {
                    view.settings.cacheMode = WebSettings.LOAD_DEFAULT
                    return
                }
                Logger.logError(
                    "WebViewFragment",
                    "onReceivedHttpError count : $redirectCount"
                )
                view.settings.cacheMode = WebSettings.LOAD_NO_CACHE
                view.reload()

            } else {
                // Any status other than 503 is handled like onReceivedError: ignored for
                // subresources, and replaced by the reload page for the main frame only when
                // offline.
                if (!request.isForMainFrame) {
                    return
                }
                if (!AppUtils.isNetworkConnected(requireContext())) {
                    showReloadPage(view, url)
                }
            }
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            super.onReceivedSslError(view, handler, error)
            // The load is cancelled, so a page with a certificate error is not shown; the error is
            // only logged.
            handler.cancel()
            Logger.logError("WebViewFragment", "onReceivedSslError: ${error.url}, error: $error")
        }

        /**
         * Every branch returns true, so the WebView never navigates by itself. "tel:" urls go to
         * the dialer, the scan path opens BarcodeScanXActivity, other non-http schemes go to
         * whatever app handles ACTION_VIEW (a failure such as no matching app is logged), and
         * http(s) urls are loaded in this same view.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Logger.logDebug("WebViewFragment", "shouldOverrideUrlLoading: $url")
            if (url.startsWith("tel:")) {
                dialPhone(url)
                return true
            }
            if (url.endsWith("/mangodollar/index/scan/")) {
                context?.startActivity(
                    Intent(
                        context,
                        BarcodeScanXActivity::class.java
                    )
                )
                return true
            }
            // Otherwise allow the OS to handle it
            if (!(url.startsWith("http") || url.startsWith("https"))) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    e.message?.let { Logger.error(it) }
                }
                return true
            }
            view.loadUrl(url)
            return true
        }

        /**
         * The render process was killed to reclaim memory rather than crashing: the dead view is
         * destroyed and the activity recreated, and returning true tells the platform the app has
         * dealt with it. For a real crash it returns false and leaves the outcome to the platform.
         */
        @TargetApi(Build.VERSION_CODES.O)
        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail
        ): Boolean {
            if (!detail.didCrash()) {
                Logger.logError(
                    "WebViewFragment",
                    "System killed the WebView rendering process " +
                            "to reclaim memory. Recreating..."
                )
                webViewObject.destroy()
                activity?.recreate()
                return true
            }
            return false
        }
    }

    /**
     * Drives the given progress bar, shows JS alerts as native dialogs, copies the page title to
     * the activity and, with multiWindowEnabled, opens window requests in a new tab layout added
     * to the container.
     */
    inner class ChromeClient(private val progressBar: ProgressBar) :
        ProgressWebView.ProgressChromeClient(null) {

        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            Logger.logDebug("WebViewFragment", "onCreateWindow..................")
            if (!multiWindowEnabled) {
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }

            try {
                // With more than three children in the container, the last child is taken to be
                // the previous tab; it is blanked, emptied and removed before a new one is added.
                // A last child that is not a ConstraintLayout throws, and the catch below only
                // logs it.
                if (binding.container.childCount > 3) {
                    Logger.logDebug(
                        "WebViewFragment",
                        "remove old webview......childCount(start):${binding.container.childCount}"
                    )
                    val newTabLayout =
                        binding.container.getChildAt(binding.container.childCount - 1) as ConstraintLayout
                    val newTabWebView =
                        newTabLayout.findViewById<WebView>(R.id.web_view)
                    newTabLayout.removeAllViews()
                    if (newTabWebView != null) {
                        newTabWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
                        newTabWebView.clearHistory()
                        newTabWebView.removeAllViews()
                    }
                    binding.container.removeView(newTabLayout)
                    Logger.logDebug(
                        "WebViewFragment",
                        "remove old webview......childCount(end):${binding.container.childCount}"
                    )
                }
            } catch (e: Exception) {
                Logger.logError("WebViewFragment", "remove old webview error..\n${e.message}")
            }

            // Inflated without a parent and then added to the container. The fragment-level
            // newTabLayout and newWebView now point at this tab, so destroyNewWebView and
            // handleBackPressed act on the latest one.
            newTabLayout =
                LayoutInflater.from(requireContext()).inflate(R.layout.layout_webview_new_tab, null, false) as ConstraintLayout
            binding.container.addView(newTabLayout)

            val progressBar = newTabLayout?.findViewById<ProgressBar>(R.id.horizontalProgressBar)
            newWebView = newTabLayout?.findViewById(R.id.web_view)

            newWebView?.let {
                // The new view gets the same settings and bridge as the main view, and its own
                // ViewClient and ChromeClient bound to its own progress bar.
                configureWebView(it)
                it.webViewClient = ViewClient(it)
                it.webChromeClient = progressBar?.let { bar -> ChromeClient(bar) }
                // WebViewTransport hands the new view to the WebView that asked for the window,
                // and sendToTarget completes that handshake; a null resultMsg makes the cast
                // throw.
                val transport = resultMsg?.obj as WebView.WebViewTransport
                transport.webView = it
                resultMsg.sendToTarget()
                Logger.logDebug("WebViewFragment", "onCreateWindow: 新标签頁中打开网页.......")
            }
            return true
        }

        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            Logger.logError(
                "WebViewFragment",
                "onJsAlert: Url: $url\nMessage: $message"
            )
            // Returning true means the app handles the alert, so the JsResult must be settled by
            // one of the dialog buttons.
            showJsDialog(message, result)
            return true
        }

        /**
         * For example, 40 shows the bar at 40 if it was hidden; 100 hides it and resets it to 0,
         * so the next load starts from an empty bar.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progressBar.progress = newProgress
            Logger.debug("onProgressChanged: $newProgress")
            when (newProgress) {
                100 -> {
                    progressBar.visibility = View.GONE
                    progressBar.progress = 0
                }
                else -> {
                    if (progressBar.visibility == View.GONE) {
                        progressBar.visibility = View.VISIBLE
                    }
                }
            }
        }

        /**
         * Blank-page titles are ignored, and the activity title is set only while it is still
         * empty, so the first real page title is kept across later pages.
         */
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            if ("about:blank" == title) {
                return
            }
            Logger.logInfo("WebViewFragment", "web title=$title")
            try {
                val activity = activity
                if (TextUtils.isEmpty(activity?.title)) {
                    activity?.title = title
                }
            } catch (e: Exception) {
                val message = e.message ?: e.toString()
                Logger.logErrorWithThrowable("WebViewFragment", message, e)
            }
        }

        /**
         * The two callbacks settle the JsResult, cancel for the cancel button and confirm for ok,
         * which lets the page script continue.
         */
        private fun cancelCallback(result: JsResult, dialog: DialogInterface?, which: Int) {
            result.cancel()
        }

        private fun confirmCallback(result: JsResult, dialog: DialogInterface?, which: Int) {
            result.confirm()
        }

        private fun showJsDialog(message: String, result: JsResult) {
            AppUtils.buildDialog(
                requireContext(),
                message,
                getString(android.R.string.cancel),
                { dialog, which -> cancelCallback(result, dialog, which) },
                getString(android.R.string.ok),
                { dialog, which -> confirmCallback(result, dialog, which) },
                false
            ).show()
        }

    }

    inner class JavascriptBridge {
        /**
         * Subclassing TypeToken keeps the List<String> type at runtime, so Gson can read the
         * stored topic JSON as a list.
         */
        private inner class TopicListTypeToken : TypeToken<List<String>>()

        /**
         * Both version getters return fixed strings to the page rather than reading package info.
         */
        @JavascriptInterface
        fun getAndroidVersionName(): String {
            return "1.2.6"
        }

        @JavascriptInterface
        fun getAndroidVersionCode(): String {
            return "29"
        }

        /**
         * A null or empty argument is logged and ignored. The text is sent as plain text through a
         * chooser on API 22 and above, using the overload that takes an IntentSender (null here),
         * and as a direct send intent on older versions.
         */
        @JavascriptInterface
        fun share(shareInfo: String?) {
            if (shareInfo.isNullOrEmpty()) {
                Logger.logDebug("HybridAndroidJs", "shareInfo is null。。。。。。")
                return
            }
            Logger.logDebug("HybridAndroidJs", shareInfo)
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareInfo)
            sendIntent.type = "text/plain"

            if (Build.VERSION.SDK_INT >= 22) {
                startActivity(
                    Intent.createChooser(
                        sendIntent,
                        getString(R.string.share), null
                    )
                )
            } else {
                startActivity(sendIntent)
            }

        }

        /**
         * Expects JSON such as {"customerId":"42","sessionId":"s","quoteId":"q"}. Missing keys
         * read as empty strings and are not stored, but the user info, login flag, token update
         * and topic load still run with whatever customerId was read. JSON that fails to parse
         * throws before any state changes, and the exception is logged.
         */
        @JavascriptInterface
        fun login(userInfo: String) {
            Logger.logInfo("HybridAndroidJs", "login : $userInfo")
            try {
                val jsonObject = JSONObject(userInfo)
                val customerId = jsonObject.optString("customerId")
                val sessionId = jsonObject.optString("sessionId")
                val quoteId = jsonObject.optString("quoteId")
                jsonObject.optString("first_login")

                if (customerId != null && customerId.isNotEmpty()) {
                    PreferenceStore.obtain().setCustomerId(customerId)
                }
                if (sessionId != null && sessionId.isNotEmpty()) {
                    PreferenceStore.obtain().saveSessionId(sessionId)
                }

                if (quoteId != null && quoteId.isNotEmpty()) {
                    PreferenceStore.obtain().setQuoteId(quoteId)
                }

                SharedPrefsHelper.saveUserInfo(
                    requireContext(),
                    "",
                    customerId
                )
                PreferenceStore.obtain().setLogin(true)
                TokenService.updateToken(customerId, requireActivity())

                // Loads the topic config for the new user with topic loading on, which is the
                // default.
                loadUserTopicConfig(customerId = customerId, sessionId = sessionId)
            } catch (e: java.lang.Exception) {
                Logger.logError("HybridAndroidJs", "login : ${e.message}")
            }
        }

        /**
         * Clears customer data and unsubscribes every topic in the stored JSON list before parsing
         * userInfo. If userInfo is not valid JSON, those steps have already run, but the new
         * session id is not saved and no topic config is loaded.
         */
        @JavascriptInterface
        fun logout(userInfo: String) {
            Logger.logInfo("HybridAndroidJs", "logout : $userInfo")
            try {
                PreferenceStore.obtain().clearCustomerData()
                val topicJson = PreferenceStore.obtain().getRegisterTopic()
                if (topicJson.isNotEmpty()) {
                    val topics = Gson().fromJson<List<String>>(
                        topicJson,
                        TopicListTypeToken().type
                    )
                    if (topics != null && topics.isNotEmpty()) {
                        for (topic in topics) {
                            unsubscribeTopic(topic)
                        }
                    }
                }
                val jsonObject = JSONObject(userInfo)
                jsonObject.optString("customerId")
                val sessionId = jsonObject.optString("sessionId")
                SharedPrefsHelper.clearUserInfo(
                    requireContext(),
                    "",
                    ""
                )

                // A session id sent by the page after logout replaces the stored one.
                if (sessionId != null && sessionId.isNotEmpty()) {
                    PreferenceStore.obtain().saveSessionId(sessionId)
                }
                Logger.logInfo(
                    "HybridAndroidJs",
                    "logout new sessionId: ${PreferenceStore.obtain().getSessionId()}"
                )

                // Requests config with topic loading off and an empty customer id.
                loadUserTopicConfig(false, customerId = "", sessionId = sessionId)

            } catch (e: java.lang.Exception) {
                Logger.logError("HybridAndroidJs", "logout : ${e.message}")
            }
        }

        @JavascriptInterface
        fun checkWXInstall(): Boolean {
            // Reports the value cached at registration, so it stays false if registerReceiver has
            // not run yet.
            return wxInstalled
        }

        /**
         * Gson returns null for empty input and throws on malformed JSON; both cases leave without
         * paying. The request is built inside launchWhenStarted, so it runs on the main thread and
         * waits until the fragment is started. The payment outcome is read later in onResume from
         * MobikulApplication.wxPayCode.
         */
        @JavascriptInterface
        fun wechatPay(pay: String) {
            Logger.logInfo("HybridAndroidJs", "wechatPay : $pay")
            try {
                val payInfoBean = Gson().fromJson<PayInfoBean>(
                    pay,
                    PayInfoBean::class.java
                )
                if (payInfoBean == null) return
                Logger.logInfo("HybridAndroidJs", "wechatPay payInfoBean: $payInfoBean")
                lifecycleScope.launchWhenStarted {
                    val req = PayReq()
                    req.appId = payInfoBean.appId
                    req.partnerId = payInfoBean.partnerId
                    req.prepayId = payInfoBean.prepayId
                    req.packageValue = payInfoBean.packageValue
                    req.nonceStr = payInfoBean.nonceStr
                    req.timeStamp = payInfoBean.timeStamp
                    req.sign = payInfoBean.sign
                    wxApi?.sendReq(req)
                }
            } catch (e: Exception) {
                Logger.logError("HybridAndroidJs", "wechatPay : ${e.message}")
            }
        }

        @JavascriptInterface
        fun loadBrowserUrl(url: String?) {
            if (url == null) return
            //打开手机默认浏览器
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }

        @JavascriptInterface
        fun subscribeTopic(topic: String) {
            Logger.logInfo("HybridAndroidJs", "subscribeTopic : $topic")
            TopicRegisterUtil.subscribeTopic(topic)
        }

        @JavascriptInterface
        fun unsubscribeTopic(topic: String) {
            Logger.logInfo("HybridAndroidJs", "unsubscribeTopic : $topic")
            TopicRegisterUtil.unsubscribeTopic(topic)
        }

        @JavascriptInterface
        fun getFailUrl(): String {
            return failUrl
        }
    }

    /**
     * The home page is loaded right after the main view is configured and its clients are set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentMainBinding.bind(view)

        initWebView()

        binding.webView.loadUrl(AppConfig.homeUrl)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        hostListener = activity as? HybridHostListener
    }

    /**
     * Runs after onViewCreated, so binding is ready before the receiver can fire. It then requests
     * topic config with the ids saved from the last login.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        registerReceiver()
        loadUserTopicConfig(
            customerId = PreferenceStore.obtain().getCustomerId(),
            sessionId = PreferenceStore.obtain().getSessionId()
        )
    }

    /**
     * The host receives this fragment on each start, and it is cleared only when the fragment
     * detaches.
     */
    override fun onStart() {
        super.onStart()
        hostListener?.setWebFragmentHost(this)
        
    }

    override fun onDetach() {
        super.onDetach()
        hostListener?.setWebFragmentHost(null)
    }

    /**
     * A value of 1 is what this code writes once a result has been handled, so it means nothing is
     * pending. ERR_OK is only logged; a user cancel or a general error loads the payment return
     * page; any other code is ignored. The value is then reset so the same result is handled once.
     */
    override fun onResume() {
        super.onResume()
        Logger.logError("WebViewFragment", "onResume wxpayCode: ${MobikulApplication.wxPayCode}")
        if (MobikulApplication.wxPayCode == 1) return
        when (MobikulApplication.wxPayCode) {
            BaseResp.ErrCode.ERR_OK -> {
                Logger.logDebug("WebViewFragment", "WX_PAY_SUCCESS....")
            }
            BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM -> {
                binding.webView.loadUrl(AppConfig.payReturnUrl)
            }
        }
        MobikulApplication.wxPayCode = 1

    }

    //广播接收
    private fun registerReceiver() {
        // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions. The receiver is
        // registered on the activity context, which is why onDestroy unregisters it through
        // requireActivity().
        val intentFilter = IntentFilter().apply {
            addAction("ACTION_NOTIFICATION_SHOW_MSG")
            addAction("ACTION_DEEP_LINK_MSG")
            addAction("ACTION_SCANNER_HTML")
        }
        ContextCompat.registerReceiver(
            requireActivity(),
            htmlReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The API is created without an app id and then registered with the id from resources; the
        // install flag is read after registration.
        wxApi = WXAPIFactory.createWXAPI(requireContext(), null)
        wxApi?.registerApp(getString(R.string.wx_app_id))
        wxInstalled = wxApi?.isWXAppInstalled ?: false
    }



    /**
     * A Success is cast to UserTopicConfigBean and stored, and any other payload type throws here.
     * A Failed result shows its message only when it is non-null. An Error result shows a message
     * resource chosen by the exception's error and by whether the device is online.
     */
    private fun handleUserTopicResult(mangoResult: MangoResult<*>) {
        when (mangoResult) {
            is MangoResult.Success<*> -> {
                val userTopicConfig = mangoResult.data
                registerUserTopicConfig(userTopicConfig as UserTopicConfigBean)

            }
            is MangoResult.Failed -> {
                mangoResult.msg?.let {
                    AppUtils.createMessageDialog(requireActivity(), it).show()
                }
            }
            is MangoResult.Error -> mangoResult.exception.run {
                val message =
                    this@MainFragment.getString(error.errorMessageRes(AppUtils.isNetworkConnected(requireContext())))
                AppUtils.createMessageDialog(requireActivity(), message).show()
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
     */
    private fun dialPhone(phone: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(phone)))
    }

    /**
     * Returns true when the press was consumed. An open tab goes back in its own history, or is
     * closed when there is nothing left. The main view steps back two entries from a
     * "redirect=only" url, so the redirect is skipped. From the local reload page it steps back
     * two when possible, so the page under the reload page is skipped. Returns false when no step
     * is possible, so the host can handle the press.
     */
    override fun handleBackPressed(): Boolean {
        if (newWebView != null && multiWindowEnabled) {
            val tabWebView = newWebView as WebView
            if (tabWebView.canGoBack()) {
                Log.d("WebViewFragment", "newWebView goBack.......")
                tabWebView.goBack()
            } else {
                destroyNewWebView()
            }
            return true
        } else {
            val targetStep =
                if (binding.webView.url?.contains("redirect=only") == true) -2 else -1
            val step = if (binding.webView.url == "file:///android_asset/reload.html") {
                if (binding.webView.canGoBackOrForward(-2)) {
                    -2
                } else {
                    -1
                }
            } else {
                targetStep
            }
            if (binding.webView.canGoBackOrForward(step)) {
                Logger.logError(
                    "WebViewFragment",
                    "goBack() : ${binding.webView.url}" + " , steps=${step}"
                )
                binding.webView.goBackOrForward(step)
                return true
            }
        }
        return false
    }

    /**
     * launchWhenStarted defers the request until the fragment is started. The returned LiveData is
     * observed with viewLifecycleOwner, so results stop arriving once the view is destroyed; each
     * call adds its own observer.
     */
    private fun loadUserTopicConfig(loadTopic: Boolean = true, customerId: String, sessionId: String) {
        try {

            lifecycleScope.launchWhenStarted {
                val userTopicConfig = viewModel.getTopicConfig(loadTopic, sessionId, customerId)
                userTopicConfig.observe(viewLifecycleOwner) {
                    handleUserTopicResult(it)
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.logError("HybridAndroidJs", "getUserTopicConfig : ${e.message}")

        }
    }

    /**
     * The receiver is removed first and any tab is closed; the main view is then blanked, its
     * history cleared and child views removed before destroy is called.
     */
    override fun onDestroy() {
        super.onDestroy()
        requireActivity().unregisterReceiver(htmlReceiver)
        destroyNewWebView()

        binding.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        binding.webView.clearHistory()
        binding.webView.removeAllViews()
        binding.webView.destroy()

    }

    /**
     * Inserts a row when the DAO has none and upserts otherwise, then syncs subscriptions to the
     * default topic list, all inside a coroutine that waits for the started state.
     */
    private fun registerUserTopicConfig(userTopicConfig: UserTopicConfigBean) {
        try {
            // 保存配置
            Logger.logError("WebViewFragment", "remoteUserRegisterTopic ====>   ${userTopicConfig.topicsDefaultArrayList}")
            lifecycleScope.launchWhenStarted {
                val topicRegisterDao = dataBase.getTopicDao()
                val topicRegister = topicRegisterDao.getTopic()
                if (topicRegister == null) {
                    topicRegisterDao.insert(
                        TopicRegisterEntity(
                            userTopicConfig.topicsDefaultArrayList
                        )
                    )
                } else {
                    topicRegisterDao.upsert(
                        TopicRegisterEntity(
                            userTopicConfig.topicsDefaultArrayList
                        )
                    )
                }
                TopicRegisterUtil.syncTopics(userTopicConfig.topicsDefaultArrayList)
            }
        } catch (e: java.lang.Exception) {
            Logger.logError("HybridAndroidJs", "registerUserTopicConfig : ${e.message}")
        }

    }

    /**
     * Public because the receiver and back handling call it. Does nothing unless
     * multiWindowEnabled is set and a tab exists. The layout is removed from the container first,
     * then the view is blanked and destroyed, and newWebView is set to null to mark that no tab is
     * open.
     */
    fun destroyNewWebView() {
        if (!multiWindowEnabled)
            return
        if (newWebView != null) {
            Log.d("WebViewFragment", "new WebView tab destory.......")
            binding.container.removeView(newTabLayout)
            val tabWebView = newWebView
            tabWebView?.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            tabWebView?.clearHistory()
            tabWebView?.removeAllViews()
            tabWebView?.destroy()
            newWebView = null
        }
    }

    /**
     * Non-null only between onCreateWindow and destroyNewWebView; handleBackPressed tests it to
     * decide which view handles back.
     */
    var newWebView: WebView? = null
    var newTabLayout: ConstraintLayout? = null

    /**
     * Shared by the main view and new tabs. The user agent keeps the platform string and appends
     * "; " plus AppUtils.getUserAgent(). textZoom 100 keeps system font scaling from resizing the
     * page.
     */
    private fun configureWebView(webView: WebView) {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.settings.useWideViewPort = true
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS

        var userAgent = webView.settings.userAgentString
        userAgent += "; ${AppUtils.getUserAgent()}"
        webView.settings.userAgentString = userAgent

        webView.settings.javaScriptEnabled = true
        webView.settings.textZoom = 100
        webView.settings.allowFileAccess = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true

        webView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        if (multiWindowEnabled)
            webView.settings.setSupportMultipleWindows(true)
        // Every configured view gets its own bridge instance under this name.
        webView.addJavascriptInterface(JavascriptBridge(), "mangomallHybridApp")
    }

    /**
     * The progress bar and clients are bound here for the main view; tabs get theirs in
     * onCreateWindow.
     */
    @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
    private fun initWebView() {
        val webView = binding.webView
        configureWebView(webView)
        webView.webChromeClient = ChromeClient(binding.horizontalProgressBar)
        webView.webViewClient = ViewClient(webView)

    }

    /** Loads a linked url in the page, or in the browser when it is a web address on another host
     * than the shop's, which the page's bridge must not get. */
    private fun loadLinkedUrl(url: String) {
        if (url.startsWith("http", true) && Uri.parse(url).host != Uri.parse(AppConfig.homeUrl).host) {
            JavascriptBridge().loadBrowserUrl(url)
        } else {
            binding.webView.loadUrl(url)
        }
    }

    /**
     * Reached only for main-frame failures while offline; failUrl is set before the local asset
     * page loads, so getFailUrl returns the failed url.
     */
    private fun showReloadPage(webView: WebView, url: String) {
        failUrl = url
        webView.loadUrl("file:///android_asset/reload.html")
    }

}
