package app.navigation

import android.app.Activity

/**
 * Extension form so callers can write activity.findNavController(id) instead of passing the
 * activity explicitly.
 */
fun Activity.findNavController(viewId: Int): NavController {
    return Navigation.findNavController(this, viewId)
}
