/*
 * Gives plain support fragments the same animation hooks as AnimatedFragment. The slide-in-up
 * animation gets a listener that saves translationZ, raises both translationZ and elevation while
 * the slide plays, and sets translationZ back 100 ms after the end, logging that step. An exiting
 * child of a parent that is being removed stays visible for the parent's animation length, read by
 * reflection, or 250 ms by default. On resume it reports the class name as the current screen to
 * Firebase Analytics.
 */
package com.elvevio.Fragments

import android.content.res.Resources
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import androidx.core.view.ViewCompat
import com.elvevio.Activities.LaunchActivity
import com.elvevio.R

open class LegacyAnimatedFragment : Fragment()
{
    // Constants
    private val animationDuration = 250.toLong()

    /**
     * Starts from defValue and replaces it only when the parent's pending animation resource can
     * be found and loaded.
     */
    private fun getNextAnimDuration(fragment: Fragment, defValue: Long): Long {
        // Initial guess
        var duration = defValue

        // Next Anim ID
        try {
            // Reflection on mNextAnim; a missing field, blocked access or bad resource id leaves
            // the default in place.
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

        // Loads the slide resource itself so LegacyElevationResetListener can be attached before
        // it is returned.
        if (nextAnim == R.anim.anim_slide_in_up) {
            val slideInAnim = AnimationUtils.loadAnimation(context, nextAnim)
            slideInAnim.setAnimationListener(LegacyElevationResetListener(this))

            return slideInAnim
        }

        // If the parent fragment is being removed, stay visible for the duration of its animation
        else if (!enter && parentFragment != null && parentFragment.isRemoving) {
            // A fully opaque, unchanging alpha keeps this fragment drawn while the parent animates
            // out, e.g. 300 ms if the parent's animation is 300 ms.
            val parentTransparentAnim = AlphaAnimation(1.0f, 1.0f)
            parentTransparentAnim.duration = getNextAnimDuration(parentFragment, animationDuration)

            return parentTransparentAnim
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    /**
     * Saves the translationZ when the slide starts and restores it 100 ms after it ends. The
     * raised elevation is not restored.
     */
    class LegacyElevationResetListener(private val fragment: LegacyAnimatedFragment) : Animation.AnimationListener {

        /**
         * Filled when the slide starts and read later by the reset runnable.
         */
        private var savedElevation: Float = 0f

        override fun onAnimationEnd(animation: Animation) {
            // Restore the old state
            fragment.view?.postDelayed(LegacyElevationResetRunnable(fragment.view!!, this), 100)
        }

        override fun onAnimationRepeat(animation: Animation) { }

        override fun onAnimationStart(animation: Animation) {
            // Bring above everything
            fragment.view?.let {
                savedElevation = ViewCompat.getTranslationZ(it)
                ViewCompat.setTranslationZ(it, 1f)
                // Elevation 1000 together with translationZ 1 puts the view above siblings during
                // the slide.
                ViewCompat.setElevation(it, 1000f)
            }
        }

        /**
         * Reads savedElevation from the listener when it runs, not when it is posted.
         */
        class LegacyElevationResetRunnable(private val view: View, private val listener: LegacyElevationResetListener) : Runnable {
            override fun run() {
                ViewCompat.setTranslationZ(view, listener.savedElevation)
                Log.d("DropletDebug", "Animation Ended, resetting translationZ")
            }
        }
    }

    /**
     * Empty by default; subclasses override it and onDestroyView calls it.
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
