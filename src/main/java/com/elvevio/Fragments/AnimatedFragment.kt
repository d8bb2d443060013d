/*
 * Adds shared animation hooks for fragments. When the slide-in-up animation is requested,
 * SlideAnimationListener lifts the view's translationZ to 1 for the slide and puts the saved value
 * back 100 ms after it ends. When this fragment exits because its parent is being removed, it
 * returns a constant-alpha animation that keeps it drawn for as long as the parent's own
 * animation, which is read by reflection. On resume it reports the class name as the current
 * screen to Firebase Analytics.
 */
package com.elvevio.Fragments

import android.content.res.Resources
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.core.view.ViewCompat
import com.elvevio.Activities.LaunchActivity
import com.elvevio.R

open class AnimatedFragment : DialogFragment()
{
    // Constants
    private val animationDuration = 250.toLong()

    /**
     * Returns defValue unless the parent's pending animation resource can be read and loaded, in
     * which case that animation's duration wins.
     */
    private fun getNextAnimDuration(fragment: Fragment, defValue: Long): Long {
        // Initial guess
        var duration = defValue

        // Next Anim ID
        try {
            // Reads the hidden mNextAnim field through reflection; if the field is gone or cannot
            // be read, the catches fall back to the default.
            val nextAnimField = Fragment::class.java.getDeclaredField("mNextAnim")
            nextAnimField.isAccessible = true
            val nextAnimResource = nextAnimField.getInt(fragment)
            val nextAnim = AnimationUtils.loadAnimation(fragment.activity, nextAnimResource)

            duration = nextAnim?.duration ?: duration
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        } catch (e: Resources.NotFoundException) {
        }

        return duration
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        val parentFragment = parentFragment

        // The slide-in-up resource is loaded here instead of by the superclass so that a listener
        // can be attached to it.
        if (nextAnim == R.anim.anim_slide_in_up) {
            val slideInAnim = AnimationUtils.loadAnimation(context, nextAnim)
            slideInAnim.setAnimationListener(SlideAnimationListener(this))

            return slideInAnim
        }

        // If the parent fragment is being removed, stay visible for the duration of its animation
        else if (!enter && parentFragment != null && parentFragment.isRemoving) {
            // Alpha from 1 to 1 changes nothing visible; it only keeps the child on screen, e.g.
            // 400 ms when the parent's next animation lasts 400 ms, or 250 ms when it can't be
            // read.
            val parentTransparentAnim = AlphaAnimation(1.0f, 1.0f)
            parentTransparentAnim.duration = getNextAnimDuration(parentFragment, animationDuration)

            return parentTransparentAnim
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    /**
     * Holds the translationZ read at the start and sets it back after the end. Values
     * set while the slide runs are therefore overwritten.
     */
    class SlideAnimationListener(private val fragment: AnimatedFragment) : Animation.AnimationListener {

        /**
         * Written in onAnimationStart and read by the reset runnable, so the end path relies on
         * the start having run.
         */
        private var savedElevation: Float = 0f

        override fun onAnimationEnd(animation: Animation) {
            // Restore the old state
            fragment.view?.postDelayed(SlideAnimationResetRunnable(fragment.view!!, this), 100)
        }

        override fun onAnimationRepeat(animation: Animation) { }

        override fun onAnimationStart(animation: Animation) {
            // Bring above everything
            fragment.view?.let {
                savedElevation = ViewCompat.getTranslationZ(it)
                // translationZ 1 draws the sliding view above siblings that share its elevation.
                ViewCompat.setTranslationZ(it, 1f)
            }
        }

        /**
         * Keeps a reference to the listener, not a copied value, so it reads savedElevation only
         * when it runs.
         */
        class SlideAnimationResetRunnable(private val view: View, private val listener: SlideAnimationListener) : Runnable {
            override fun run() {
                ViewCompat.setTranslationZ(view, listener.savedElevation)
            }
        }
    }

    /**
     * Empty hook for subclasses; onDestroyView calls it after the view is gone.
     */
    open fun clearViewCache() {
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    override fun onResume() {
        super.onResume()

        // GA
        (activity as? LaunchActivity)?.let { it.getFirebaseAnalytics().setCurrentScreen(it, this.javaClass.simpleName, this.javaClass.simpleName) }
    }

}
