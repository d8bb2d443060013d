package com.elvevio.Fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.elvevio.Activities.LaunchActivity
import com.elvevio.R

/**
 * Full-screen, transparent dialog that draws its own dimmed background and animates itself in and
 * out.
 */
open class BaseDialogFragment : DialogFragment()
{
    // Constants
    private val animationDuration = 300.toLong()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Back presses run the exit animation instead of dismissing at once. The end action of
        // that animation calls dismiss().
        val dialog = object : Dialog(requireContext(), theme) {
            override fun onBackPressed() {
                if (view != null)
                    animateAlert(view, false)
            }
        }
        // Must be requested before any content is set on the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    /**
     * visible true plays the entrance, false the exit. The view needs R.id.alertBackground and
     * R.id.alertContainer. With a null view, dismiss() runs at once without animation.
     */
    fun animateAlert(view: View?, visible: Boolean) {
        if (view == null) {
            dismiss()
            return
        }

        val background = view.findViewById<View>(R.id.alertBackground)

        // Background
        background.alpha = if (visible) 0f else 1f
        // Only the exit calls dismiss(), and only after the fade ends, so the view stays until the
        // animation is done.
        background.animate()
            .setDuration(animationDuration)
            .alpha(if (visible) 1f else 0f)
            .withEndAction(object : Runnable {
                override fun run() {
                    if (!visible) {
                        dismiss()
                    }
                }
            }).start()

        // Alert
        val alertContainer = view.findViewById<View>(R.id.alertContainer)
        // Distance from the container's top to the bottom of the root view. For example, a height
        // of 1920 and y of 600 give 1320. The container slides up from there while it scales from
        // 0.1 to 1, and back down on exit.
        val top = view.height - alertContainer.y
        alertContainer.translationY = if (visible) top else 0f
        alertContainer.scaleX = if (visible) 0.1f else 1f
        alertContainer.scaleY = if (visible) 0.1f else 1f
        alertContainer.animate()
            .setDuration(animationDuration)
            .translationY(if (visible) 0f else top)
            .scaleY(if (visible) 1f else 0.1f)
            .scaleX(if (visible) 1f else 0.1f)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Make the window background transparent
        val window = dialog?.window
        // The system frame is replaced by transparency so only the layout's own background shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // No dimming behind the dialog
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        return view
    }

    override fun onResume() {
        super.onResume()

        // GA
        (activity as? LaunchActivity)?.let { it.getFirebaseAnalytics().setCurrentScreen(it, this.javaClass.simpleName, this.javaClass.simpleName) }
    }

    override fun onStart() {
        super.onStart()

        // Set in onStart because the window's layout is only applied once the dialog is shown.
        // MATCH_PARENT lets the background cover the whole screen.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    // View cache, cleared when the view is destroyed
    private var viewCache: HashMap<Int, View>? = null

}
