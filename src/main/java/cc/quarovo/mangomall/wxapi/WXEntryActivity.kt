/*
 * Handles WeChat callbacks for this app. onCreate and onNewIntent pass the current intent to the
 * WeChat SDK, which calls back onReq or onResp on this activity. A successful response goes to the
 * application's wxLogin as an auth response. Any other error code is logged, shown as a long
 * toast, and then the activity finishes. Each of these callbacks ends in finish(), so the activity
 * serves a single callback.
 */
package cc.quarovo.mangomall.wxapi

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.MobikulApplication
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.deeplink.Logger

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    /**
     * Stays null until onCreate creates it, which is why onNewIntent uses a safe call.
     */
    private var wxApi: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id))
        wxApi?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later calls to getIntent return this new intent
        // instead of the one that first launched the activity.
        this.setIntent(intent);
        wxApi?.handleIntent(intent, this);
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // A null response gives a null errCode, which matches no constant and falls to the
        // unknown-error branch.
        when (resp?.errCode) {
            // Expects a successful response to be a SendAuth.Resp before passing it to the login
            // handler.
            BaseResp.ErrCode.ERR_OK -> {
                //正确返回
                val authResp = resp as SendAuth.Resp;
                //登录回调
                MobikulApplication.wxLogin.handleAuthResponse(authResp);
                finish();
            }
            BaseResp.ErrCode.ERR_COMM -> {
                reportError("ERR_COMM")
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                //用户取消
                reportError("ERR_USER_CANCEL")
            }
            BaseResp.ErrCode.ERR_SENT_FAILED -> {
                //发送失败
                reportError("ERR_SENT_FAILED")
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                //认证被否决
                reportError("ERR_AUTH_DENIED")
            }
            BaseResp.ErrCode.ERR_UNSUPPORT -> {
                //不支持错误
                reportError("ERR_UNSUPPORT")
            }
            BaseResp.ErrCode.ERR_BAN -> {
                //微信不让登录
                reportError("ERR_BAN")
            }
            else -> {
                //未知错误
                reportError("UNKONW_ERROR")
            }
        }
    }

    private fun reportError(errCodeName: String) {
        // The toast and finish run on the main thread whichever thread the SDK calls from.
        runOnUiThread {
            showMessageAndFinish(errCodeName, this@WXEntryActivity)
        }
    }

    companion object {
        /**
         * Because it lives in the companion object, the activity must be passed in explicitly.
         */
        private fun showMessageAndFinish(errCodeName: String, activity: WXEntryActivity) {
            Logger.error(errCodeName)
            Toast.makeText(activity, errCodeName, Toast.LENGTH_LONG).show()
            activity.finish()
        }
    }
}
