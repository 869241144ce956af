/*
 * Hosts the main screen. On creation it registers for push messaging, then either schedules a deep
 * link at once or sets needsRedirect so onResume schedules it, and asks UpgradeViewModel for the
 * hybrid app's version config. A successful config result can open an UpgradeDialog, while an
 * error or failure re-runs the check after a delay that grows with retryCount. Back presses go to
 * the registered WebFragmentHost first and otherwise send the user to the home screen.
 */
package cc.quarovo.mangomallhybrid.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.pojo.MangoResult
import cc.quarovo.mangomallhybrid.pojo.UpgradeBean
import cc.quarovo.mangomallhybrid.viewmodel.UpgradeViewModel
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import app.deeplink.DeepLinkChecker
import app.deeplink.DeepLinkUtil
import app.deeplink.Logger
import app.deeplink.PreferenceStore
import app.deeplink.TokenService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.di.HybridHostListener
import app.di.WebFragmentHost
import cc.quarovo.mangomallhybrid.util.SharedPrefsHelper
import cc.quarovo.mangomallhybrid.ui.dialog.UpgradeDialog
import app.notification.NotificationTopics

class MainActivity : BaseActivity(), HybridHostListener {

    companion object

    private var needsRedirect = false

    private var retryCount = 0

    /**
     * 60,000 ms, so the tiers below give 30,000, 60,000, 300,000 and 900,000 ms.
     */
    private val retryDelayBaseMs = 1000 * 60

    // Delay grows with the number of failed checks; -1 stops retrying
    private fun getRetryDelay(): Int {
        // For example, retryCount 0 to 2 gives 30 s, 3 to 9 gives 1 min, 10 to 14 gives 5 min, 15
        // to 19 gives 15 min and 20 or more gives -1.
        return when {
            retryCount < 3 -> retryDelayBaseMs / 2
            retryCount < 10 -> retryDelayBaseMs
            retryCount < 15 -> retryDelayBaseMs * 5
            retryCount < 20 -> retryDelayBaseMs * 15
            else -> -1
        }
    }

    /**
     * Set through setWebFragmentHost; while null, every back press goes straight to the
     * home-screen intent.
     */
    private var backHandler : WebFragmentHost? = null

    private val viewModel: UpgradeViewModel by viewModels()

    override fun onBackPressed() {
        backHandler?.let {
            // A true result means the host consumed the press, so the home intent is skipped.
            if (it.handleBackPressed()) return
        }

        // super.onBackPressed is never called, so this activity is not finished here; the home
        // screen is brought to the front instead.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityObserver.track(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        SharedPrefsHelper.init(this)

        registerToFirebaseToken()

        // Both checks must pass for the deep link to be scheduled now with a 200 ms delay;
        // otherwise scheduling waits for the first onResume.
        if (DeepLinkChecker.hasDeepLink(this) && DeepLinkChecker.shouldHandle(this, MainActivity::class.java)) {
            DeepLinkUtil.scheduleDeepLink(this, intent, 200)
        } else {
            needsRedirect = true
        }

        checkServiceConfig()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent, such as the one in onResume, see
        // the newest one.
        setIntent(intent)
        Logger.logInfo("MainActivity", "Main onNewIntent...............")
        DeepLinkUtil.handleDeepLink(this, intent)
    }

    override fun onResume() {
        super.onResume()

        if (needsRedirect) {
            // Cleared before scheduling so later resumes do not schedule the deep link again.
            needsRedirect = false
            DeepLinkUtil.scheduleDeepLink(this, intent, 200)
        }
    }

    private fun registerToFirebaseToken() {
        try {
            // When topics are supported, the FCM token is not fetched here at all.
            if (NotificationTopics.isSupported(this)) {
                NotificationTopics.initialize(this)
            } else {
                FirebaseMessaging.getInstance().token.addOnCompleteListener {
                    onFcmTokenTask(it)
                }
            }
        } catch (e: Exception) {
            Logger.logError("MainActivity", "registerToFirebaseToken exception.....")
        }
    }

    private fun onFcmTokenTask(task: Task<String>) {
        // A failed task or a null token is dropped without a retry.
        if (!task.isSuccessful) {
            return
        }
        val token = task.result ?: return

        TokenService.updateCustomerToken(
            PreferenceStore.obtain().getCustomerId(), token
        )
    }


    private fun retryCheckServiceConfig() {
        val delay = getRetryDelay()
        // After the last tier, the counter resets to 0 and no further check is scheduled from
        // here.
        if (delay < 0) {
            retryCount = 0
            return
        }
        lifecycleScope.launchWhenCreated {
            // Incremented before waiting, so the next getRetryDelay sees the new count: the first
            // failure waits 30 s and leaves retryCount at 1.
            retryCount++
            delay(delay.toLong())
            withContext(Dispatchers.Main) {
                checkServiceConfig()
            }
        }
    }

    private fun checkServiceConfig(){
        lifecycleScope.launchWhenCreated {
            // The activity is the lifecycle owner, so results are delivered only while it is
            // active.
            viewModel.checkHybridApp().observe(this@MainActivity) { result ->
                when (result) {
                    is MangoResult.Success -> {
                        // Any success resets the backoff to its first tier.
                        retryCount = 0
                        try {
                            result.data?.let { it ->
                                run {
                                    // A missing current or minimum version ends the handling
                                    // without a dialog.
                                    if (it.versionAndroidCur == null) {
                                        return@let
                                    }
                                    if (it.versionAndroidMin == null) {
                                        return@let
                                    }

                                    var cur = 0
                                    var min = 0
                                    // Both parses share one try, so if cur parses but min fails,
                                    // min stays 0; if cur fails, it stays 0 and the check below
                                    // returns.
                                    try {
                                        cur = it.versionAndroidCur.toInt()
                                        min = it.versionAndroidMin.toInt()
                                    } catch (exception: Exception) {
                                        exception.printStackTrace()
                                    }

                                    // A dialog appears only when cur is above 29; for example,
                                    // "30" shows one and "29" does not.
                                    if (29 >= cur) {
                                        return@let
                                    }
                                    val mBean = UpgradeBean()
                                    mBean.action = it.update_action
                                    mBean.message = it.update_message

                                    mBean.url = it.androidUpdateUrl

                                    // The dismiss value is copied only for a nonzero min of at
                                    // most 29; for example, 25 copies it, while 0 or 35 leaves
                                    // UpgradeBean's default.
                                    if (min != 0 && 29 >= min) {
                                        mBean.dismiss = it.update_dismiss
                                    }

                                    UpgradeDialog.show(this@MainActivity, mBean)
                                }
                            }
                        } catch (e: Exception) {
                            // Exceptions with a null message are not logged.
                            e.message?.let {
                                Logger.exception(it, e);
                            }
                        }
                    }
                    is MangoResult.Error,
                    is MangoResult.Failed -> {
                        // Both non-success results go through the same delayed retry.
                        retryCheckServiceConfig()
                    }
                }
            }
        }

    }

    override fun setWebFragmentHost(host: WebFragmentHost?) {
        // Passing null clears the handler, so back presses fall back to the home intent.
        backHandler = host
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only delegates to the base class; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
