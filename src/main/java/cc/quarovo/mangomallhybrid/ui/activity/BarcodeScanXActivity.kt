/*
 * Hosts a scanning screen and acts on each barcode handed to onBarcodeScanned, which accepts only
 * QR codes. A code containing "ec=" has its receipt parameter saved to shared preferences, is
 * formatted into a URL that is broadcast as ACTION_SCANNER_HTML, and the screen closes. An http or
 * https code opens in an external viewer, and anything else shows an error dialog. Closing that
 * dialog restarts the scan in the CameraFragment held at R.id.fragment, so scanning resumes.
 * onCreate sets up an edge-to-edge transparent window and a toolbar, and both setTitle overloads
 * route their text through setActionBarTitle.
 */
package cc.quarovo.mangomallhybrid.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.camerax.CameraFragment
import com.google.mlkit.vision.barcode.common.Barcode
import app.deeplink.Logger
import app.di.AppConfig
import cc.quarovo.mangomallhybrid.util.SharedPrefsHelper

open class BarcodeScanXActivity : BaseActivity() {


	open fun onBarcodeScanned(barcode: Barcode) {
		barcode.rawValue?.let { code ->
			// only QR codes are accepted
			if (barcode.format == Barcode.FORMAT_QR_CODE) {
				when {
					code.isNotEmpty() && (code.contains("ec=")) -> {
						// take the value between "receipt=" and the next "&"
						var receiptStr = ""
						try {
							if (code.contains("receipt=")) {
								// For "x?ec=1&receipt=R9&y=2" this yields "R9"; without "receipt="
								// it stays empty, and that empty value is still saved below.
								receiptStr = code.split("receipt=")[1].split("&")[0]
							}
						} catch (e: Exception) {
						}

						Logger.debug("receipt\r\n$receiptStr")
						SharedPrefsHelper.saveReceipt(this, receiptStr);

						// The whole scanned code, not just the receipt, fills the configured URL
						// template.
						val url = java.lang.String.format(AppConfig.config.urlTemplate(), code)
						sendBroadcast(
							Intent("ACTION_SCANNER_HTML").putExtra(
								"url",
								url
							)
						)
						finish()
					}
					// Branch order matters: an http link that also contains "ec=" takes the
					// receipt branch above instead of opening here.
					code.startsWith("https://") || code.startsWith("http://") -> {
						val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(code))
						startActivity(intent)
					}
					else -> {
						showScanErrorDialog(
							getString(R.string.qr_code_content_error)
						)
					}
				}
			} else {
				showScanErrorDialog(
					getString(R.string.qr_code_format_error)
				)
			}
		}
	}

	open fun restartCameraScan() {
		(supportFragmentManager.findFragmentById(R.id.fragment) as? CameraFragment)?.restartScan()
	}

	fun Activity.setImmersiveWindow() {
		window.run {
			decorView.systemUiVisibility = (
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				)
			statusBarColor = Color.TRANSPARENT
			navigationBarColor = Color.TRANSPARENT
		}
	}

	fun setActionBarTitle(title: CharSequence?) {
		this.supportActionBar?.let {
			// When a view with the platform title id exists, the text goes there in white and the
			// bar's own title is blanked so it does not show twice.
			val titleView = findViewById<TextView>(android.R.id.title)
			if (titleView == null) {
				it.title = title
			} else {
				it.title = ""
				titleView.text = title
				titleView.setTextColor(Color.WHITE)
			}
		}
	}

	fun showScanErrorDialog(message: String) {
		// Scanning resumes however the dialog closes; pressing OK also leads to the dismiss
		// listener running.
		AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok) { _, _ ->
			restartCameraScan()
		}.setOnDismissListener {
			restartCameraScan()
		}.show()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_scanx_barcode)
		setImmersiveWindow()
		setSupportActionBar(findViewById(R.id.toolbar))
		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(true)
			setHomeAsUpIndicator(R.drawable.ic_close_vd_white_24)
		}
		setActionBarTitle(getString(R.string.enjoy_merchant_offers))
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Home closes the screen but still falls through to the superclass handler for its return
		// value.
		if (item.itemId == android.R.id.home) {
			finish()
		}
		return super.onOptionsItemSelected(item)
	}

	override fun setTitle(title: CharSequence?) {
		setActionBarTitle(title)
	}

	override fun setTitle(titleId: Int) {
		setActionBarTitle(getString(titleId))
	}
}
