package app.navigation

import android.view.View

/**
 * Extension form of Navigation.findNavController for a view; the lookup starts from this view.
 */
fun View.findNavController(): NavController {
    return Navigation.findNavController(this)
}
