/*
 * Writes string values into one private preferences file. If init has not run, the file is opened
 * on the first write.
 */
package cc.quarovo.mangomallhybrid.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps what the app is handed from outside: the last deep link, the last scanned receipt and the
 * signed-in user's info.
 */
object SharedPrefsHelper {

    private var prefs: SharedPreferences? = null

    /**
     * Uses the application context, so the held preferences do not keep an activity alive.
     */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("mangomall_shared", Context.MODE_PRIVATE)
    }

    /**
     * Opens the preferences lazily, so a save works even before init is called.
     */
    private fun edit(context: Context): SharedPreferences.Editor {
        if (prefs == null) init(context)
        return prefs!!.edit()
    }

    fun saveDeepLink(context: Context, link: String) {
        // apply writes in the background, and each save replaces the previous value under the same
        // key.
        edit(context).putString("deep_link", link).apply()
    }

    fun saveReceipt(context: Context, receipt: String) {
        edit(context).putString("receipt", receipt).apply()
    }

    /**
     * Both keys go into one edit, so they are applied together.
     */
    fun saveUserInfo(context: Context, userName: String, customerId: String) {
        edit(context).putString("user_name", userName).putString("customer_id", customerId).apply()
    }

    fun clearUserInfo(context: Context, userName: String, customerId: String) {
        saveUserInfo(context, userName, customerId)
    }
}
