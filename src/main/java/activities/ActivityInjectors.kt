package activities

import cc.quarovo.mangomallhybrid.ui.activity.BarcodeScanXActivity
import cc.quarovo.mangomallhybrid.ui.activity.MainActivity

/** Members injection of the app's activities, implemented by the activity component. */
interface ActivityInjector {
    fun injectBarcodeScanXActivity(activity: BarcodeScanXActivity)
}

interface MainActivityInjector {
    fun injectMainActivity(activity: MainActivity)
}
