/*
 * Runs MainActivity under Robolectric as a launch from the home screen and lets the service check
 * finish. It then prints the activity's state, the URL its WebView loaded, any showing dialog with
 * its visible buttons and, when offline, MainActivity's retry count. The system properties are
 * applied after ShopTest.reset and before the activity starts, so the server's reply is set before
 * the first check. The activity is torn down through the same controller at the end.
 */
package cc.quarovo.mangomallhybrid

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.ui.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start command (README): launches MainActivity as the launcher would, against the shop API
 * stand-in, and prints what the screen holds. -Dshop.version sets the version the stand-in
 * reports; -Dshop.offline=true stops the stand-in first.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        ShopTest.reset()
        // Only when -Dshop.version is given is the server's reported current version changed;
        // otherwise its serviceCheck map is left as it is.
        System.getProperty("shop.version")?.let { ShopTest.api.serviceCheck["VERSION_ANDROID_CUR"] = it }
        val offline = System.getProperty("shop.offline") == "true"
        if (offline) ShopTest.api.stop()

        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val activity = controller.get()
        // Offline there is no checkService request to wait on, so a fixed one-second sleep gives
        // the failure time to arrive. Online, the wait ends once the server has seen the check.
        if (offline) Thread.sleep(1000) else ShopTest.await { ShopTest.requests("/hybrid/checkService").isNotEmpty() }
        Thread.sleep(500)
        // Idling the main looper runs the callbacks already posted, such as showing a dialog,
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()

        val webView = activity.findViewById<android.webkit.WebView>(R.id.web_view)
        println("== ${activity.getString(R.string.app_name)}: ${activity.javaClass.simpleName} ${if (activity.isFinishing) "finishing" else "running"}")
        println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog == null || !dialog.isShowing) {
            println("Dialog: none")
        } else {
            println("Dialog: \"${dialog.findViewById<TextView>(android.R.id.message)?.text}\"")
            // Only visible buttons are listed, so a dialog whose negative button is hidden prints
            // just the positive one.
            listOf(android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE)
                .mapNotNull { dialog.getButton(it)?.takeIf { b -> b.visibility == android.view.View.VISIBLE }?.text }
                .forEach { println("  button: $it") }
            println("  closable by back: ${shadowOf(dialog).isCancelable}")
        }
        if (offline) {
            // retryCount is private to MainActivity and is read by reflection, so renaming the
            // field makes getDeclaredField throw here.
            val retries = MainActivity::class.java.getDeclaredField("retryCount").apply { isAccessible = true }.getInt(activity)
            println("Service check failed; retries scheduled so far: $retries (MainActivity's back-off)")
        }
        controller.pause().stop().destroy()
    }
}
