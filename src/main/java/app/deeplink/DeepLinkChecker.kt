package app.deeplink

import android.app.Activity

/** Whether an activity was started with a link and is the one to open it. */
object DeepLinkChecker {
    fun hasDeepLink(activity: Activity) = activity.intent?.data != null

    fun shouldHandle(activity: Activity, target: Class<out Activity>) = target.isInstance(activity)
}
