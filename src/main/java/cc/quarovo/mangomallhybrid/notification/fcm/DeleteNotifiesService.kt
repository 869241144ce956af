/*
 * Deletes one stored notification by id in the background, resets the app badge to the number of
 * rows left, then stops itself. onStartCommand reads the "id" extra. For any value other than the
 * -1 default, it launches an IO coroutine that deletes that row, reloads all rows, sets the badge
 * to their count and then calls stopSelf. Otherwise it stops at once. onBind only logs and returns
 * a binder that has no methods.
 */
package cc.quarovo.mangomallhybrid.notification.fcm

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.deeplink.AppUtils
import app.deeplink.Logger
import cc.quarovo.mangomallhybrid.local.AppDataBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteNotifiesService : Service() {
    //Binder given to clients
    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder {
        val bindMessage: String? = intent?.extras?.getString("message")
        Logger.debug("onBind: $bindMessage")
        return binder
    }

    inner class LocalBinder : Binder()

    /***************** Service life cycle ****************/
    override fun onStartCommand(startIntent: Intent?, flags: Int, startId: Int): Int {
        val startMessage: String? = startIntent?.extras?.getString("message")
        Logger.logDebug("DeleteNotifiesService", "onStartCommand: $startMessage")
        /**
         * Bundle.getInt returns 0 for a missing key, so this logged value cannot tell a missing id
         * from 0. The branch below uses getIntExtra with -1 instead.
         */
        val notifyId: Int? = startIntent?.extras?.getInt("id")
        Logger.logDebug("DeleteNotifiesService", "onStartCommand: $notifyId")
        val notificationId: Int? = startIntent?.getIntExtra("id", -1)
        if (notificationId == null || notificationId != -1) {
            CoroutineScope(Dispatchers.IO).launch {
                val database = AppDataBase.getDatabase(applicationContext)
                database.getNotificationDao().deleteById(notificationId.toString())
                val notificationList = database.getNotificationDao().getAll()
                Logger.logDebug("DeleteNotifiesService", "notificationList size = ${notificationList.size}")
                AppUtils.setNotificationBadge(this@DeleteNotifiesService, notificationList.size)
                // stopSelf(startId) ends the service only if no later start has arrived, so a
                // newer request is not cut short.
                stopSelf(startId)
            }
        } else {
            stopSelf(startId)
        }
        return super.onStartCommand(startIntent, flags, startId)
    }
}
