package cc.quarovo.mangomallhybrid.ui.activity

import android.app.Activity
import java.lang.ref.WeakReference

/** Remembers the activity the user came in through last. */
object ActivityObserver {
    var current: WeakReference<Activity>? = null
        private set

    fun track(activity: Activity) {
        current = WeakReference(activity)
    }
}
