/*
 * Checks how the app keeps FCM topic subscriptions, the stored customer and the server's token
 * record in step. The triggers are a customer logging in or out, the page adding or removing a
 * topic, and FCM issuing a new token. Tests drive the page's JavaScript bridge through
 * ShopTest.bridge, start MainActivity, or call TokenService and TopicRegisterUtil directly. Each
 * then compares ShopTest.subscribed() with ShopTest.recorded(). A started guest ends on news,
 * offers and offers_android, and customer 42 gets news and orders from the server.
 */
package cc.quarovo.mangomallhybrid

import android.content.Context
import android.content.Intent
import app.deeplink.PreferenceStore
import app.deeplink.TokenService
import app.deeplink.TopicRegisterUtil
import app.di.AppConfig
import app.di.ApiClient
import cc.quarovo.mangomallhybrid.local.AppDataBase
import cc.quarovo.mangomallhybrid.local.entity.TopicRegisterEntity
import cc.quarovo.mangomallhybrid.notification.fcm.FCMMessageReceiverService
import cc.quarovo.mangomallhybrid.pojo.NotificationArrayBean
import com.google.firebase.messaging.FirebaseMessaging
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

@RunWith(RobolectricTestRunner::class)
class PushTopicsTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Task.result reads the token directly, so the token task must already be complete when this
     * is read.
     */
    private val token get() = FirebaseMessaging.getInstance().token.result

    private val guestTopics = setOf("news", "offers", "offers_android")

    @Before
    fun setUp() = ShopTest.reset()

    /**
     * Returns only once the guest topics are both subscribed and recorded, so each test's later
     * changes start from that state.
     */
    private fun startedGuest() = ShopTest.startMain().get().also {
        ShopTest.await { ShopTest.subscribed() == guestTopics && ShopTest.recorded() == guestTopics }
    }

    private fun customerPrefs() = context.getSharedPreferences("customerPreference", Context.MODE_PRIVATE)

    @Test
    fun loginKeepsTheCustomerSendsTheTokenAndSyncsTheCustomersTopics() {
        val activity = startedGuest()
        // Login data reaches the bridge as a JSON string, as the page sends it.
        ShopTest.bridge(activity).login("""{"customerId":"42","sessionId":"s1","quoteId":"q9"}""")

        // Server side, the token must be saved under customer 42; app side, the subscriptions must
        // switch to the customer's topics.
        ShopTest.await { ShopTest.api.tokens["42"] == token && ShopTest.subscribed() == setOf("news", "orders") }
        ShopTest.await { ShopTest.recorded() == setOf("news", "orders") }
        assertEquals("42", PreferenceStore.obtain().getCustomerId())
        assertEquals("s1", PreferenceStore.obtain().getSessionId())
        assertEquals("q9", customerPrefs().getString("quoteId", null))
        assertTrue(customerPrefs().getBoolean("isLogin", false))
        assertEquals("42", context.getSharedPreferences("mangomall_shared", Context.MODE_PRIVATE).getString("customer_id", null))
        val stored = runBlocking { AppDataBase.getDatabase(context).getTopicDao().getTopic()!! }
        // offers stays in the stored config with select false, and only the selected topics are
        // subscribed and recorded.
        assertEquals(mapOf("news" to true, "offers" to false, "orders" to true), stored.topicsDefaultArrayList.associate { it.id to it.select })
    }

    @Test
    fun logoutUnsubscribesClearsTheCustomerAndSyncsTheGuestTopics() {
        val activity = startedGuest()
        ShopTest.bridge(activity).login("""{"customerId":"42","sessionId":"s1"}""")
        ShopTest.await { ShopTest.recorded() == setOf("news", "orders") }

        ShopTest.bridge(activity).logout("""{"sessionId":"s2"}""")
        ShopTest.await { ShopTest.subscribed() == guestTopics && ShopTest.recorded() == guestTopics }
        assertEquals("", PreferenceStore.obtain().getCustomerId())
        assertEquals("s2", PreferenceStore.obtain().getSessionId())
        assertEquals("", context.getSharedPreferences("mangomall_shared", Context.MODE_PRIVATE).getString("customer_id", null))
        // After logout, the following topic config request must carry an empty customerId.
        assertEquals("", ShopTest.requests("/hybrid/topicConfig").last().fields["customerId"])
    }

    @Test
    fun loginWithBadJsonChangesNothingAndAReplyWithoutCustomerClearsIt() {
        val activity = startedGuest()
        val configs = ShopTest.requests("/hybrid/topicConfig").size
        // Unparseable login data is ignored: no topic config request is sent and no customer is
        // stored.
        ShopTest.bridge(activity).login("not json")
        ShopTest.await { true }
        assertEquals(configs, ShopTest.requests("/hybrid/topicConfig").size)
        assertEquals("", PreferenceStore.obtain().getCustomerId())

        // A login the server knows no customer for: the stored customer is cleared.
        PreferenceStore.obtain().setCustomerId("42")
        // A reply without a customer must leave customerPreference without the customerId key at
        // all, not just with an empty value.
        ShopTest.bridge(activity).login("""{"sessionId":"s3"}""")
        ShopTest.await { ShopTest.requests("/hybrid/topicConfig").size > configs && !customerPrefs().contains("customerId") }
    }

    @Test
    fun pageSubscribesAndUnsubscribesATopic() {
        val activity = startedGuest()
        ShopTest.bridge(activity).subscribeTopic("flash_sale")
        ShopTest.await { "flash_sale" in ShopTest.subscribed() && "flash_sale" in ShopTest.recorded() }
        ShopTest.bridge(activity).unsubscribeTopic("flash_sale")
        ShopTest.await { "flash_sale" !in ShopTest.subscribed() && "flash_sale" !in ShopTest.recorded() }
    }

    @Test
    fun newTokenIsSentForTheStoredCustomerAndStoredTopicsSyncAgain() {
        PreferenceStore.obtain().setCustomerId("42")
        runBlocking {
            // A stored config with orders selected, from which the new-token path must subscribe.
            AppDataBase.getDatabase(context).getTopicDao().insert(TopicRegisterEntity(listOf(NotificationArrayBean(listOf("orders"), "Orders", "orders", true))))
        }
        val intent = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "new-token")
        // ACTION_NEW_TOKEN with a token extra is how FirebaseMessagingService receives a new
        // token.
        Robolectric.buildService(FCMMessageReceiverService::class.java, intent).create().startCommand(0, 1)
        ShopTest.await { ShopTest.api.tokens["42"] == "new-token" && ShopTest.subscribed() == setOf("orders") }

        PreferenceStore.obtain().clearCustomerData()
        val intent2 = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "other-token")
        Robolectric.buildService(FCMMessageReceiverService::class.java, intent2).create().startCommand(0, 2)
        Thread.sleep(300)
        ShopTest.await { true }
        // With no customer stored, the second token is not sent: only the first
        // refreshAndroidToken request exists.
        assertEquals(1, ShopTest.requests("/hybrid/refreshAndroidToken").size)
    }

    @Test
    fun startWithAStoredCustomerSendsTheTokenAndLoadsTheirTopics() {
        PreferenceStore.obtain().setCustomerId("42")
        ShopTest.startMain()
        ShopTest.await { ShopTest.api.tokens["42"] == token && ShopTest.subscribed() == setOf("news", "orders") }
        // single(): exactly one topic config request goes out at start, and it carries the stored
        // customer.
        assertEquals("42", ShopTest.requests("/hybrid/topicConfig").single().fields["customerId"])
    }

    @Test
    fun tokenReplyThatFailsEndsButAnUnreachableServerRetries() {
        // The server answers this request, but the reply counts as failed; the attempt ends with
        // retryCount still 0.
        TokenService.updateCustomerToken("no-token-customer", "")
        ShopTest.await { ShopTest.requests("/hybrid/refreshAndroidToken").isNotEmpty() }
        Thread.sleep(200)
        assertEquals(0, TokenService.retryCount)

        AppConfig.setBaseUrl(ShopTest.unreachableUrl)
        // The client is recreated after the base URL changes, so the next request goes to the new
        // address and its connection failure schedules one retry.
        ApiClient.recreate()
        TokenService.updateCustomerToken("retry-customer", "t")
        ShopTest.await { TokenService.retryCount == 1 }
    }

    @Test
    fun syncKeepsEverySelectedTopicSubscribed() {
        PreferenceStore.obtain().saveRegisterTopic("""["a","b"]""")
        FirebaseMessaging.getInstance().subscribeToTopic("a")
        FirebaseMessaging.getInstance().subscribeToTopic("b")
        // Both topics are already subscribed and both are selected, so the sync must leave both
        // subscribed and record exactly these two.
        TopicRegisterUtil.syncTopics(listOf(NotificationArrayBean(listOf("a"), "A", "a", true), NotificationArrayBean(listOf("b"), "B", "b", true)))
        ShopTest.await { true }
        assertTrue(ShopTest.subscribed().containsAll(setOf("a", "b")))
        assertEquals(setOf("a", "b"), ShopTest.recorded())
    }
}
