/*
 * Glide bitmap transformation that crops an image to a circle and draws a ring of the given width
 * and colour around it. transform crops with Glide's circleCrop, then drawCircleBorder copies the
 * result onto a larger canvas and strokes the border. The disk cache key, equals and hashCode all
 * use the width and colour, so differently bordered results are cached apart.
 */
package com.elvevio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

class CircleBorderTransformation(
    private var borderWidth: Int,
    private var borderColor: Int
) : BitmapTransformation() {

    private val transformId: String = "com.bumptech.glide.load.resource.bitmap.CircleCropBorder"
    /**
     * These bytes, followed by the width and colour, feed the disk cache key.
     */
    private val idBytes = transformId.toByteArray(Key.CHARSET)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(idBytes)
        // Eight bytes: the width then the colour, each a big-endian int in ByteBuffer's default
        // order.
        messageDigest.update(ByteBuffer.allocate(8).putInt(borderWidth).putInt(borderColor).array())
    }

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        val transformed = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight)
        return drawCircleBorder(transformed, borderWidth, borderColor)
    }

    override fun equals(other: Any?): Boolean {
        // Instances compare equal and hash alike only with the same width and colour.
        return other is CircleBorderTransformation && other.borderWidth == borderWidth && other.borderColor == borderColor
    }

    override fun hashCode(): Int {
        return (transformId.hashCode() * 31 + borderWidth) * 31 + borderColor
    }

    protected fun drawCircleBorder(srcBitmap: Bitmap, borderWidth: Int, borderColor: Int): Bitmap {
        // The output grows by borderWidth on each side: a 100-pixel crop with width 4 gives a
        // 108-pixel square; only the width is read since circleCrop returns a square.
        val newBitmapSquareLength = srcBitmap.width + borderWidth * 2
        val dstBitmap = Bitmap.createBitmap(
            newBitmapSquareLength,
            newBitmapSquareLength,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(dstBitmap)

        // draw bitmap
        canvas.drawBitmap(srcBitmap, borderWidth.toFloat(), borderWidth.toFloat(), null)

        // draw border circle
        val paint = Paint()
        paint.color = borderColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = borderWidth.toFloat()
        paint.isAntiAlias = true
        // A stroke is centred on its radius, so half the side minus half the border keeps the
        // whole ring inside: side 108, width 4 gives radius 52, ring spanning 50 to 54.
        canvas.drawCircle(
            canvas.width / 2.toFloat(),
            canvas.width / 2.toFloat(),
            canvas.width / 2.toFloat() - borderWidth / 2.toFloat(),
            paint
        )

        // release bitmap
        srcBitmap.recycle()

        return dstBitmap
    }
}
