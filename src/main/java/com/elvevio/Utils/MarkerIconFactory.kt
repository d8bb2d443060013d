/*
 * Builds map marker icons by tinting a drawable resource with a color resource and drawing the
 * result into a bitmap.
 */
package com.elvevio.Utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

object MarkerIconFactory {
    fun createMarkerIcon(context: Context, @DrawableRes id: Int, @ColorRes color: Int): BitmapDescriptor? {
        val drawable = ContextCompat.getDrawable(context, id);
        // A drawable that can't be loaded yields null instead of an icon, so callers must handle a
        // null descriptor.
        if (drawable == null) {
            return null
        }
        // Wrapping lets DrawableCompat apply the tint on older API levels too.
        val wrappedDrawable = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, color))

        // The bounds and the bitmap both use the intrinsic size, so the drawable fills the bitmap
        // exactly. A drawable with no intrinsic size reports -1, and createBitmap then throws.
        wrappedDrawable.setBounds(0, 0, wrappedDrawable.intrinsicWidth, wrappedDrawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap( wrappedDrawable.intrinsicWidth, wrappedDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888);
        val canvas = Canvas(bitmap);
        wrappedDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
