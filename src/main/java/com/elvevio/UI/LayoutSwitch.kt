/*
 * Draws a switch with a white, softly shadowed oval behind its thumb. After the normal draw it
 * fills an oval over the thumb's bounds and then draws the thumb again on top.
 */
package com.elvevio.UI

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

class LayoutSwitch(context: Context, attributeSet: AttributeSet?) : SwitchCompat(context, attributeSet) {

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        val paint = Paint()
        paint.color = ContextCompat.getColor(context, android.R.color.white)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.setShadowLayer(10f,0f,0f,0x40000000.toInt())

        // Shadow layers on shapes other than text are not rendered under hardware acceleration on
        // older platform versions, so the view draws in a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint)

        canvas?.drawOval(RectF(thumbDrawable.bounds), paint)

        if (thumbDrawable != null) {
            canvas?.let { thumbDrawable.draw(it) }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
