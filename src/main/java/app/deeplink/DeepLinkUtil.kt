/*
 * Routes incoming intents: a VIEW intent carrying data is logged, saved through SharedPrefsHelper
 * and rebroadcast inside the app as ACTION_DEEP_LINK_MSG, and every other intent goes to
 * dispatchIntent. dispatchIntent either opens the "content_data" URL in an external viewer or,
 * once the activity is started, removes a stored notification and broadcasts
 * ACTION_NOTIFICATION_SHOW_MSG. The database field is opened lazily by handleDeepLink and read by
 * deleteNotification, so notification removal does nothing until handleDeepLink has run at least
 * once. scheduleDeepLink defers handleDeepLink through one shared Handler.
 */
package app.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cc.quarovo.mangomallhybrid.local.AppDataBase
import cc.quarovo.mangomallhybrid.util.SharedPrefsHelper

object DeepLinkUtil {

    private var database: AppDataBase? = null
    fun handleDeepLink(context: Context, intent: Intent?) {

        // The database is opened before the null-intent check, so even a call with a null intent
        // prepares it for deleteNotification.
        if (database == null) {
            database = AppDataBase.getDatabase(context.applicationContext)
        }
        if (intent == null) return
        val action: String? = intent.action

        val dataStr = intent.dataString

        Logger.logDebug("DeepLink", "Action: $action")
        Logger.logDebug("DeepLink", "Data: $dataStr")

        // Both conditions are required; a VIEW intent without a data string falls through to
        // dispatchIntent like any other action.
        if (Intent.ACTION_VIEW == action && dataStr != null) {
            val uri = intent.data ?: return
            Logger.logInfo("DeepLink", "Uri: $uri")
            Logger.logInfo("DeepLink", "Scheme: ${uri.scheme}")
            Logger.logInfo("DeepLink", "Host: ${uri.host}")
            Logger.logInfo("DeepLink", "Path: ${uri.path}")
            Logger.logInfo("DeepLink", "PathSegments: ${uri.pathSegments}")
            Logger.logInfo("DeepLink", "LastPathSegment: ${uri.lastPathSegment}")

            SharedPrefsHelper.saveDeepLink(context, dataStr)
            // setPackage limits the broadcast to receivers inside this app.
            context.sendBroadcast(Intent("ACTION_DEEP_LINK_MSG").setPackage(context.packageName).putExtra("url", uri.toString()))
        } else {
            dispatchIntent(context, intent)
        }
    }

    fun scheduleDeepLink(context: Context, intent: Intent?, delayedTime: Int) {
        if (handler == null) {
            // The no-argument Handler binds to the looper of the thread making the first call, and
            // every later delayed post runs there.
            handler = Handler()
        }
        handler?.postDelayed({
            handleDeepLink(context, intent)
        }, delayedTime.toLong())
    }

    private var handler: Handler? = null
    fun dispatchIntent(context: Context, intent: Intent) {
        Logger.logInfo("DeepLink", "ACTION : ${intent.action}")
        Logger.logInfo("DeepLink", "EXTRAS : ${intent.extras}")
        // Each guard returns silently: no action, no extras, or a context that is not an
        // AppCompatActivity, which lifecycleScope needs.
        if (intent.action == null) return
        val bundle = intent.extras ?: return
        if (context !is AppCompatActivity) return
        when (intent.action) {
            "OPEN_ACTIVITY_BROWSER" -> {
                try {
                    val url = bundle.getString("content_data")
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (ignored: Exception) {
                    ignored.message?.let { Logger.error(it) }
                }
            }
            else -> {
                try {
                    // The block waits until the activity is at least STARTED before it touches the
                    // database or broadcasts.
                    context.lifecycleScope.launchWhenStarted {
                        if (intent.hasExtra("fromNotification")) {
                            val notificationId = bundle.getString("notificationId")
                            deleteNotification(context, notificationId)
                        }
                        context.sendBroadcast(Intent("ACTION_NOTIFICATION_SHOW_MSG").setPackage(context.packageName).putExtra("url", bundle.getString("url")))
                    }
                } catch (ignored: Exception) {
                    ignored.message?.let { Logger.error(it) }
                }
            }
        }
    }

    /**
     * Deletes the row, then counts the remaining rows to set the badge; for example, three stored
     * messages with one deleted set the badge to 2.
     */
    suspend fun deleteNotification(context: Context, notificationId: String?) {
        if(notificationId.isNullOrEmpty()) {
            return
        }
        val db = database ?: return

        db.getNotificationDao().deleteById(notificationId)
        val messages = db.getNotificationDao().getAll()
        AppUtils.setNotificationBadge(context, messages.size)
    }

}
