package cc.quarovo.mangomallhybrid.ui.dialog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.deeplink.AppUtils
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.pojo.UpgradeBean

/**
 * The update prompt: the server's message with a button that opens its update url. Only a dismiss
 * of "1" lets the user close it.
 */
object UpgradeDialog {
    fun show(activity: Activity, bean: UpgradeBean) {
        val dismissible = bean.dismiss == "1"
        AppUtils.buildDialog(
            activity,
            bean.message.orEmpty(),
            bean.action ?: activity.getString(R.string.update),
            { _, _ -> bean.url?.let { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } },
            if (dismissible) activity.getString(android.R.string.cancel) else "",
            null,
            dismissible
        ).show()
    }
}
