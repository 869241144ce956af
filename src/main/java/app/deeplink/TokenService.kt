/*
 * Sends this device's push token to the backend for a customer, and retries with growing delays
 * when the call throws. updateToken either registers the customer to topics or fetches the
 * Firebase token, whose completion goes through onTokenResult into updateCustomerToken. That
 * launches a coroutine that calls refreshAndroidToken on the IO dispatcher and collects the
 * result. An Error result schedules retryUpdateCustomerToken, which waits as nextRetryDelay says
 * and then calls updateCustomerToken again on Main. retryCount is state shared by all of these
 * coroutines.
 */
package app.deeplink

import android.content.Context
import app.api.UserServices
import app.di.ApiClient
import app.error.MangoErrorHolder
import app.notification.NotificationTopics
import cc.quarovo.mangomallhybrid.pojo.MangoResult
import cc.quarovo.mangomallhybrid.pojo.RefreshAndroidTokenBean
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object TokenService {
    /**
     * Number of retries started so far; it is reset to zero on success or when the retry schedule
     * runs out.
     */
    var retryCount = 0

    fun onTokenResult(customerId: String, task: Task<String>) {
        // A failed token task returns without logging and without scheduling a retry.
        if (!task.isSuccessful) return
        val token = task.result
        Logger.logDebug(
            "token",
            "firebase token : " + token + " ,  isSuccess : " + task.isSuccessful
        )
        if (token != null) {
            updateCustomerToken(customerId, token)
        }
    }

    fun updateToken(customerId: String, context: Context){
        try {
            val canRegisterToTopic = NotificationTopics.isSupported(context)
            if (canRegisterToTopic) {
                NotificationTopics.registerCustomer(context, customerId)
            } else {
                // The token arrives later, in the completion listener, so it has not been sent
                // when this method returns.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    onTokenResult(customerId, task)
                }
            }
        } catch (ex: Exception) {
        }
    }

    private fun retryUpdateCustomerToken(customerId: String?, token: String) {
        val waitForMills = nextRetryDelay()
        // Resetting the counter here means a later failure starts again from the 30-second delay.
        if (waitForMills < 0) {
            retryCount = 0
            return
        }
        GlobalScope.launch {
            // The count rises before the wait, so the next nextRetryDelay call already sees this
            // retry.
            retryCount++
            delay(waitForMills.toLong())
            withContext(Dispatchers.Main) {
                updateCustomerToken(customerId, token)
            }
        }
    }

    fun updateCustomerToken(customerId: String?, token: String) {
        // A null or empty customer id is dropped quietly and never retried.
        if (customerId == null || customerId.isEmpty()) return

        GlobalScope.launch {
            val flow = flow<MangoResult<RefreshAndroidTokenBean>> {
                try {
                    val userService: UserServices? = ApiClient.getOrCreate().createService<UserServices>(
                        UserServices::class.java)

                    // If no service is created, the flow emits nothing, so no result is collected
                    // and no retry follows.
                    if (userService != null) {
                        val response = userService.refreshAndroidToken(customerId,token)

                        // Only success == 1 counts as success; any other value becomes Failed,
                        // which is logged but never retried.
                        val result = if(response.success != 1) MangoResult.Failed(response.message)
                        else MangoResult.Success(response)

                        emit(result)
                    }

                }catch (ex: Exception) {
                    // Exceptions from creating the service or from the request become Error, the
                    // only result that is retried.
                    emit(MangoResult.Error( MangoErrorHolder.handle(ex)))
                }
            }

            val completeFlow = flow.flowOn(Dispatchers.IO).onCompletion {
                Logger.info("updateToken2Service onCompletion...  " + it + " ")
            }

            completeFlow.collectLatest {
                Logger.info("updateToken2Service collectLatest:  " + it + " ")
                when(it){
                    is MangoResult.Error -> {
                        retryUpdateCustomerToken(customerId,token)
                    }
                    is MangoResult.Failed -> {
                        Logger.info("updateToken2Service collectLatest Failed:  " + it + " ")
                    }
                    is MangoResult.Success -> {
                        retryCount = 0
                        Logger.info("updateToken2Service collectLatest Success:  " + it + " ")
                    }
                }
            }


        }

    }

    /**
     * Example: retryCount 0–2 gives 30000 ms, 3–9 gives 60000, 10–14 gives 300000, 15–19 gives
     * 900000, and 20 or more gives -1, so there are at most twenty retries.
     */
    private fun nextRetryDelay(): Int {
        return when {
            retryCount < 3 -> {
                30000
            } //30 seconds
            retryCount < 10 -> {
                60000
            } //1 min
            retryCount < 15 -> {
                5 * 60 * 1000
            } //5 mins
            retryCount < 20 -> {
                15 * 60 * 1000
            } //15 mins
            else -> {
                -1
            } //No more retry
        }
    }
}
