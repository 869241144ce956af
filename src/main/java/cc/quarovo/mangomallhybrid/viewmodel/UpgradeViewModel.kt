/*
 * Wraps the repository's service-check flow in LiveData and re-emits each result as it arrives.
 * Collection starts when the LiveData gets an active observer.
 */
package cc.quarovo.mangomallhybrid.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import app.repository.CheckRepository
import cc.quarovo.mangomallhybrid.pojo.MangoResult
import cc.quarovo.mangomallhybrid.pojo.ServiceCheckBean
import kotlinx.coroutines.flow.collectLatest

class UpgradeViewModel(private val serviceRepository: CheckRepository) : ViewModel() {
    fun checkHybridApp(): LiveData<MangoResult<ServiceCheckBean>> = liveData {
        serviceRepository.fetchServiceCheck().collectLatest {
            emit(it)
        }
    }
}
