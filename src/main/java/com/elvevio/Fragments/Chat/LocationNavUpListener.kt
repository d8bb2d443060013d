/*
 * Navigates up from the anchor view on click; unlike ImageNavUpListener, the anchor is asserted to
 * be non-null.
 */
package com.elvevio.Fragments.Chat

import android.view.View
import androidx.navigation.findNavController

class LocationNavUpListener(private val anchorView: View?): View.OnClickListener {
    override fun onClick(v: View?) {
        anchorView!!.findNavController().navigateUp()
    }
}
