package cc.quarovo.mangomall.wxapi

import com.tencent.mm.opensdk.modelmsg.SendAuth

/** Keeps what a WeChat login hands back: the auth code for the shop to sign in with, and its state. */
class WxLogin {
    var code: String? = null
        private set

    var state: String? = null
        private set

    fun handleAuthResponse(resp: SendAuth.Resp) {
        code = resp.code
        state = resp.state
    }
}
