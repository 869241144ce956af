package app.di

import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.MobikulApplication

/**
 * The app's settings. The shop's address is the base_url resource unless a run points it
 * elsewhere with setBaseUrl (a run on this machine points it at the local stand-in).
 */
object AppConfig {

    private var debug = false

    private var deviceType = "A"

    private var baseUrl: String? = null

    /** Turns debug logging of the API traffic on or off. */
    fun setEnabled(enabled: Boolean) {
        debug = enabled
    }

    fun isDebug() = debug

    fun setBaseUrl(url: String?) {
        baseUrl = url
    }

    fun getBaseUrl(): String = baseUrl ?: string(R.string.base_url)

    val homeUrl: String
        get() = getBaseUrl()

    val payReturnUrl: String
        get() = getBaseUrl() + string(R.string.pay_return_path)

    /** The settings in force now. */
    val config: AppConfig
        get() = this

    /** The page a scanned payment code opens; its one %s takes the whole code. */
    fun urlTemplate(): String = getBaseUrl() + string(R.string.scan_url_path)

    fun setDeviceType(type: String) {
        deviceType = type
    }

    fun getDeviceType() = deviceType

    private fun string(id: Int) = MobikulApplication.mApplication.getString(id)
}
