/*
 * Draws a centred square outline whose side is 70% of the view's shorter side.
 */
package cc.quarovo.mangomallhybrid.camerax

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/** The square frame drawn over the camera preview to aim at a code. */
class ViewFinderView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Uses stroke style, so only the outline is drawn over the preview.
     */
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = Color.WHITE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For example, a 1080 by 1920 view gives side 756, left 162 and top 582.
        val side = min(width, height) * 0.7f
        val left = (width - side) / 2
        val top = (height - side) / 2
        canvas.drawRect(left, top, left + side, top + side, paint)
    }
}
