/*
 * Runs the back camera's preview and frame analysis once every camera permission is granted.
 * BarcodeAnalyzer examines frames on a private thread and reports hits through the view model it
 * shares with the activity. The observer passes a hit to BarcodeScanXActivity and then sets
 * paused, and only restartScan clears it.
 */
package cc.quarovo.mangomallhybrid.camerax

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.deeplink.Logger
import app.scanner.BarcodeAnalyzer
import app.scanner.BarcodeViewModel
import app.scanner.cameraPermissions
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.ui.activity.BarcodeScanXActivity
import java.util.concurrent.Executors

/**
 * The camera preview with the view finder over it. Frames go to BarcodeAnalyzer; each hit it posts
 * is handed once to the activity, and scanning pauses until restartScan.
 */
class CameraFragment : Fragment(R.layout.fragment_camera) {

    private val barcodeViewModel: BarcodeViewModel by activityViewModels()

    /**
     * Stays true from a delivered hit until restartScan. Hits observed in the meantime are
     * dropped, not queued.
     */
    private var paused = false

    /**
     * Uses one thread, so frames are analysed one after another off the main thread. It is shut
     * down in onDestroy.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    /**
     * Registered while the fragment is built, as the result API requires. If any permission is
     * refused, the camera never starts.
     */
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.all { it }) startCamera()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        barcodeViewModel.barcodeResult.observe(viewLifecycleOwner) { barcode ->
            if (barcode != null && !paused) {
                paused = true
                (activity as? BarcodeScanXActivity)?.onBarcodeScanned(barcode)
            }
        }
        if (cameraPermissions.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
        } else {
            permissionRequest.launch(cameraPermissions)
        }
    }

    fun restartScan() {
        paused = false
    }

    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
    }

    private fun startCamera() {
        // The permission answer can arrive after the view is gone, and then nothing is started.
        val view = view ?: return
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(view.findViewById<PreviewView>(R.id.preview_view).surfaceProvider)
        // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed and keeps
        // only the newest.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(analysisExecutor, BarcodeAnalyzer(view.findViewById(R.id.view_finder), barcodeViewModel))
        // Without a camera the future fails, and the screen stays as it is.
        try {
            val providerFuture = ProcessCameraProvider.getInstance(requireContext())
            // The listener runs on the main executor, where the camera is bound.
            providerFuture.addListener({
                try {
                    val provider = providerFuture.get()
                    // Unbinds earlier use cases first, such as those bound for a previous view of
                    // this fragment.
                    provider.unbindAll()
                    // Bound to the view's lifecycle, so the camera stops when the view is
                    // destroyed.
                    provider.bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                } catch (e: Exception) {
                    Logger.error("camera unavailable: ${e.message}")
                }
            }, ContextCompat.getMainExecutor(requireContext()))
        } catch (e: Exception) {
            // Catches errors that getInstance throws at once. The inner catch covers the future's
            // own failure.
            Logger.error("camera unavailable: ${e.message}")
        }
    }
}
