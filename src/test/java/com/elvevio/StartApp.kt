package com.elvevio

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elvevio.Activities.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: starts the app as Android would (MainApplication, then the launcher
 * LaunchActivity) and prints the views the screen shows, with their ids and texts. Not named as a
 * test, so `mvn test` leaves it out; `mvn -B test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Lets the work posted during setup run, so the tree printed is the one the screen shows
        // once started.
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen of ${activity.javaClass.simpleName}:")
        print(activity.window.decorView, "  ")
    }

    private fun print(view: View, indent: String) {
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown) return
        // Resource ids whose top byte is 0x7f belong to the app's own package. Framework ids and
        // generated ids get no name.
        val id = if (view.id != View.NO_ID && view.id ushr 24 == 0x7f) "#" + view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val enabled = if (view.isEnabled) "" else " (disabled)"
        if (id.isNotEmpty() || text.isNotEmpty()) println("$indent${view.javaClass.simpleName}${if (id.isEmpty()) "" else " $id"}$text$enabled")
        // Children are indented one step further only under a printed line, so unnamed wrapper
        // layouts add no depth.
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), if (id.isNotEmpty() || text.isNotEmpty()) "$indent  " else indent)
    }
}
