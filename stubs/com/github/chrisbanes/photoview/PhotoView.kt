// Stands in for PhotoView (com.github.chrisbanes.photoview), which is not served: an image view that fits its
// image and zooms it with a pinch (1x to 3x) about the fingers.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val zoom = Matrix()
    private var scale = 1f

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val next = (scale * d.scaleFactor).coerceIn(1f, 3f)
            zoom.postScale(next / scale, next / scale, d.focusX, d.focusY)
            scale = next
            applyZoom()
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        // Only pinches act here. The real PhotoView also pans and zooms on a double tap.
        return true
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Also called by the superclass constructor, before this class's fields exist.
        @Suppress("SENSELESS_COMPARISON")
        if (zoom != null) applyZoom()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        applyZoom()
    }

    private fun applyZoom() {
        val d = drawable ?: return
        if (d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0 || width == 0) return
        val fit = minOf(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight)
        scaleType = ScaleType.MATRIX
        imageMatrix = Matrix().apply {
            setScale(fit, fit)
            postTranslate((width - d.intrinsicWidth * fit) / 2, (height - d.intrinsicHeight * fit) / 2)
            postConcat(zoom)
        }
    }
}
