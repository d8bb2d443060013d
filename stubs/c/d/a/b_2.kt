// Stand-in for the top-of-screen alert banner library, which LaunchActivity calls only in
// obfuscated form (c.d.a.b_2). Not served. b(activity) starts a banner, the other calls set it up
// and o() shows it: a coloured strip with the text (no icon) over the top of the activity's window,
// which gives a haptic tick, goes away on a tap and otherwise removes itself after its duration. Both
// callers always call c() (no icon), d(true) (tap dismisses) and i() (haptic tick) before o(), so
// those three only return the builder and o() always behaves that way.
package c.d.a

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class b_2 private constructor(private val activity: Activity) {

    private var text: CharSequence = ""
    private var color = Color.DKGRAY
    private var duration = 3000L

    companion object {
        @JvmStatic
        fun b(activity: Activity) = b_2(activity)
    }

    fun n(text: CharSequence) = apply { this.text = text }

    fun l(color: Int) = apply { this.color = color }

    fun m(duration: Long) = apply { this.duration = duration }

    fun c() = this

    fun d(dismissable: Boolean) = this

    fun i() = this

    fun o() {
        val density = activity.resources.displayMetrics.density
        val banner = TextView(activity).apply {
            text = this@b_2.text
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
