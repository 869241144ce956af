package cc.quarovo.mangomall.wxapi

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.MobikulApplication
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat answers a pay request by starting this activity; the result's errCode goes to
 * MobikulApplication.wxPayCode, which MainFragment reads on resume.
 */
class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id)).handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        resp?.let { MobikulApplication.wxPayCode = it.errCode }
        finish()
    }
}
