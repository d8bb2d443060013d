// Stand-in for the top-of-screen alert banner library, which LaunchActivity calls only in
// obfuscated form (c.d.a.b_2). Not served. b(activity) starts a banner, the other calls set it up
// and o() shows it: a coloured strip with the text over the top of the activity's window, which
// removes itself after its duration. The callers only show c(), d(Boolean) and i() as options set
// before o(); here c() hides the icon, d(true) lets a tap dismiss the banner, i() gives a haptic tick.
package c.d.a

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class b_2 private constructor(private val activity: Activity) {

    private var text: CharSequence = ""
    private var color = Color.DKGRAY
    private var duration = 3000L
    private var showIcon = true
    private var dismissOnTap = false
    private var haptic = false

    companion object {
        @JvmStatic
        fun b(activity: Activity) = b_2(activity)
    }

    fun n(text: CharSequence) = apply { this.text = text }

    fun l(color: Int) = apply { this.color = color }

    fun m(duration: Long) = apply { this.duration = duration }

    fun c() = apply { showIcon = false }

    fun d(dismissable: Boolean) = apply { dismissOnTap = dismissable }

    fun i() = apply { haptic = true }

    fun o(): View {
        val density = activity.resources.displayMetrics.density
        val banner = TextView(activity).apply {
            text = this@b_2.text
            setTextColor(Color.WHITE)
            setBackgroundColor(color)
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
            val pad = (16 * density).toInt()
            setPadding(pad, pad * 2, pad, pad)
            if (showIcon) setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_dialog_info, 0, 0, 0)
        }
        val root = activity.window.decorView as ViewGroup
        val remove = Runnable { root.removeView(banner) }
        if (dismissOnTap) banner.setOnClickListener { banner.removeCallbacks(remove); remove.run() }
        root.addView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        if (haptic) banner.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        banner.postDelayed(remove, duration)
        return banner
    }
}
