/*
 * Tests the WeChat integration under Robolectric: the JavaScript bridge's install check and pay
 * call, and the two entry activities that receive WeChat's answers. fromWeChat builds each answer
 * as an intent carrying the response's own fields plus the message extras, with a checksum
 * computed by the SDK class imported as MMessageChecksum. The pay tests follow the result code
 * through MobikulApplication.wxPayCode: the entry activity stores it, and MainActivity's resume
 * acts on it and puts it back to 1, the value ShopTest.reset sets before each test.
 */
package cc.quarovo.mangomallhybrid

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.di.AppConfig
import cc.quarovo.mangomall.R
import cc.quarovo.mangomall.wxapi.WXEntryActivity
import cc.quarovo.mangomall.wxapi.WXPayEntryActivity
import cc.quarovo.mangomallhybrid.ui.fragment.MainFragment
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import com.tencent.mm.opensdk.channel.a.a as MMessageChecksum

@RunWith(RobolectricTestRunner::class)
class WeChatTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Each test starts from the static state reset restores, so a code or login stored by an
     * earlier test is not seen by the next.
     */
    @Before
    fun setUp() = ShopTest.reset()

    /** The intent WeChat starts an entry activity with to hand back its answer. */
    private fun fromWeChat(target: Class<*>, resp: BaseResp): Intent {
        // The content names the app id from resources and is one of the three values the checksum
        // is computed over, so the same string must go into both extras.
        val content = "weixin://sendresp?appid=" + context.getString(R.string.wx_app_id)
        val weChat = "com.tencent.mm"
        // toBundle writes the response's own fields (errCode, code, state and so on) as extras,
        // and the command type extra repeats resp.type so the entry activity can tell a pay answer
        // from a login answer.
        return Intent(context, target).putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("_wxapi_command_type", resp.type)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
            .putExtra("_mmessage_appPackage", weChat)
            .putExtra("_mmessage_checksum", MMessageChecksum.a(content, Build.SDK_INT, weChat))
    }

    @Test
    fun pageAsksWhetherWeChatIsInstalledAndPaysThroughTheSdk() {
        val activity = ShopTest.startMain().get()
        val bridge = ShopTest.bridge(activity)
        // No WeChat package is installed on the host, so the bridge answers false.
        assertFalse(bridge.checkWXInstall())

        // WeChat is not on this host: the SDK's requests are recorded instead of sent.
        val sent = mutableListOf<Any?>()
        // The proxy answers every IWXAPI call: sendReq's argument is recorded, a method returning
        // a primitive boolean (sendReq among them) gets true, and every other method gets null.
        val recorder = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            if (method.name == "sendReq") sent.add(args[0])
            if (method.returnType == Boolean::class.javaPrimitiveType) true else null
        }
        // The private wxApi field is replaced by reflection after startMain, once the fragment
        // exists, so later bridge calls reach the recorder.
        MainFragment::class.java.getDeclaredField("wxApi").apply { isAccessible = true }.set(ShopTest.fragment(activity), recorder)

        // The malformed JSON comes first; single() below then shows it sent nothing and did not
        // stop the valid call after it.
        bridge.wechatPay("not json")
        bridge.wechatPay("""{"appid":"wx1","partnerid":"p2","prepayid":"pp3","package":"Sign=WXPay","noncestr":"n4","timestamp":"1700000000","sign":"s5"}""")
        // await lets work posted to the main looper, or run on another thread, finish before sent
        // is read.
        ShopTest.await { sent.isNotEmpty() }
        val req = sent.single() as PayReq
        // Each JSON key lands in its PayReq field: package goes to packageValue, noncestr to
        // nonceStr, timestamp to timeStamp, and the rest by the same names.
        assertEquals(listOf("wx1", "p2", "pp3", "Sign=WXPay", "n4", "1700000000", "s5"),
            listOf(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign))
    }

    @Test
    fun cancelledPaymentBringsThePageToThePayReturnUrl() {
        val main = ShopTest.startMain()
        // -2 is the SDK's user-cancel code; the entry activity stores it and finishes at once.
        val pay = Robolectric.buildActivity(WXPayEntryActivity::class.java, fromWeChat(WXPayEntryActivity::class.java, PayResp().apply { errCode = -2 })).setup().get()
        assertTrue(pay.isFinishing)
        assertEquals(-2, MobikulApplication.wxPayCode)

        // Pausing and resuming the main activity runs its onResume, which sees -2, loads
        // payReturnUrl and sets the code back to 1.
        main.pause().resume()
        assertEquals(AppConfig.payReturnUrl, ShopTest.loadedUrl(main.get()))
        assertEquals(1, MobikulApplication.wxPayCode)
    }

    @Test
    fun paidResultLeavesThePageAsItIs() {
        val main = ShopTest.startMain()
        // 0 is the success code.
        Robolectric.buildActivity(WXPayEntryActivity::class.java, fromWeChat(WXPayEntryActivity::class.java, PayResp().apply { errCode = 0 })).setup()
        assertEquals(0, MobikulApplication.wxPayCode)
        // With 0 stored, the resume loads nothing new, so the home page from start-up stays, and
        // the code still goes back to 1.
        main.pause().resume()
        assertEquals(AppConfig.homeUrl, ShopTest.loadedUrl(main.get()))
        assertEquals(1, MobikulApplication.wxPayCode)
    }

    @Test
    fun loginResultIsKeptOrItsErrorShown() {
        val ok = SendAuth.Resp().apply { errCode = 0; code = "auth-code-1"; state = "login" }
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, fromWeChat(WXEntryActivity::class.java, ok)).setup().get()
        assertTrue(entry.isFinishing)
        assertEquals("auth-code-1", MobikulApplication.wxLogin.code)
        assertEquals("login", MobikulApplication.wxLogin.state)

        // A cancelled login carries no code or state; the await below gives the posted toast and
        // the finish time to run, and the toast shows the SDK's name for -2.
        val cancelled = SendAuth.Resp().apply { errCode = -2 }
        val cancelEntry = Robolectric.buildActivity(WXEntryActivity::class.java, fromWeChat(WXEntryActivity::class.java, cancelled)).setup().get()
        ShopTest.await { cancelEntry.isFinishing }
        assertEquals("ERR_USER_CANCEL", ShadowToast.getTextOfLatestToast())

        // A request from WeChat is nothing the app answers: the activity closes.
        val entry3 = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // onReq is called directly, since no intent can carry a request into the activity here.
        entry3.onReq(SendAuth.Req())
        assertTrue(entry3.isFinishing)
    }
}
