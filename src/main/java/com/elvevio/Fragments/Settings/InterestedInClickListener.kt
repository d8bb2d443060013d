/*
 * Opens the interested-in selection screen through the NavController found from the root view
 * passed in.
 */
package com.elvevio.Fragments.Settings

import android.view.View
import androidx.navigation.findNavController
import com.elvevio.R

class InterestedInClickListener(private val rootView: View) : View.OnClickListener {
    override fun onClick(view: View) {
        rootView.findNavController().navigate(R.id.toInterestedInSelectFragment)
    }
}
