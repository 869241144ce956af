/*
 * Fetches a user's topic configuration as LiveData and drives loadingState around the request.
 * loadingState turns true when the flow starts, and false on an error or on each result. Each
 * Success result is reworked before it is emitted: stored customer data is cleared when the
 * response has no customer id and the caller asked for that, and topicsDefaultArrayList is rebuilt
 * by joining the default topic map with the enable-flag map by key. Other results pass through
 * unchanged.
 */
package cc.quarovo.mangomallhybrid.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import app.repository.UserRepository
import cc.quarovo.mangomallhybrid.pojo.MangoResult
import cc.quarovo.mangomallhybrid.pojo.NotificationArrayBean
import cc.quarovo.mangomallhybrid.pojo.UserTopicConfigBean
import app.deeplink.Logger
import app.deeplink.PreferenceStore
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

class MainViewModel(private val userRepository: UserRepository) : ViewModel() {

    var loadingState = MutableLiveData<Boolean>()

    fun getTopicConfig(
        clearOnNoCustomer: Boolean,
        sessionId: String,
        customerId: String
    ): LiveData<MangoResult<UserTopicConfigBean>> = liveData {
        userRepository.fetchTopicConfig(sessionId, customerId)
            .onStart {
                loadingState.value = true
            }
            .catch {
                // The error is swallowed here, so a failed fetch emits nothing to the LiveData and
                // only switches loading off.
                loadingState.value = false
            }
            .map {
                if (it is MangoResult.Success) {
                    val cid = it.data.customerId

                    // Clearing needs both a null or empty customerId and clearOnNoCustomer set to
                    // true.
                    if (cid.isNullOrEmpty() && clearOnNoCustomer) {
                        Logger.info("----------- topic customerId is null ==> cleanCustomerData...... ")
                        PreferenceStore.obtain().clearCustomerData()
                    }

                    val topicEnable: Map<String, String?>? = it.data.topicsMsgEnable
                    val topicDefault: Map<String, UserTopicConfigBean.TopicBean?>? =
                        it.data.androidArray
                    val customerTopicsConfig = ArrayList<NotificationArrayBean>()

                    // Build the topic list from the default topics that have an enable flag
                    if (topicDefault != null && topicDefault.isNotEmpty()) {
                        for (entry in topicDefault.entries) {
                            val key = entry.key
                            val defaultItem = entry.value
                            if (topicEnable != null && topicEnable.isNotEmpty()) {
                                // Only keys found in both maps produce an entry. For example,
                                // defaults {a, b} and enable flags {a:"1", b:"0", c:"1"} give a
                                // enabled and b disabled, and c is dropped. Only the exact string
                                // "1" counts as enabled.
                                for (entryEnable in topicEnable.entries) {
                                    val keyEnable = entryEnable.key
                                    if (keyEnable == key) {
                                        if (defaultItem != null) {
                                            val topicCfgItem = NotificationArrayBean(
                                                defaultItem.topic,
                                                defaultItem.label, key, entryEnable.value == "1"
                                            )
                                            customerTopicsConfig.add(topicCfgItem)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The list is assigned even when it is empty, replacing whatever the bean held
                    // before.
                    it.data.topicsDefaultArrayList = customerTopicsConfig
                }
                it
            }
            .collectLatest {
                loadingState.value = false
                emit(it)
            }
    }
}
