/*
 * Holds the last barcode the analyzer accepted as LiveData, so observers receive each new result.
 */
package app.scanner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.mlkit.vision.barcode.common.Barcode

class BarcodeViewModel(application: Application) : AndroidViewModel(application) {

    val barcodeResult = MutableLiveData<Barcode?>()
}
