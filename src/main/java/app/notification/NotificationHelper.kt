/*
 * Turns a push message into an Android notification. handleRemoteMessage picks the title, message,
 * id, banner and target Intent and passes them to showNotification. showNotification wraps the
 * Intent in a PendingIntent keyed by the id, adds a banner or expanded-text style, makes sure a
 * channel named after the package exists, and posts the notification. It then records the id in
 * the local database on a coroutine and sets the app badge to the stored row count.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import app.deeplink.AppUtils
import app.deeplink.Logger
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.local.AppDataBase
import cc.quarovo.mangomallhybrid.local.entity.NotificationPushEntity
import cc.quarovo.mangomallhybrid.ui.activity.MainActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar

object NotificationHelper {

    fun handleRemoteMessage(context: Context, data: Map<String, String>, title: String?, message: String?) {
        try
        {
            // A 13-digit millisecond string keeps only its last seven digits here, so the fallback
            // id is at most 9,999,999 and fits in an Int.
            var id = System.currentTimeMillis().toString().substring(6).toInt()
            var newTitle = title
            var newMessage = message
            var intent: Intent? = null
            var imageUrl = ""
            var newId:Int = id
            // When data is present, its title and message replace the arguments even if those keys
            // are absent, so the arguments are used only for an empty map.
            if (data.isNotEmpty()){
                val notificationType = data["notificationType"]
                newTitle = data["title"]
                newMessage = data["message"]
                try{
                    // A missing or non-numeric id throws here, and the exception is swallowed, so
                    // the time-based id is kept.
                    newId = data["id"]!!.toInt()
                }catch (ex: Exception){}
                imageUrl = if (data["banner_url"].isNullOrEmpty()) "" else data["banner_url"]!!
                Logger.debug("notificationType: $notificationType")
                val notificationParameters = data["parameters"]
                val notificationUrl = data["url"]
                Logger.info("remoteMessage data parameters : $notificationParameters")
                Logger.info("remoteMessage data url : $notificationUrl")
                // A browser type wins over any url. Otherwise only a url containing the
                // ShowMessage path, with non-empty parameters, sets an intent. Every other case
                // leaves the intent null.
                when {
                    notificationType == "browser" -> {
                        val contentData = data["content_data"]
                        intent = Intent("OPEN_ACTIVITY_BROWSER").putExtra("content_data", contentData)
                    }
                    !notificationUrl.isNullOrEmpty() -> {
                        if (notificationUrl.contains("/notification/customer/ShowMessage")) {
                            if (!notificationParameters.isNullOrEmpty()){
                                val parameters = JSONObject(notificationParameters)
                                val notificationId = parameters.optString("notificationId")
                                val notificationMsg = parameters.optString("msg")
                                // For parameters {"notificationId":"7","msg":"a b"} this appends
                                // ?msg=a%20b&notificationId=7 to the url.
                                val url = "$notificationUrl?msg=${Uri.encode(notificationMsg)}&notificationId=${Uri.encode(notificationId)}"
                                intent = Intent("OPEN_NOTIFICATION_MSG")
                                    .putExtra("notificationId", newId.toString())
                                    .putExtra("url",url)
                                    .putExtra("fromNotification", "")
                            }
                        }
                    }
                }
            }
            // Nothing is shown when both the title and the message are null or empty. A null
            // intent falls back to opening MainActivity.
            if (!newTitle.isNullOrEmpty() || !newMessage.isNullOrEmpty()) {
                if (intent == null) {
                    intent = Intent(context, MainActivity::class.java)
                }
                showNotification(context, newTitle, newMessage, imageUrl, newId, intent)
            }
        }
        catch (e: Exception)
        {
            Logger.exception(e.message!!, e)
        }
    }


    /**
     * Synchronized serializes posting on this object, but the database work launched at the end
     * runs after the lock is released.
     */
    @Synchronized
    internal fun showNotification(
        context: Context,
        title: String?,
        message: String?,
        bannerUrl: String,
        id: Int,
        intent: Intent
    ) {
        Logger.debug("click_action: ${intent.component}")
        // The request code is the notification id, so with FLAG_UPDATE_CURRENT a repeated id
        // replaces the earlier PendingIntent's extras instead of creating a second one.
        val flags: Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(context, id, intent, flags)
        val bitmapIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(context, context.packageName)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(bitmapIcon)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        try {
            if(bannerUrl.isNotEmpty()) {
                val style = NotificationCompat.BigPictureStyle()
                // The banner is downloaded on the calling thread. A network or decode error jumps
                // to the catch, and the notification gets no style.
                style.bigPicture((URL(bannerUrl).content as InputStream).use { BitmapFactory.decodeStream(it) })
                builder.setStyle(style)
            } else {
                val style = NotificationCompat.BigTextStyle()
                style.bigText(message)
                style.setBigContentTitle(title)
                // The summary text is the current time, formatted as yy/M/dd HH:mm in the default
                // locale.
                style.setSummaryText(SimpleDateFormat("yy/M/dd HH:mm").format(Calendar.getInstance().time))
                builder.setStyle(style)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel id, the channel name and the builder's channel all equal the package name.
        // The else belongs to the inner if, so setChannelId runs only when the channel already
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) if (manager.getNotificationChannel(context.packageName) == null) {
            val notificationChannel = NotificationChannel(context.packageName, context.packageName, NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(notificationChannel)
        } else {
            builder.setChannelId(context.packageName)
        }
        manager.notify(id /* ID of notification */, builder.build())
        // The row stores the id with a fixed first field of 1. The badge is then set to the number
        // of rows getAll returns after the insert.
        GlobalScope.launch {
            val notificationPushDatabase = AppDataBase.getDatabase(context)
            val notificationDao = notificationPushDatabase.getNotificationDao()
            var resultNumber = 1
            val entity = NotificationPushEntity(resultNumber, id.toString())
            notificationDao.insert(entity)
            val all = notificationPushDatabase.getNotificationDao().getAll()
            resultNumber = all.size;
            AppUtils.setNotificationBadge(context, resultNumber)
        }
    }
}
