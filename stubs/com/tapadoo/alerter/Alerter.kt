// Stand-in for Alerter (com.tapadoo.alerter), the top-of-screen alert banner library, which is not
// served. create(activity) starts a banner, the other calls set it up and show() shows it: a coloured
// strip with the title (no icon) over the top of the activity's window, which gives a haptic tick, goes
// away on a tap and otherwise removes itself after its duration. Both callers always call hideIcon(),
// enableVibration(true) and enableSwipeToDismiss() before show(), so those three only return the
// builder and show() always behaves that way.
package com.tapadoo.alerter

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Only the title is shown here, unlike Alerter, which also shows a text line and an icon.
 */
class Alerter private constructor(private val activity: Activity) {

    private var text: CharSequence = ""
    private var color = Color.DKGRAY
    private var duration = 3000L

    companion object {
        @JvmStatic
        fun create(activity: Activity) = Alerter(activity)
    }

    fun setTitle(text: CharSequence) = apply { this.text = text }

    fun setBackgroundColorInt(color: Int) = apply { this.color = color }

    fun setDuration(duration: Long) = apply { this.duration = duration }

    fun hideIcon() = this

    fun enableVibration(vibrate: Boolean) = this

    /**
     * No swipe is handled here, unlike Alerter, where this lets the banner be swiped away.
     */
    fun enableSwipeToDismiss() = this

    fun show() {
        val density = activity.resources.displayMetrics.density
        val banner = TextView(activity).apply {
            text = this@Alerter.text
            setTextColor(Color.WHITE)
            setBackgroundColor(color)
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
            val pad = (16 * density).toInt()
            setPadding(pad, pad * 2, pad, pad)
        }
        val root = activity.window.decorView as ViewGroup
        val remove = Runnable { root.removeView(banner) }
        banner.setOnClickListener { banner.removeCallbacks(remove); remove.run() }
        root.addView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        banner.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        banner.postDelayed(remove, duration)
    }
}
