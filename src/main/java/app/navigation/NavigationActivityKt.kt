package app.navigation

import android.app.Activity
import androidx.navigation.NavController
import androidx.navigation.Navigation

/**
 * Extension form so callers can write activity.findNavController(id) instead of passing the
 * activity explicitly.
 */
fun Activity.findNavController(viewId: Int): NavController {
    return Navigation.findNavController(this, viewId)
}
