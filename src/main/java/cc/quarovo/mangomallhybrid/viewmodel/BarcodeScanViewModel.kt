/*
 * Exposes a mutable loading flag as LiveData and holds the ScanRepository passed in at
 * construction.
 */
package cc.quarovo.mangomallhybrid.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.repository.ScanRepository

class BarcodeScanViewModel(private val scanRepository: ScanRepository) : ViewModel() {
    var loadingState = MutableLiveData<Boolean>()
}
