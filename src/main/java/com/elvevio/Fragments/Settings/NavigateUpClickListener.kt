/*
 * Navigates up through the NavController found from the root view passed in.
 */
package com.elvevio.Fragments.Settings

import android.view.View
import androidx.navigation.findNavController

class NavigateUpClickListener(private val rootView: View) : View.OnClickListener {
    override fun onClick(view: View) {
        rootView.findNavController().navigateUp()
    }
}
