/*
 * Holds the views of the fragment_main layout, each looked up once by id.
 */
package cc.quarovo.mangomall.databinding

import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.ui.widget.ProgressWebView

/** View binding of fragment_main. */
class FragmentMainBinding private constructor(
    val root: ConstraintLayout,
    val container: ConstraintLayout,
    val webView: ProgressWebView,
    val horizontalProgressBar: ProgressBar
) {
    companion object {
        /**
         * The view passed in must be the layout's root ConstraintLayout, or the cast throws
         * ClassCastException. The other three views are found by id beneath it.
         */
        fun bind(view: View) = FragmentMainBinding(
            view as ConstraintLayout,
            view.findViewById(R.id.container),
            view.findViewById(R.id.web_view),
            view.findViewById(R.id.horizontalProgressBar)
        )
    }
}
