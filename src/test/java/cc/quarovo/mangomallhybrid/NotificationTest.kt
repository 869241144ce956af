/*
 * Drives the app's push handling end to end. Messages reach FCMMessageReceiverService as messaging
 * intents, and the test then reads the posted notifications, the ids in the notification table and
 * the last badge-count broadcast. Each test starts from ShopTest.reset, with only the news topic
 * registered and a launcher that resolves the badge intent. pushTwo builds the shared state of one
 * topic message with id 101 and one plain notification message. The tap tests then hand a
 * notification's content intent to MainActivity and watch the row count and the badge drop.
 */
package cc.quarovo.mangomallhybrid

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import app.deeplink.PreferenceStore
import cc.quarovo.mangomallhybrid.local.AppDataBase
import cc.quarovo.mangomallhybrid.local.entity.NotificationPushEntity
import cc.quarovo.mangomallhybrid.notification.fcm.DeleteNotifiesService
import cc.quarovo.mangomallhybrid.notification.fcm.FCMMessageReceiverService
import com.google.firebase.messaging.FirebaseMessagingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    /**
     * Getters rather than stored values, so each access reads the application Robolectric set up
     * for the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private val manager get() = context.getSystemService(NotificationManager::class.java)

    private val showMessageUrl = "https://shop.example/notification/customer/ShowMessage"

    @Before
    fun setUp() {
        ShopTest.reset()
        // The registered topics are stored as a JSON array; with only news in it, a message from
        // another topic is expected to post nothing.
        PreferenceStore.obtain().saveRegisterTopic("""["news"]""")
        // A launcher that takes badge counts, as a phone's home screen does.
        val launcher = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "test.launcher"; name = "test.launcher.Badges" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher)
    }

    /** Delivers a message to the app's push service as the push server does. */
    private fun push(vararg fields: Pair<String, String>) {
        val extras = Bundle().apply { fields.forEach { (key, value) -> putString(key, value) } }
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(extras)
        // create only builds the service; startCommand delivers the intent, whose string extras
        // FirebaseMessagingService turns into the message data.
        Robolectric.buildService(FCMMessageReceiverService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Reads every row through the DAO on a blocking coroutine and keeps just the ids, so tests
     * compare plain string lists.
     */
    private fun rows() = runBlocking { AppDataBase.getDatabase(context).getNotificationDao().getAll() }.map { it.notificationId }

    /**
     * Gives the count from the latest badge broadcast, -1 if that broadcast has no count, and null
     * if none was sent.
     */
    private fun badge() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .lastOrNull { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }?.getIntExtra("badge_count", -1)

    /**
     * The intent that a tap would fire, taken from the notification's content PendingIntent.
     */
    private fun tapIntent(notification: Notification) = shadowOf(notification.contentIntent).savedIntent

    private fun pushTwo(): Notification {
        // The JSON parameters are expected to be added to the url as a query string, with msg
        // placed before notificationId even though the JSON lists them the other way round.
        push("from" to "/topics/news", "title" to "Your message", "message" to "You have a new message", "id" to "101",
            "url" to showMessageUrl, "parameters" to """{"notificationId":"7","msg":"hello"}""")
        // Sent from a sender id rather than a topic, and carrying only the gcm.notification title
        // and body fields.
        push("from" to "12345", "gcm.notification.title" to "Sale", "gcm.notification.body" to "Half price today")
        // All three conditions are awaited together, because the notifications, rows and badge may
        // not appear at the same moment.
        ShopTest.await { shadowOf(manager).allNotifications.size == 2 && rows().size == 2 && badge() == 2 }
        return shadowOf(manager).getNotification(101)
    }

    @Test
    fun twoMessagesGiveTwoNotificationsTwoRowsAndABadgeOfTwo() {
        val message = pushTwo()
        assertEquals(context.packageName, message.channelId)
        assertEquals("Your message", message.extras.getString(Notification.EXTRA_TITLE))
        val tap = tapIntent(message)
        assertEquals("OPEN_NOTIFICATION_MSG", tap.action)
        assertEquals("101", tap.getStringExtra("notificationId"))
        // The parameter notificationId 7 goes into the url, while the extra notificationId is the
        // message's own id, 101.
        assertEquals("$showMessageUrl?msg=hello&notificationId=7", tap.getStringExtra("url"))
        val sale = shadowOf(manager).allNotifications.single { it !== message }
        assertEquals("Half price today", sale.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A message with no url or type opens MainActivity by its component rather than by an
        // action.
        assertEquals("cc.quarovo.mangomallhybrid.ui.activity.MainActivity", tapIntent(sale).component!!.className)
        assertTrue(rows().contains("101"))
    }

    @Test
    fun droppedTopicsAndEmptyMessagesPostNothing() {
        // The first message comes from a topic that is not registered; the second has no title or
        // message text. Neither may post a notification or store a row.
        push("from" to "/topics/gone", "title" to "Old topic", "message" to "left")
        push("from" to "/topics/news", "id" to "5", "url" to showMessageUrl)
        // There is nothing to wait for when checking for absence, so a fixed pause gives any
        // handling time to finish.
        Thread.sleep(300)
        ShopTest.await { true }
        assertEquals(0, shadowOf(manager).allNotifications.size)
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun browserMessageOpensItsPageAndABannerThatFailsStillPosts() {
        push("from" to "/topics/news", "title" to "Blog", "message" to "Read it", "id" to "9", "notificationType" to "browser",
            "content_data" to "https://blog.example/post", "banner_url" to ShopTest.unreachableUrl + "banner.png")
        ShopTest.await { shadowOf(manager).allNotifications.size == 1 }
        val tap = tapIntent(shadowOf(manager).getNotification(9))
        assertEquals("OPEN_ACTIVITY_BROWSER", tap.action)

        val activity = ShopTest.startMain(tap).get()
        // The wait covers the browser activity not yet being started when the controller returns.
        ShopTest.await { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Uri.parse("https://blog.example/post"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun tappingAMessageLoadsItsPageAndLeavesOneRow() {
        val tap = tapIntent(pushTwo())
        val activity = ShopTest.startMain(tap).get()
        // Opening the message loads its url and deletes its row, so the badge falls from 2 to 1.
        ShopTest.await { ShopTest.loadedUrl(activity) == "$showMessageUrl?msg=hello&notificationId=7" && rows().size == 1 && badge() == 1 }
        assertTrue("101" !in rows())
    }

    @Test
    fun deleteServiceDeletesTheRowItIsGiven() {
        runBlocking { listOf("5", "6").forEach { AppDataBase.getDatabase(context).getNotificationDao().insert(NotificationPushEntity(notificationId = it)) } }
        // The id extra is an Int while rows hold string ids: id 5 removes row "5" and leaves "6"
        // with a badge of 1.
        Robolectric.buildService(DeleteNotifiesService::class.java, Intent().putExtra("id", 5)).create().startCommand(0, 1)
        ShopTest.await { rows() == listOf("6") && badge() == 1 }

        // With no id extra nothing is deleted; the pause gives the service time before the absence
        // check.
        Robolectric.buildService(DeleteNotifiesService::class.java, Intent()).create().startCommand(0, 2)
        Thread.sleep(300)
        assertEquals(listOf("6"), rows())
    }
}
