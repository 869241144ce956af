/*
 * Stateless helpers for building alert dialogs, composing a user-agent string, checking
 * connectivity and setting the launcher badge count. createMessageDialog is a preset of
 * buildDialog, and the other helpers share no state.
 */
package app.deeplink

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Build
import app.notification.NotificationTopics
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.MobikulApplication
import com.google.firebase.iid.FirebaseInstanceId
import java.util.Date
import me.leolin.shortcutbadger.ShortcutBadger

object AppUtils {
    /**
     * Shows one OK button with no click listener, while the empty negative text leaves out a
     * second button; back can dismiss it.
     */
    fun createMessageDialog(context: Context, message: String): AlertDialog.Builder {
        return buildDialog(context, message, context.resources.getString(android.R.string.ok), null, "", null, true)
    }


    /**
     * Returns the builder without showing it, so callers can change it before show; each button is
     * added only when its text is non-null and non-empty.
     */
    fun buildDialog(context: Context, message: String, okButton: String?, listener: DialogInterface.OnClickListener?,
            noButton: String?, listenerCancel: DialogInterface.OnClickListener?, backable: Boolean): AlertDialog.Builder {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setMessage(message)
        if (okButton != null && okButton.isNotEmpty()) alertDialog.setPositiveButton(okButton, listener)
        if (noButton != null && noButton.isNotEmpty()) alertDialog.setNegativeButton(noButton, listenerCancel)

        alertDialog.setCancelable(backable)
        return alertDialog
    }

    @Suppress("DEPRECATION")
    fun getUserAgent(): String {
        // Joins the app name with spaces turned to underscores, "/29/", today's date as yyyyMMdd,
        // a ShopApp tag that ends in Huawei when NotificationTopics.isSupported is true, then OS
        // release, brand, model and the Firebase instance id.
        return (MobikulApplication.mApplication.getString(R.string.app_name).replace(" ", "_") + "/29/" +
                DateUtil.format(Date(), "yyyyMMdd") + "/" +
                (if (NotificationTopics.isSupported(MobikulApplication.mApplication)) "ShopApp-Huawei" else "ShopApp-Android") +
                "/" + Build.VERSION.RELEASE + " " + Build.BRAND + "/" + Build.MODEL + "/" + FirebaseInstanceId.getInstance().id)
    }

    fun isNetworkConnected(context: Context?): Boolean {
        // A null context gives false; otherwise the result is true only when an active network
        // exists and reports connected.
        if (context == null) {
            return false
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    fun setNotificationBadge(context: Context, notificationUnReadCount: Int) {
        try {

            Logger.debug("setNotificationBadge: " + notificationUnReadCount);
            val applicationContext = context.applicationContext
            // Any exception is printed and swallowed, so a badge failure never reaches the caller.
            ShortcutBadger.applyCount(applicationContext, notificationUnReadCount)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
