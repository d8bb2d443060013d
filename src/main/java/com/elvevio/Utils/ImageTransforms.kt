package com.elvevio.Utils

import android.content.res.Resources

object ImageTransforms {

    /**
     * Converts density-independent pixels to pixels on this device's screen.
     */
    fun dpToPx(dp: Int): Int {
        // Truncates rather than rounds: 3 dp at density 2.625 is 7.875, giving 7 px.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }
}
