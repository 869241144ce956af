/*
 * Checks the app's calls to the shop server. These are the service check that can prompt for an
 * update, the retry schedule when the server cannot be reached, the headers and fields sent with
 * requests, and the message chosen for each kind of error. startAndCheck launches MainActivity,
 * waits for a new checkService request and pauses so that any dialog from the reply can appear.
 * The installed version is 29, as the user agent shows, and the update tests set the server's
 * current and minimum versions around it.
 */
package cc.quarovo.mangomallhybrid

import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import app.deeplink.DateUtil
import app.deeplink.PreferenceStore
import app.di.AppComponent
import app.di.AppConfig
import app.di.ApiClient
import app.api.UserServices
import app.error.MangoErrorHolder
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.ui.activity.MainActivity
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ShopApiTest {

    @Before
    fun setUp() = ShopTest.reset()

    private fun startAndCheck(): MainActivity {
        // Counting earlier checks lets a test start the activity more than once and still wait for
        // the newest request.
        val checks = ShopTest.requests("/hybrid/checkService").size
        val activity = ShopTest.startMain().get()
        ShopTest.await { ShopTest.requests("/hybrid/checkService").size > checks }
        Thread.sleep(200)
        ShopTest.await { true }
        return activity
    }

    @Test
    fun serviceCheckAboveVersion29ShowsTheUpdatePrompt() {
        // A current version of 30, above the installed 29, must show a prompt that can be
        // dismissed.
        ShopTest.api.serviceCheck["VERSION_ANDROID_CUR"] = "30"
        val activity = startAndCheck()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals("A new version of Mango Mall is available.", shadowOf(dialog).message)
        assertTrue(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShopTest.await { true }
        // The positive button opens the app's Android page through an intent with that Uri.
        assertEquals(Uri.parse("https://shop.example/app/android"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun updatePromptIsClosableOnlyWhenTheLowestVersionAllowsIt() {
        ShopTest.api.serviceCheck["VERSION_ANDROID_CUR"] = "31"
        // A minimum of 30 is above the installed 29, so the prompt cannot be dismissed and shows
        // no negative button.
        ShopTest.api.serviceCheck["VERSION_ANDROID_MIN"] = "30"
        startAndCheck()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertFalse(shadowOf(dialog).isCancelable)
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
    }

    @Test
    fun serviceCheckAt29OrUnreadableShowsNothing() {
        // 29 equals the installed version and "thirty" is not a number; both must show no dialog
        // and leave the activity running.
        for (version in listOf("29", "thirty")) {
            ShopTest.api.serviceCheck["VERSION_ANDROID_CUR"] = version
            val activity = startAndCheck()
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun unreachableServerSchedulesTheNextCheckWithTheBackOff() {
        AppConfig.setBaseUrl(ShopTest.unreachableUrl)
        val activity = ShopTest.startMain().get()
        val retryCount = MainActivity::class.java.getDeclaredField("retryCount").apply { isAccessible = true }
        // The first failed check raises retryCount to 1 without finishing the activity.
        ShopTest.await { retryCount.getInt(activity) == 1 }
        assertFalse(activity.isFinishing)

        // The fragment's topic config failed the same way and says so.
        ShopTest.await { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(activity.getString(R.string.error_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val delay = MainActivity::class.java.getDeclaredMethod("getRetryDelay").apply { isAccessible = true }
        // The sampled counts give 30000 ms at 0 and 2, 60000 at 3 and 9, 300000 at 10 and 14,
        // 900000 at 15 and 19, and -1 at 20.
        val schedule = listOf(0, 2, 3, 9, 10, 14, 15, 19, 20).map { retryCount.setInt(activity, it); delay.invoke(activity) }
        assertEquals(listOf(30000, 30000, 60000, 60000, 300000, 300000, 900000, 900000, -1), schedule)
    }

    @Test
    fun requestsCarryTheAppHeadersAndDeviceFields() = runBlocking {
        val component = (RuntimeEnvironment.getApplication() as MobikulApplication).generatedComponent() as AppComponent
        // The stored cookie string is expected unchanged in the Cookie header of user requests.
        PreferenceStore.obtain().setCookieId("PHPSESSID=abc; form_key=k1")
        component.userServicesGetter().getUserTopicConfig("s1", "42")
        ApiClient.getOrCreate().createService(UserServices::class.java)!!.refreshAndroidToken("42", "tok")
        component.checkService().checkService()

        // Each path must have received exactly one request, so single() fails on a repeated or
        // missing call.
        val (get, post, check) = listOf("/hybrid/topicConfig", "/hybrid/refreshAndroidToken", "/hybrid/checkService").map { ShopTest.requests(it).single() }
        // The user agent must start with the app token, version 29, today's date as yyyyMMdd, the
        // platform token and the Android release, and must end with the Firebase instance id.
        val agent = "Mango_Mall/29/${DateUtil.format(Date(), "yyyyMMdd")}/ShopApp-Android/${Build.VERSION.RELEASE} "
        for (request in listOf(get, post)) {
            assertTrue(request.headers["User-agent"]!!.startsWith(agent))
            assertTrue(request.headers["User-agent"]!!.endsWith("/" + FirebaseInstanceId.getInstance().id))
            assertEquals("application/json", request.headers["Accept"])
            assertEquals("PHPSESSID=abc; form_key=k1", request.headers["Cookie"])
            // device_type and device_version go with user requests; the service check below
            // carries neither them nor the cookie.
            assertEquals("A", request.fields["device_type"])
            assertEquals("8", request.fields["device_version"])
        }
        assertEquals("42", get.fields["customerId"])
        assertEquals("tok", post.fields["token"])
        assertEquals("tok", ShopTest.api.tokens["42"])
        assertNull(check.fields["device_type"])
        assertNull(check.headers["Cookie"])
    }

    @Test
    fun eachErrorKindHasItsMessage() {
        // Each exception kind maps to its own message when errorMessageRes gets true; with false,
        // every kind gives error_no_network.
        val kinds = listOf(
            SocketTimeoutException() to R.string.error_timeout,
            IOException() to R.string.error_network,
            HttpException(Response.error<Any>(500, okhttp3.ResponseBody.create(null, ""))) to R.string.error_server,
            JsonSyntaxException("bad") to R.string.error_data,
            IllegalArgumentException() to R.string.error_unknown
        )
        for ((e, message) in kinds) {
            assertEquals(message, MangoErrorHolder.handle(e).error.errorMessageRes(true))
            assertEquals(R.string.error_no_network, MangoErrorHolder.handle(e).error.errorMessageRes(false))
        }
    }
}
