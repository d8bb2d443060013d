package app.navigation

import android.view.View
import androidx.navigation.NavController
import androidx.navigation.Navigation

/**
 * Extension form of Navigation.findNavController for a view; the lookup starts from this view.
 */
fun View.findNavController(): NavController {
    return Navigation.findNavController(this)
}
