/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message is logged and its notification
 * title and body are captured if present. A background coroutine then reads the saved topic list
 * and passes the data map to NotificationHelper, unless TopicRegisterUtil flags the sender as an
 * unsubscribed topic. A refreshed token is sent with the stored customer ID through TokenService,
 * and topics are then registered against the Hilt-injected database.
 */
package cc.quarovo.mangomallhybrid.notification.fcm

import app.deeplink.Logger
import app.deeplink.PreferenceStore
import app.deeplink.TokenService
import app.deeplink.TopicRegisterUtil

import app.notification.NotificationHelper

import cc.quarovo.mangomallhybrid.local.AppDataBase

import com.google.firebase.messaging.RemoteMessage

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@AndroidEntryPoint
class FCMMessageReceiverService : Hilt_FCMMessageReceiverService() {

    @Inject
    lateinit var database: AppDataBase

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Logger.verbose("FCMMessageReceiverService onMessageReceived: $remoteMessage")
        Logger.debug("FCMMessageReceiverService onMessageReceived: data ${remoteMessage.data}")

        val from = remoteMessage.from
        val collapseKey = remoteMessage.collapseKey
        val messageId = remoteMessage.messageId
        val messageType = remoteMessage.messageType

        Logger.verbose("remoteMessage Info , from => $from")
        Logger.verbose("remoteMessage Info , collapseKey => $collapseKey")
        Logger.verbose("remoteMessage Info , messageId => $messageId")
        Logger.verbose("remoteMessage Info , messageType => $messageType")

        // These stay empty strings for a data-only message; a notification payload can still set
        // them to null, because its title and body are nullable.
        var remoteMessageTitle: String? = ""
        var remoteMessageBody: String? = ""
        remoteMessage.notification?.let {
            remoteMessageTitle = it.title
            remoteMessageBody = it.body
            Logger.debug("remoteMessage Notification Title: ${it.title}")
            Logger.debug("remoteMessage Notification Body: ${it.body}")
        }

        // The topic check and display run in a GlobalScope coroutine, so onMessageReceived returns
        // before the message is handled.
        GlobalScope.launch {

            val json = PreferenceStore.obtain().getRegisterTopic()

            // A missing or empty stored value gives an empty list; otherwise the value must be a
            // JSON string array, so ["news","offers"] gives a two-element list.
            val mTopicList: MutableList<String> =
                if (json.isNullOrEmpty()) {
                    ArrayList()
                } else {
                    Gson().fromJson(json, object : TypeToken<MutableList<String>>(){}.type)
                }

            // Messages from topics the user left are dropped
            if (TopicRegisterUtil.isUnsubscribedTopic(mTopicList, from)) {
                return@launch
            } else {
                remoteMessage.data.let { data ->
                    NotificationHelper.handleRemoteMessage(
                        this@FCMMessageReceiverService,
                        data,
                        remoteMessageTitle,
                        remoteMessageBody
                    )
                }
            }

        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Logger.logInfo("FCMMessageReceiverService", "Refreshed token")

        // Saving comes first, but subscribeTopics only launches a coroutine, so topic registration
        // may finish after onNewToken has returned.
        saveToken(token)

        subscribeTopics()
    }

    fun saveToken(token: String) {
        TokenService.updateCustomerToken(
            PreferenceStore.obtain().getCustomerId(),
            token)
    }

    fun subscribeTopics() {
        GlobalScope.launch {
            TopicRegisterUtil.localTopicRegister(database)
        }
    }

    companion object

}
