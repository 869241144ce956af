/*
 * A WebView that feeds page-load progress into an optional ProgressBar and keeps that bar at the
 * visible top-left corner while the page scrolls. Assigning progressBar installs a new
 * ProgressChromeClient bound to that bar, so the bar must be assigned after construction before
 * any progress shows. onScrollChanged requires the bar's layout params to be AbsoluteLayout
 * params.
 */
package cc.quarovo.mangomallhybrid.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.AbsoluteLayout
import android.widget.ProgressBar
import app.deeplink.Logger

@SuppressLint("UseCompatLoadingForDrawables")
class ProgressWebView : WebView {
    var progressBar: ProgressBar? = null
        set(value) {
            field = value
            // The client keeps the bar it was created with, so replacing the client is how a newly
            // assigned bar starts receiving progress.
            setWebChromeClient(ProgressChromeClient(value))
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        scrollBarStyle = SCROLLBARS_INSIDE_OVERLAY

        // Enable JavaScript
        val webSettings = settings
        webSettings.javaScriptEnabled = true

        // Hide the on-screen zoom buttons but keep built-in zooming
        webSettings.displayZoomControls = false
        webSettings.builtInZoomControls = true

        webSettings.loadsImagesAutomatically = true
        webSettings.setSupportMultipleWindows(false)

        // Let JavaScript open windows automatically
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setAppCacheEnabled(true)
        webSettings.setAllowFileAccess(false)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        requestFocus()
        // progressBar is still null here, so this client ignores progress until a bar is assigned.
        setWebChromeClient(ProgressChromeClient(progressBar))
    }

    open class ProgressChromeClient(private val progressBar: ProgressBar?) : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            if (progressBar == null) {
                return
            }
            progressBar.progress = newProgress
            Logger.debug("onProgressChanged: $newProgress")
            // At 100 the bar hides and resets to 0, so the next load starts empty; any lower value
            // shows a hidden bar again.
            if (newProgress == 100) {
                progressBar.visibility = View.GONE
                progressBar.progress = 0
            } else if (progressBar.visibility == View.GONE) {
                progressBar.visibility = View.VISIBLE
            }
        }
    }

    public override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        if (progressBar == null) {
            return
        }
        val lp = progressBar!!.layoutParams as AbsoluteLayout.LayoutParams
        // Placing the bar at the scroll offset keeps it on screen, e.g. scrolling to (0, 400)
        // moves it to y = 400.
        lp.x = l
        lp.y = t
        progressBar!!.setLayoutParams(lp)
        super.onScrollChanged(l, t, oldl, oldt)
    }
}
